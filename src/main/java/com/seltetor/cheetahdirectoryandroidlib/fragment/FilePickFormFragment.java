/*
 * Implements a dialog form for posting a text item, a file or a photo to a group. onCreate reads
 * the post type, optional group id, contact id and token from the arguments. onInitView binds the
 * layout that getLayoutId picks, wires text watchers and the group spinner, and on first creation
 * loads the group list or builds a one-entry list for a preset group. The form values live in
 * fields: packNonConfigurationData saves them, loadNonConfigurationData restores them, and
 * onInitView writes them back to the views. submitForm validates the fields and then runs an
 * upload task, and onTaskCompleted either leaves the form or shows an error.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.filestack.android.Selection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.fragment.BaseCheetahDialogFragment;
import app.core.AppUtils;
import app.core.LoadingStyle;
import app.helpers.GroupQueries;
import app.model.ItemType2;
import providers.ProviderIcons;
import app.request.RequestType;
import app.request.TaskResult;
import screen.FilePickFormState;
import state.FragmentType;
import app.task.UploadFilestackAsyncCallable;

@SuppressLint({"NewApi"})
public class FilePickFormFragment extends BaseCheetahDialogFragment<FilePickFormState> implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private static final String LOG_TAG = "FilePickForm";
    private String description;
    private TextView fileText;
    // A null value means no group has been chosen, and submitForm refuses to send while it is
    // null.
    private Long groupId;
    // Last position reported by the spinner. It is only saved and restored.
    private int groupPosition;
    private ProgressBar loadingBar;
    private String itemName;
    private ItemType2 postType;
    private Button submitButton;
    private Button backButton;
    private Long myContactId;

    private EditText nameEdit;
    private EditText descEdit;
    private Spinner groupSpinner;
    // Passed unchanged to the upload task.
    private String token;

    // File or photo returned by the picker. It is null until onFilePickerResult runs, and PHOTO
    // and FILE posts cannot be submitted without it.
    private Selection selection;
    private SimpleDraweeView photoFrame;
    private List<Group> groups;
    private List<String> groupNames;
    private String groupName;
    private String photoUri;
    private ProgressBar loadingPhotoBar;
    // Spinner position captured in onPause. After a restore, onInitView uses it to recompute
    // groupId.
    private int spinnerPosition;

    // groupId goes into the bundle only when it is non-null, and onCreate turns a missing or
    // non-positive id into null (0 gives no group). myContactId must be non-null because putLong
    // takes a primitive.
    public static FilePickFormFragment newInstance(ItemType2 type, Long groupId, Long myContactId, String token) {
        FilePickFormFragment f = new FilePickFormFragment();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        if (groupId != null) {
            args.putLong("groupId", groupId);
        }
        args.putLong("myContactId", myContactId);
        args.putString("token", token);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onInitView(FilePickFormState savedInstanceState) {
        super.onInitView(savedInstanceState);

        loadingBar = (ProgressBar) getView().findViewById(R.id.loading_pbar);
        submitButton = (Button) getView().findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        backButton = (Button) getView().findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        groupSpinner = (Spinner) getView().findViewById(R.id.group_text);

        nameEdit = (EditText) getView().findViewById(R.id.name_edit);
        // The photo layout has a preview frame but no fileText or descEdit, and the other layouts
        // have both. Later code therefore checks postType, or checks for null, before it touches
        // either set of views.
        if (postType == ItemType2.PHOTO) {
            photoFrame = (SimpleDraweeView) getView().findViewById(R.id.photo_frame);
            loadingPhotoBar = (ProgressBar) getView().findViewById(R.id.loading_photo_pbar);
            if (photoUri != null) {
                photoFrame.setImageURI(photoUri);
            }
            photoFrame.setOnClickListener(this);
        } else {
            fileText = (TextView) getView().findViewById(R.id.file_text);
            descEdit = (EditText) getView().findViewById(R.id.desc_edit);
        }

        // A text post has no attachment, so the file row and its separator are hidden.
        if (postType == ItemType2.POST) {

            getView().findViewById(R.id.sep2).setVisibility(View.GONE);

            fileText.setVisibility(View.GONE);
        }

        // Only file posts make the file row clickable; onClick then opens the picker.
        if (postType == ItemType2.FILE) {
            fileText.setOnClickListener(this);
        }

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is stored as null, so submitForm treats a cleared field as missing.
                // Whitespace is not trimmed, so a field holding only spaces still counts as
                // filled.
                itemName = charSequence.toString();
                if (itemName != null && itemName.length() == 0) {
                    itemName = null;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        if (postType != ItemType2.PHOTO) {
            descEdit.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                                }

                                                @Override
                                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                                    description = charSequence.toString();
                                                    if (description != null && description.length() == 0) {
                                                        description = null;
                                                    }
                                                }

                                                @Override
                                                public void afterTextChanged(Editable editable) {
                                                }
                                            }

            );
        }

        // A group passed in the arguments is fixed, so the spinner is locked.
        if (groupId != null) {
            disableGroupSpinner();
        }

        // Runs on first creation only. On a restore, groups and groupNames come from the saved
        // state instead.
        if (savedInstanceState == null) {

            if (groupId == null) {
                groups = loadGroups();
                groupNames = extractGroupNames(groups);

                // A single group also locks the spinner. The first group is preselected. An empty
                // or null list leaves groupId null, which submitForm then reports as a group
                // error.
                if (groups != null && groups.size() > 0) {
                    if (groups.size() == 1) {
                        disableGroupSpinner();
                    }
                    groupName = groups.get(0).getName();
                    groupId = groups.get(0).getGroupId();
                }
            } else {
                createDefaultGroup();
            }

        }
        // groupNames is never null here: extractGroupNames returns an empty list for null groups,
        // and createDefaultGroup always adds one entry.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, groupNames);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        groupSpinner.setAdapter(dataAdapter);
        groupSpinner.setOnItemSelectedListener(this);

        // Recomputes groupId from the position saved in onPause. The bounds check skips an empty
        // spinner's invalid position and any index outside the restored list.
        if (savedInstanceState != null) {
            if (groups != null && spinnerPosition >= 0 && spinnerPosition < groups.size()) {
                groupId = groups.get(spinnerPosition).getGroupId();
            }
        }

        if (itemName != null) {
            nameEdit.setText(itemName);
        }

        // In this class description is set only by descEdit's watcher, and that watcher exists
        // only outside photo forms, so this line never reaches the missing descEdit.
        if (description != null) {
            descEdit.setText(description);
        }

        if (selection != null && postType == ItemType2.FILE) {
            fileText.setText(selection.getName());
        }

        // Replays a restored pick so that the preview or file name is redrawn on the new views.
        if (selection != null) {
            onFilePickerResult(selection);
        }
    }

    @Override
    protected FilePickFormState packNonConfigurationData() {
        FilePickFormState wrapper = super.packNonConfigurationData();
        wrapper.groupName = groupName;
        wrapper.groups = groups;
        wrapper.itemName = itemName;
        wrapper.description = description;
        wrapper.groupNames = groupNames;
        wrapper.groupPosition = groupPosition;
        wrapper.selection = selection;
        wrapper.photoUri = photoUri;
        wrapper.spinnerPosition = spinnerPosition;
        return wrapper;
    }

    // Builds the record sent with the upload. A null name becomes "", the contact and group ids
    // are set both as strings and as numbers, and the date is the current time formatted in UTC as
    // "yyyy-MM-dd HH:mm:ss". The post type maps to "photo", "file" or "item".
    private AppSubItem buildAppSubItem() {
        AppSubItem item = new AppSubItem();

        if (itemName != null) {
            item.setName(itemName);
        } else {
            item.setName("");
        }

        item.setAppKind(AppSubItem.APP_KIND.HTML.name());

        // Concatenation gives the decimal string, so contact 42 becomes "42".
        item.setPostedbyId(myContactId + "");
        item.setPostedContactId(myContactId);

        item.setPostedToExtGroupId(groupId + "");
        item.setPostedGroupId(groupId);
        item.setPostedToGroupName(groupName);
        item.setDescription(description);

        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.setDate(dateFormat.format(now));

        if (postType == ItemType2.PHOTO) {
            item.setType("photo");
        } else if (postType == ItemType2.FILE) {
            item.setType("file");
        } else {
            item.setType("item");
        }
        return item;
    }

    // Builds one-entry lists for a preset group so the spinner shows it. If the name lookup fails,
    // the spinner shows "" while groupName stays null.
    private void createDefaultGroup() {
        groupName = getGroupName(groupId);
        groupNames = new ArrayList<>(1);
        groups = new ArrayList<>(1);
        Group group = new Group();
        group.setGroupId(groupId);
        group.setName(groupName);
        groups.add(group);
        groupNames.add(groupName != null ? groupName : "");
    }

    // Removing the background drops the dropdown look, so the locked spinner reads as plain text.
    private void disableGroupSpinner() {
        groupSpinner.setEnabled(false);
        groupSpinner.setBackground(null);
    }

    @Override
    public String getSubtitle() {
        // Picks the title text from the post type read in onCreate.
        switch (postType) {
            case FILE:
                return getString(R.string.post_a_file);
            case POST:
                return getString(R.string.post);
            case PHOTO:
                return getString(R.string.post_a_photo);

            default:
                return super.getSubtitle();
        }
    }

    @Override
    protected int getLayoutId() {
        // Must match the branches in onInitView, which expect photo-only views in this layout and
        // fileText and descEdit in the other.
        if (postType == ItemType2.PHOTO) {
            return R.layout.fragment_filepick_form_photo;
        }

        return R.layout.fragment_filepick_form;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the Back key to other handlers; the form itself offers the
        // back_btn button.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (controller == null) {
            return;
        }
        // Clicks are ignored while the controller is inactive, which avoids starting pickers or
        // uploads then.
        if (!controller.isActive()) {
            return;
        }

        if (v.getId() == R.id.file_text) {
            // The flag tells the picker whether a photo is wanted. The chosen item returns through
            // onFilePickerResult.
            controller.openFilePicker(false);
        } else if (v.getId() == R.id.photo_frame) {
            controller.openFilePicker(true);
        } else if (v.getId() == R.id.submit) {
            submitForm();
        } else if (v.getId() == R.id.back_btn) {
            controller.goBack();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        postType = (ItemType2) getArguments().getSerializable("type");
        // -1 is the default for a missing key, and the next line turns it into null.
        long initialGroup = getArguments().getLong("groupId", -1);
        groupId = initialGroup > 0 ? initialGroup : null;

        myContactId = getArguments().getLong("myContactId");
        token = getArguments().getString("token");
    }

    @Override
    public void onFilePickerResult(Selection selection) {
        // The selection is stored before the null check, so a null result clears any earlier pick.
        this.selection = selection;
        if (selection == null) return;

        // On the photo layout, the preview is hidden behind a progress bar while the image is
        // being set.
        if (loadingPhotoBar != null && photoFrame != null) {
            loadingPhotoBar.setVisibility(View.VISIBLE);
            photoFrame.setVisibility(View.GONE);
        }

        // A non-null fileText means a non-photo layout, where only the file name is shown.
        if (fileText != null) {
            fileText.setText(selection.getName());
        } else {
            String uriString = selection.getUri() != null ? selection.getUri().toString() : null;
            if (uriString == null) {
                if ("camera".equalsIgnoreCase(selection.getProvider()) && selection.getPath() != null) {
                    uriString = "file://" + selection.getPath();
                    photoFrame.setImageURI(uriString);
                } else {
                    Integer res = ProviderIcons.getIcon(selection.getProvider());
                    if (res != null) {
                        photoFrame.setImageResource(res);
                    }
                }
            } else {
                Log.d(LOG_TAG, uriString);
                photoFrame.setImageURI(uriString);
            }

            // Swaps the preview back in after the image or icon has been set.
            loadingPhotoBar.setVisibility(View.GONE);
            photoFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Relies on groups and groupNames being parallel lists: extractGroupNames adds one name
        // per group in order, and createDefaultGroup adds one entry to each.
        groupPosition = position;

        if (groups != null) {
            groupName = groups.get(position).getName();
            groupId = groups.get(position).getGroupId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        // Captured before the base class pauses, so packNonConfigurationData can save it and
        // onInitView can map it back to a group.
        spinnerPosition = groupSpinner.getSelectedItemPosition();
        super.onPause();
    }

    @Override
    public void onTaskCompleted(TaskResult result) {
        // On success the form hides the keyboard, requests a feed sync and sends a Back key to the
        // activity to leave the form. On failure it brings the submit button back and picks the
        // toast by network state.
        if (result.isSuccess()) {
            hideKeyboard();
            SyncHelper.requestFeedSyncForContact(controller);
            controller.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        } else {
            setLoadingState(LoadingStyle.Text);
            if (!AppUtils.isNetworkAvailable()) {
                Toast.makeText(getActivity(), R.string.error_check_connection, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.api_server_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.FilePickForm;
    }

    @Override
    public String getName() {
        return "FilePickForm";
    }

    @Override
    protected FilePickFormState createStateWrapper() {
        return new FilePickFormState();
    }

    // Any exception from the lookup is logged and null is returned, which createDefaultGroup then
    // shows as an empty label.
    protected String getGroupName(Long groupId) {
        String groupName = null;
        try {
            groupName = GroupQueries.getGroupName(groupId);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to load profile attributes", ex);
        }
        return groupName;
    }

    // File and photo posts list only top-level groups that accept uploads for this contact. Text
    // posts list top-level groups. A failed query is logged and returns null.
    protected List<Group> loadGroups() {
        List<Group> groups = null;
        switch (postType) {
            case FILE:
            case PHOTO:
                try {
                    groups = GroupQueries.getTopLevelGroupsWithUpload(postType, myContactId);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Failed to load profile attributes", ex);
                }
                break;
            default:
                try {
                    groups = GroupQueries.getTopLevelGroups2(true);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Failed to load profile attributes", ex);
                }

        }
        return groups;
    }

    @Override
    protected void loadNonConfigurationData(FilePickFormState savedInstanceState) {
        // Mirrors packNonConfigurationData field for field, so a field added to one must also be
        // added to the other.
        super.loadNonConfigurationData(savedInstanceState);
        groupName = savedInstanceState.groupName;
        groups = savedInstanceState.groups;
        itemName = savedInstanceState.itemName;
        description = savedInstanceState.description;
        groupNames = savedInstanceState.groupNames;
        groupPosition = savedInstanceState.groupPosition;
        selection = savedInstanceState.selection;
        photoUri = savedInstanceState.photoUri;
        spinnerPosition = savedInstanceState.spinnerPosition;
    }

    // Produces one name per group in order and replaces null names with "", keeping spinner
    // positions aligned with the groups list.
    private List<String> extractGroupNames(List<Group> groups) {
        List<String> names = new ArrayList<>();
        if (groups != null) {
            for (Group group : groups) {
                names.add(group.getName() != null ? group.getName() : "");
            }
        }
        return names;
    }

    private void hideKeyboard() {
        // Hides the keyboard only when some view has focus, because the window token comes from
        // that view.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setLoadingState(LoadingStyle loadingState) {
        // INVISIBLE keeps each view's space in the layout, so the button and bar swap places
        // without shifting the form. Other styles change nothing.
        switch (loadingState) {
            case Text:
                submitButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
                break;
            case ProgressBar:
                submitButton.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void submitForm() {
        // A text post needs a name and a description, photo and file posts need a selection, and
        // every post needs a group. The message is chosen in that order of checks, so a text post
        // with a name but no description gets desc_field_error.
        if ((postType == ItemType2.POST && (itemName == null || description == null))
                || ((postType == ItemType2.PHOTO || postType == ItemType2.FILE) && selection == null)
                || groupId == null) {
            int errMsg = R.string.name_field_error;

            if ((postType == ItemType2.PHOTO || postType == ItemType2.FILE) && selection == null) {
                errMsg = R.string.file_field_error;
            } else if (postType == ItemType2.POST && itemName == null) {
                errMsg = R.string.name_field_error;
            } else if (postType == ItemType2.POST && description == null) {
                errMsg = R.string.desc_field_error;
            } else if (groupId == null) {
                errMsg = R.string.group_id_error;
            }

            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
        } else {
            // Shows the progress bar in place of the submit button until onTaskCompleted handles
            // the upload result.
            setLoadingState(LoadingStyle.ProgressBar);
            controller.executeTask(
                    new UploadFilestackAsyncCallable(
                            getName(),
                            RequestType.UploadItem,
                            myContactId,
                            token,
                            postType,
                            selection,
                            groupId,
                            buildAppSubItem()));

        }
    }
}
