/*
 * Shows the signed-in user's own profile as a list: a header with name and photo, then the
 * contact's attributes and the subgroups they belong to, or, while the edit toggle is on, a
 * privacy list over the top-level groups. loadContact resolves the contact, fills in a photo URL,
 * binds the header and then calls loadData. loadData fills each cached field (attributes,
 * top-level groups, subgroups, attribute holder) only while it is null, so resetProfile,
 * resetState and unchecking the toggle null them to force a reload. Background tasks for app
 * hashes, profile photos and joining spots report back through onTaskCompleted. In onStop the view
 * state is packed into a GroupContactsState, and loadNonConfigurationData unpacks it field by
 * field.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.lifecycle.ViewModelProvider;

import app.callbacks.CallbackHost;
import app.callbacks.DialogProvider;
import app.core.AppUtils;
import app.fragment.BaseCheetahListFragment;
import app.fragment.BaseFragment2;
import app.fragment.BaseCheetahListFragment;
import callbacks.NavigationHost;
import com.seltetor.cheetahdirectoryandroidlib.fragment.BaseListFragment;
import app.helpers.AttributeQuery;
import app.helpers.ContactAttributeLoader;
import app.helpers.ContactRepository;
import app.helpers.DataListCache;
import app.helpers.DialogController;
import app.helpers.ListHolder;
import app.listing.ListAdapters;
import app.permission.core.PreferencesManager;
import app.request.AppSubRequest;
import app.request.BitmapRequest;
import app.request.DialogRequest;
import app.request.TaskResult;
import app.task.AppHashTask;
import app.task.BaseTask;
import app.task.JoinNewSpotAsyncCallable;
import alert.ui.ContactAdapter;
import cache.BitmapLruCache;
import util.DensityUtil;
import imaging.ImageLoader;
import app.types.ApplicationType;
import attributes.AttributeContainer;
import model.CachedItem;
import state.FragmentState2;
import state.FragmentType;
import dialogs.ApplicationPickerDialog;

import com.seltetor.cheetahdirectoryandroidlib.BaseCheetahHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.ProfileViewModel;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * CallbackHost delivers task results and app picks, the checked-change listener drives the edit
 * toggle, and the menu-item listener handles the pencil item and taps on the profile picture.
 */
public class ProfileFragment extends BaseCheetahListFragment<GroupContactsState> implements CallbackHost, CompoundButton.OnCheckedChangeListener, MenuItem.OnMenuItemClickListener {

    private static String TAG = "ProfileFragment";
    private ToggleButton editToggle;
    /**
     * Toggle state carried over from restored state; onStart applies it once and then clears it.
     */
    private boolean editWasChecked = false;
    /**
     * Created lazily in loadContact and kept across restores; the tag of the dialog it holds
     * decides which dialog onStart rebuilds.
     */
    private DialogController messageHelper;

    /**
     * A null value means loadData loads the attributes again.
     */
    private List<AttributeContainer> profileAttributes;
    private AttributeQuery attributeQuery;
    private Map<String, Boolean> attributeVisibility;

    private Contact contact;
    private SimpleDraweeView profilePicture;
    private List<Group> topLevelGroups;
    private List<Group> subGroups;
    /**
     * Holds the displayed attributes; its dirty flag decides which attribute list
     * packNonConfigurationData saves.
     */
    private ListHolder attributeAdapterData;
    private Button editButton, refreshButton, logoutButton;
    private Drawable refreshIcon, logoutIcon;
    private int actionColor;
    /**
     * Holds at most one bitmap, at index 0, because both places that add to it clear it first.
     */
    private List<Bitmap> photoBitmaps = new ArrayList<>(1);
    /**
     * Passed to ImageLoader when the header photo is loaded from a URL.
     */
    private BitmapLruCache bitmapCache = new BitmapLruCache(140, .11f);

    /**
     * Stays null until the view model first emits; afterwards it holds one application per
     * distinct viewer XML URL.
     */
    private List<RApplication> editApplications = null;

    public FragmentType getFragmentType() {
        return FragmentType.Profile;
    }

    public String getName() {
        return "ProfileFragment";
    }

    public String getSubtitle() {
        return DCApplication.getInstance().getResources().getString(R.string.contact_myprofile_title);
    }

    /**
     * Repeated calls reuse any data that is already cached. The privacy map and AttributeQuery are
     * rebuilt on every call. editToggle must already be assigned, because the final branch reads
     * it.
     */
    protected void loadData() {

        if (profileAttributes == null) {
            // Grab contact info here.
            Long id = this.myContactId;

            // With no contact id, or when loading throws, profileAttributes stays null and the
            // next call tries again.
            if (id != null) {
                try {
                    profileAttributes = ContactAttributeLoader.loadAttributesForContact(id);
                } catch (DCDirectoryException e) {
                    Log.e(TAG, "Failed to load profile attributes", e);
                }
            }
        }

        // Get group memberships.
        if (topLevelGroups == null) {
            topLevelGroups = AppDatabase.shared().groupModel().getTopLevelGroups();
        }
        if (subGroups == null) {
            // Starts empty so the contact list gets a list even when there are no top-level groups
            // to search.
            subGroups = new ArrayList<>();
            if (topLevelGroups != null) {
                LinkedList<Long> groupIds = new LinkedList();
                for (Group group : topLevelGroups) {
                    groupIds.add(group.getGroupId());
                }
                // Looks up the subgroups under the collected top-level group ids that contain this
                // contact.
                subGroups = AppDatabase.shared().groupModel().getSubGroupsWithMe(myContactId, groupIds);
            }
        }

        attributeQuery = new AttributeQuery(myContactId, token);
        attributeVisibility = attributeQuery.getPrivacyMap(myContactId);

        // The first call creates the holder; later calls only replace its items.
        if (attributeAdapterData == null) {
            attributeAdapterData = new ListHolder(profileAttributes);
        } else {
            attributeAdapterData.setItems(profileAttributes);
        }

        // A checked toggle shows the privacy list over the top-level groups; otherwise the contact
        // list is built and its click handling and adapter are set up.
        if (editToggle.isChecked()) {
            ListAdapters.setupPrivacyList(this, topLevelGroups, getActivity());
        } else {
            ListAdapters.setupContactList(this, profileAttributes, subGroups, attributeVisibility);
            setupListClicks();
            setupAdapter();
        }
    }

    /**
     * Tries the repository by contact id first, then the current user's local contact. Returns
     * null when neither is available.
     */
    private Contact resolveContact() {
        Contact resolved = null;

        if (myContactId != null) {
            resolved = ContactRepository.getContact(myContactId);
        }

        // Fallback on local data
        if (resolved == null && DCApplication.getInstance().getCurrentUser() != null) {
            resolved = DCApplication.getInstance().getCurrentUser().contact;
        }

        return resolved;
    }

    private void bindContactView(Contact contact) {
        profilePicture = getView().findViewById(R.id.profile_picture);
        // A tap on the picture does the same as the pencil menu item, but only when a controller
        // with a token exists.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                if (controller == null) return;
                if (controller.getToken() == null) return;

                // A null item gets past the pencil-id check in onMenuItemClick.
                onMenuItemClick(null);
            }
        });

        ((TextView) getView().findViewById(R.id.name)).setText(contact.getName());
        // Loads the photo only when the URL is non-empty; otherwise the picture view keeps its
        // layout default.
        if (contact.getPhotoUrl() != null && contact.getPhotoUrl().length() > 0) {
            ImageLoader.load(profilePicture, contact.getPhotoUrl(), bitmapCache);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Keeps a typed reference, so any adapter passed in must be a ContactAdapter or the cast
        // throws.
        this.adapter = (ContactAdapter) adapter;
    }

    @Override
    public void onApplicationSelected(RApplication application) {
        openApplication(application);
    }

    @Override
    protected int getLayoutId() {
        // Portrait and landscape use different layouts, and onViewListReady finds the edit toggle
        // in a different place for each.
        int layoutId = isPortrait(requireActivity()) ? R.layout.fragment_contact_myprofile : R.layout.fragment_contact_myprofile_no_head;
        return layoutId;
    }

    @Override
    protected void resetState() {
        super.resetState();

        // Unchecking through toggle() also fires onCheckedChanged, which reloads once when no sync
        // is running; the code below then clears the caches and loads again.
        if (editToggle.isChecked()) {
            editToggle.toggle();
        }
        attributeAdapterData = null;
        topLevelGroups = null;
        subGroups = null;
        profileAttributes = null;

        loadData();
    }

    /**
     * Removes duplicates by viewer XML URL, with a later app replacing an earlier one that has the
     * same URL. Order is not kept. Example: three apps, two of them sharing a URL, give two
     * entries.
     */
    private void updateApplications(List<RApplication> apps) {
        Map<String, RApplication> appMap = new HashMap<>();
        for (RApplication app : apps) {
            appMap.put(app.getViewer_xml_url(), app);
        }
        editApplications = new ArrayList<RApplication>(appMap.values());
    }

    /**
     * An app with no expiration date is ignored. An expired app first gets a fresh hash from
     * AppHashTask; the WebGetHash result calls back here with the returned app. A current app
     * opens in a WebFragment.
     */
    private void openApplication(RApplication app) {
        if (app == null) return;

        UserAccountData data = UserAccountData.instance();

        Date expirationDate = app.getExpirationTimeAsDate();
        if (expirationDate == null) return;

        Date currentTime = new Date();
        // A current time equal to the expiration time counts as not expired.
        if (currentTime.after(expirationDate)) {
            initDialog();
            AppHashTask task = new AppHashTask(getName(), app, app.getExtGroupID(), myContactId, token);
            controller.addListener(task);
        } else {
            String appUrl = AppUtils.buildItemUrl(null, app, data.getExtUserIdForGroupId(app.getGroupId()), app.getExtGroupID(), app.getTimestamp(), app.getViewer_hash());
            WebFragment fragment = WebFragment.newInstance(app.getName(), appUrl);
            controller.replaceFragment(fragment, app.getName());
        }
    }

    private void updateEmptyText() {
        TextView emptyText = getActivity().findViewById(R.id.empty_text);
        if (emptyText != null) {
            // While a sync runs, the empty list shows a wait message instead of the no-groups
            // message.
            if (SyncHelper.isSyncRunning(getActivity())) {
                emptyText.setText(getResources().getString(R.string.contact_please_wait));
            } else {
                emptyText.setText(getResources().getString(R.string.contact_myprofile_no_groups));
            }
        }
    }

    /**
     * Reads the theme's action button color, then tints the three buttons' text and top icons with
     * it. It stops at the first button it cannot find, which leaves the later fields null;
     * onResume calls it again while editButton is null.
     */
    private void setupButtons() {

        int[] attrs = {
                R.attr.action_button_color,
        };

        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);
        // The theme attribute gives a color resource id, which getColor then resolves to a color
        // value.
        int accentColorId = ta.getResourceId(0, -1);
        ta.recycle();
        actionColor = ContextCompat.getColor(getActivity(), accentColorId);

        editButton = getView().findViewById(R.id.toggle_edit);
        if (editButton == null) return;
        // Index 1 of the compound drawables is the top drawable.
        Drawable editIcon = editButton.getCompoundDrawables()[1];

        refreshButton = getView().findViewById(R.id.refresh_button);
        if (refreshButton == null) return;
        refreshIcon = refreshButton.getCompoundDrawables()[1];

        logoutButton = getView().findViewById(R.id.logout_button);
        if (logoutButton == null) return;
        logoutIcon = logoutButton.getCompoundDrawables()[1];

        // SRC_ATOP replaces the icon's color while keeping its shape.
        ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(actionColor, BlendModeCompat.SRC_ATOP);
        editButton.setTextColor(actionColor);
        refreshButton.setTextColor(actionColor);
        logoutButton.setTextColor(actionColor);
        editIcon.setColorFilter(filter);
        refreshIcon.setColorFilter(filter);
        logoutIcon.setColorFilter(filter);

        // Refresh and logout both do nothing unless a controller with a token exists.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                if (controller == null) return;
                if (controller.getToken() == null) return;

                // Asks before the whole directory is synced again (see createRefreshDialog).
                messageHelper.attach(createRefreshDialog(), getResources().getString(R.string.utils_warn_dialog_name));
                messageHelper.show();
            }
        });

        // Assumes the host activity implements NavigationHost; otherwise the cast throws.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) return;
                if (controller == null) return;
                if (controller.getToken() == null) return;

                ((NavigationHost) getActivity()).requestLogout();
            }
        });
    }

    private void addProfilePhoto(Bitmap photo, boolean scaled) {
        ImageView image = getView().findViewById(R.id.profile_picture);

        if (!scaled) {
            // Photos that are not already scaled are scaled with DensityUtil before display.
            photo = DensityUtil.scaleBitmap(photo, true, 190, .11f);
        }
        photoBitmaps.clear();
        photoBitmaps.add(0, photo);
        image.setImageBitmap(photo);
    }

    /**
     * The builder is captured, and the provider creates a new dialog on each call, so onStart can
     * restore the same dialog after the fragment restarts. The dialog cannot be dismissed by
     * cancelling.
     */
    private DialogProvider createRefreshDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.sync_refresh_profile_dialog_message))
                .setTitle(getResources().getString(R.string.sync_refresh_profile_dialog_title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.sync_refresh_profile_dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes starts a refresh sync, leaves edit mode and reloads the
                                // list.
                                AppUtils.refreshSync(getActivity(), DCApplication.getInstance().getApplicationContext(), createArguments());
                                // setChecked(false) fires onCheckedChanged only when the toggle
                                // was checked.
                                getEditToggle(ProfileFragment.this).setChecked(false);
                                reloadProfile(ProfileFragment.this);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.sync_refresh_profile_dialog_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        return new DialogProvider() {
            public Dialog createDialog() {
                return builder.create();
            }
        };
    }

    /**
     * List positions include the non-selectable header at index 0, so each click position is
     * shifted down by one. Example: the first row under the header arrives as 1 and reads adapter
     * item 0.
     */
    protected void setupListClicks() {

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                int realIdx = i - 1;
                if (controller == null) return;

                Log.v(ProfileFragment.getLogTag(), "on list item click");

                if (Group.class == adapter.getItem(realIdx).getClass()) {
                    Group clicked = (Group) adapter.getItem(realIdx);

                    // A group with no top-level id opens a group home screen; a subgroup opens a
                    // list fragment with its name and id in a bundle.
                    if (clicked.getTopLevelGroupId() == null) {
                        BaseFragment2 groupHomeFragment = GroupHomeFragment.newInstance(clicked.getGroupId(), clicked.getName());
                        controller.replaceFragment(groupHomeFragment, groupHomeFragment.getSubtitle());
                    } else {
                        // Launch fragment here
                        Bundle bundle = ((BaseCheetahHostActivity) getActivity()).createBundle();
                        bundle.putString("title", clicked.getName());
                        bundle.putLong("groupId", clicked.getGroupId());
                        bundle.putString("group_name", clicked.getName());
                        bundle.putBoolean("show_groups", true);

                        BaseListFragment fragment = BaseListFragment.newInstance(bundle);
                        controller.replaceFragment(fragment, fragment.getSubtitle());
                    }
                } else {
                    // Any other row is remembered as the selected position, which
                    // packNonConfigurationData later saves.
                    position = realIdx;
                    selectPosition(realIdx);
                }
            }
        });
    }

    protected GroupContactsState createStateWrapper() {
        return new GroupContactsState();
    }

    /**
     * Greys out refresh while privacy editing is on. Needs refreshButton and refreshIcon set by
     * setupButtons.
     */
    protected void disableRefreshButton() {
        refreshButton.setEnabled(false);
        refreshButton.setTextColor(Color.LTGRAY);
        ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.LTGRAY, BlendModeCompat.SRC_ATOP);
        refreshIcon.setColorFilter(filter);
    }

    @Override
    public void attach(CachedItem item) {
        // Joining a spot is blocked while a sync runs, and a message is shown instead.
        if (SyncHelper.isSyncRunning(getActivity())) {
            if (getActivity() != null) {
                messageHelper.createMessageDialog(getActivity(), R.string.sync_err_profile_edit_private);
                messageHelper.show();
            }
        } else {
            // Starts the join task with a progress dialog keyed to its result code; the result
            // arrives in onNewSpotJoinResult.
            BaseTask newSpotTask = new JoinNewSpotAsyncCallable(getName(), item, myContactId, token);
            initDialog(newSpotTask.resultCode);
            controller.addListener(newSpotTask);
        }
    }

    protected void enableRefreshButton() {

        // Checks both fields for null, since setupButtons may have returned before setting them.
        if (refreshButton != null && refreshIcon != null) {
            refreshButton.setEnabled(true);
            refreshButton.setTextColor(actionColor);
            ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(actionColor, BlendModeCompat.SRC_ATOP);
            refreshIcon.setColorFilter(filter);
        }
    }

    /**
     * Unpacks the fields that packNonConfigurationData stores, under the same state field names,
     * so the two methods must change together.
     */
    protected void loadNonConfigurationData(GroupContactsState uncast) {
        super.loadNonConfigurationData(uncast);

        contact = uncast.contact;
        topLevelGroups = uncast.memberGroups;
        subGroups = uncast.allGroups;
        profileAttributes = uncast.contactItems;
        attributeAdapterData = uncast.imageLoader;
        dialog = uncast.dialog;
        position = uncast.position;
        messageHelper = uncast.details;
        editWasChecked = uncast.loaded;

        // Only refills the bitmap list; the image view is not set here.
        Bitmap photoBitmap = uncast.photo;
        if (photoBitmap != null) {
            photoBitmaps.clear();
            photoBitmaps.add(0, photoBitmap);
        }
    }

    /**
     * Adds nothing to the superclass restore.
     */
    protected void onRestoreState(GroupContactsState state) {
        super.onRestoreState(state);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header, toggle and buttons exist before the first loadData, which reads the toggle.
        onViewListReady();
    }

    @Override
    protected void initViews(GroupContactsState state) {
        // Runs once the contact id and token are known, with or without stored state.
        observeEditApplications();
        loadContact();
    }

    protected void onNewSpotJoinResult(DialogRequest result) {
        // Counts as success only when both the request and its callback report success.
        boolean success = (result.isSuccess() && result.getCallback().isSuccess());
        if (success) {
            // Removes the joined item from the cache. On the UI thread it then marks the full sync
            // as not completed and rebuilds the profile.
            DataListCache.deleteItem(result.getResult());
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    PreferencesManager prefsManager = new PreferencesManager();
                    prefsManager.setFullSyncCompleted(false);
                    resetProfile();
                }
            });

            Context context = getActivity();
            CharSequence text = getResources().getString(R.string.new_spots_join_success);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, text, duration).show();
        } else {
            Context context = getActivity();
            CharSequence text = getResources().getString(R.string.new_spots_join_error);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, text, duration).show();
        }
    }

    /**
     * Builds the list header and finds the edit toggle before any data is loaded.
     */
    protected void onViewListReady() {
        updateEmptyText();

        ListView list = getListView();
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView arg0, int scroll) {// SCROLL_STATE_FLING = 2, SCROLL_STATE_IDLE = 0, SCROLL_STATE_TOUCH_SCROLL = 1
                // A touch scroll clears focus from whatever view holds it.
                if (SCROLL_STATE_TOUCH_SCROLL == scroll && getActivity() != null) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup headerView;

        // ListView on older platform levels accepts header views only before an adapter is set, so
        // the adapter is cleared first.
        list.setAdapter(null);
        if (isPortrait(requireActivity())) {
            headerView = (ViewGroup) inflater.inflate(R.layout.profile_listview_header_portrait, list, false);
            // In portrait the toggle is in the fragment's own layout; in landscape it is inside
            // the inflated header.
            editToggle = getView().findViewById(R.id.toggle_edit);
            if (editToggle != null) {
                editToggle.setOnCheckedChangeListener(this);
            }
        } else {
            headerView = (ViewGroup) inflater.inflate(R.layout.profile_listview_header, list, false);
            editToggle = headerView.findViewById(R.id.toggle_edit);
            if (editToggle != null) {
                editToggle.setOnCheckedChangeListener(this);
            }
        }

        headerView.findViewById(R.id.name_label).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.name).setVisibility(View.VISIBLE);

        // The header cannot be selected, and it takes position 0, which setupListClicks corrects
        // for.
        list.addHeaderView(headerView, null, false);

        setupButtons();
    }

    protected void onProfilePhotoResult(BitmapRequest result) {
        if (result.isSuccess()) {
            // Passes false so the bitmap is scaled before display.
            addProfilePhoto(result.getBitmap(), false);
        }
    }

    protected void saveState() {
        // Skipped during a configuration change and when skipSave is set; otherwise stored under
        // getName(), the same key loadState reads.
        if (!getActivity().isChangingConfigurations() && !skipSave) {
            controller.putState(getName(), packNonConfigurationData());
        }
    }

    protected GroupContactsState packNonConfigurationData() {
        // The superclass packs its own fields first, and this method adds the profile fields.
        GroupContactsState uncast = super.packNonConfigurationData();

        saveScrollPosition();

        uncast.dialog = dialog;
        uncast.contact = contact;
        uncast.memberGroups = topLevelGroups;
        uncast.allGroups = subGroups;
        // The toggle state is saved as loaded and comes back as editWasChecked.
        uncast.loaded = editToggle.isChecked();

        if (photoBitmaps.size() > 0) {
            uncast.photo = photoBitmaps.get(0);
        }

        if (messageHelper != null) {
            uncast.details = messageHelper;
        }

        // Saves the holder's items when it reports changes, otherwise the loaded attributes.
        // onStop calls this before onDestroyView clears the holder.
        if (attributeAdapterData.consumeDirty()) {
            uncast.contactItems = attributeAdapterData.items;
        } else {
            uncast.contactItems = profileAttributes;
        }

        uncast.imageLoader = attributeAdapterData;
        uncast.position = position;
        return uncast;
    }

    public void resetProfile() {
        // Remembers the first visible row, rebuilds everything from the contact on, and then
        // scrolls that row back to the top.
        int cachedPosition = getListView().getFirstVisiblePosition();
        profileAttributes = null;
        topLevelGroups = null;
        subGroups = null;
        attributeAdapterData = null;
        contact = null;
        loadContact();
        getListView().setSelectionFromTop(cachedPosition, 0);
    }

    protected FragmentState2 loadState() {
        return controller.getState(getName());
    }

    /**
     * After a sync the profile is rebuilt and the empty text loses the wait message.
     */
    public void onSyncCompletedUIThread(Intent result) {
        super.onSyncCompletedUIThread(result);
        resetProfile();
        updateEmptyText();
    }

    /**
     * With no sync running, checking switches to the privacy list and greys refresh, while
     * unchecking clears the caches and rebuilds the contact list. During a sync a check is undone:
     * toggle() fires this listener again with state false, which changes nothing, and a message is
     * shown.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {

        if (editToggle == null) return;

        if (!SyncHelper.isSyncRunning(getActivity())) {
            dialog = null;
            if (editToggle.isChecked()) {
                disableRefreshButton();
                ListAdapters.setupPrivacyList(this, topLevelGroups, getActivity());
            } else {
                enableRefreshButton();
                attributeAdapterData = null;
                topLevelGroups = null;
                subGroups = null;
                profileAttributes = null;
                loadData();
                ListAdapters.setupContactList(this, profileAttributes, subGroups, attributeVisibility);
            }
        } else {
            // Toggle is already flagged. Don't allow it.
            if (state == true) {
                editToggle.toggle();
                messageHelper.createMessageDialog(getActivity(), R.string.sync_err_profile_edit);
                messageHelper.show();
            }
        }
    }

    private void observeEditApplications() {
        // The view model is scoped to the activity, and it is observed with the view's lifecycle
        // so updates stop when the view is destroyed.
        ProfileViewModel profileViewModel = new ViewModelProvider(getActivity()).get(ProfileViewModel.class);
        profileViewModel.getProfileEditApplications().observe(getViewLifecycleOwner(), this::updateApplications);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) {
            return;
        }

        // The pencil menu appears only when the database holds at least one profile-edit
        // application.
        int editApplicationNumber = AppDatabase.shared().applicationModel().getApplicationsCountByAppType(ApplicationType.PROFILE_EDIT.getTypeName());
        if (editApplicationNumber == 0) {
            return;
        }

        int pencilId = R.id.pencil;
        // Clears the menu when it has no pencil item, then inflates the profile menu and tints the
        // pencil icon with the theme's title image color.
        if (menu.findItem(pencilId) == null) {
            menu.clear();
        }
        inflater.inflate(R.menu.profile_menu, menu);
        menu.findItem(pencilId).setOnMenuItemClickListener(this);
        Drawable discCreate = menu.findItem(pencilId).getIcon();
        //Set Color
        int[] attrs = {
                R.attr.title_img_color,
        };
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);
        int accentColorId = ta.getResourceId(0, -1);
        ta.recycle();
        ColorFilter colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(getActivity(), accentColorId), BlendModeCompat.SRC_ATOP);
        discCreate.setColorFilter(colorFilter);
    }

    /**
     * Drops references tied to the destroyed view; a null holder makes the next loadData create a
     * new one.
     */
    public void onDestroyView() {
        super.onDestroyView();
        attributeAdapterData = null;
        cachedState = null;
        editToggle = null;
        dialog = null;
        attributeQuery = null;
    }

    public void onGroupsSyncCompletedUIThread() {
        resetProfile();
    }

    public boolean onMenuItemClick(MenuItem item) {
        // Only the pencil item or a null item (a picture tap) is handled. Both count as consumed
        // even when there is nothing to open.
        if ((item != null) && (item.getItemId() != R.id.pencil)) return false;

        if (editApplications == null)
            return true;
        if (editApplications.size() == 0)
            return true;
        // A single app opens directly; several show a picker, whose pick arrives in
        // onApplicationSelected.
        if (editApplications.size() == 1) {
            this.openApplication(editApplications.get(0));
        } else {
            ApplicationPickerDialog appPickerDialog = ApplicationPickerDialog.newInstance(editApplications);
            appPickerDialog.show(this.getParentFragmentManager(), null);
        }
        return true;
    }

    public void onResume() {
        super.onResume();

        // Calls setupButtons again when an earlier call found no edit button.
        if (editButton == null) {
            setupButtons();
        }
    }

    public void onStart() {
        super.onStart();

        // Rebuilds whichever dialog was showing, matched by its tag: the refresh confirmation or a
        // recreated message dialog.
        if (messageHelper != null && messageHelper.getDialogTag() != null) {
            String refreshTag = getResources().getString(R.string.utils_warn_dialog_name);
            if (messageHelper.getDialogTag().equals(refreshTag)) {
                messageHelper.restore(createRefreshDialog());
            } else if (messageHelper.getDialogTag().equals("CustomDialog")) {
                messageHelper.restore(messageHelper.recreateMessageDialog(getActivity()));
            }
        }
        // Applying the restored check fires onCheckedChanged, which shows the privacy list. The
        // flag is cleared so later starts do not check the toggle again.
        if (editWasChecked) {
            editToggle.setChecked(editWasChecked);
            editWasChecked = false;
        }
    }

    public void onStop() {
        super.onStop();

        if (messageHelper != null) {
            // Hides the dialog before the state is saved; onStart can restore it.
            messageHelper.hide();
        }

        saveState();
    }

    public void onTaskCompleted(TaskResult result) {
        // WebGetHash carries the refreshed app back to openApplication. Unknown types are ignored,
        // and onTaskFinished runs for every result.
        switch (result.getRequestType()) {
            case WebGetHash:
                openApplication(((AppSubRequest) result).getToken());
                break;
            case ProfilePhoto:
                onProfilePhotoResult((BitmapRequest) result);
                break;
            case NewSpotJoin:
                onNewSpotJoinResult((DialogRequest) result);
                break;
            default:
                break;
        }
        onTaskFinished();
    }

    /**
     * Static accessors let the anonymous dialog listeners reach private members.
     */
    static ToggleButton getEditToggle(ProfileFragment fragment) {
        return fragment.editToggle;
    }

    static void reloadProfile(ProfileFragment fragment) {
        // Calls loadData without clearing caches, so any data already loaded is reused.
        fragment.loadData();
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Photo URL order: the complex contact, then the photo by photo id, then the current user's
     * first local photo. The header is bound only when a contact is found, but loadData runs
     * either way.
     */
    protected void loadContact() {
        // Created only when missing, so a controller restored from state is kept.
        if (messageHelper == null) {
            messageHelper = new DialogController();
        }

        contact = resolveContact();
        if (contact != null) {
            ComplexContact complex = AppDatabase.shared().complexContactModel().getComplexContact(myContactId);
            if ((complex != null) && (complex.getPhotoUrl() != null)) {
                contact.setPhotoUrl(complex.getPhotoUrl());
                contact.setThumbnailUrl(complex.getThumbnailUrl());
            }

            if (contact.getPhotoUrl() == null && contact.getPhotoId() != null) {
                Long photoId = contact.getPhotoId();

                Photo photo = AppDatabase.shared().photoModel().getPhotoByPhotoId(photoId);
                if (photo != null) {
                    contact.setPhotoUrl(photo.getPhotoUrl());
                    contact.setThumbnailUrl(photo.getThumbnailUrl());
                }
            }

            // Resort to potentially local data
            if (contact.getPhotoUrl() == null && DCApplication.getInstance().getCurrentUser() != null) {
                List<Photo> photos = DCApplication.getInstance().getCurrentUser().getPhotos();

                if (photos != null && photos.size() > 0) {
                    Photo photo = photos.get(0);
                    contact.setPhotoUrl(photo.getPhotoUrl());
                    contact.setThumbnailUrl(photo.getThumbnailUrl());
                }
            }


            bindContactView(this.contact);
        }

        loadData();
    }
}
