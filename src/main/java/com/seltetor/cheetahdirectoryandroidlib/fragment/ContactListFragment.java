package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

import alert.ui.ContactAdapter;
import app.callbacks.SelectionView;
import app.contacts.FavoriteAttrDialog;
import app.core.AlertDialogs;
import app.core.AnalyticsAction;
import app.core.AnalyticsTracker;
import app.core.AppUtils;
import app.fragment.BaseCheetahDialogFragment;
import app.fragment.BaseFragment2;
import app.helpers.AttributeIndex;
import app.helpers.AttributeIndex.AttributeCategory;
import app.helpers.AttributeIndex.SocialNetwork;
import app.helpers.ContactAttributeLoader;
import app.helpers.ContactRepository;
import app.helpers.DialogController;
import app.helpers.FavoriteHelper;
import app.helpers.SocialIntents;
import app.items.ContactDao;
import app.listing.ListAdapters;
import app.request.BooleanRequest;
import app.request.StringRequest;
import app.request.TaskResult;
import attributes.AttributeContainer;
import cache.BitmapLruCache;
import util.DensityUtil;
import imaging.ImageLoader;
import state.FragmentType;

import com.seltetor.cheetahdirectoryandroidlib.BaseCheetahHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

/**
 * Shows details about a single contact, such as name, phone numbers, e-mail addresses, Facebook
 * or Twitter profiles, and the groups the contact belongs to.
 */
public class ContactListFragment extends BaseContactListFragment<ContactListState> implements SelectionView, OnCheckedChangeListener,
    OnClickListener {

  /**
   * Used as the log tag, the analytics error tag and the tag passed to the alert dialogs.
   */
  private static String TAG = "ContactActivity";

  /**
   * Fetched once by bindProfile and carried across recreation, so later binds reuse it instead of
   * querying the repository again.
   */
  private ComplexContact contact;
  private ContactDao contactDao = null;
  /**
   * Stays null when loading fails, and then no attribute index or list adapter is built.
   */
  private List<AttributeContainer> attributeList;
  /**
   * Set to false by loadData when the contact no longer exists; onStateReady then shows the
   * missing-contact error and packNonConfigurationData skips saving.
   */
  private boolean contactValid = true;
  private Long contactId = null;
  private Favorite favorite;
  private FavoriteAttrDialog favoriteDialog;
  private FavoriteHelper favoriteHelper;
  public AttributeIndex attributeIndex;
  private View selectedView;
  private List<Long> topGroupIds;

  /**
   * These stay 0 until setupListHeader finds all three header buttons; clicked views are matched
   * against them by id to choose the phone or e-mail category.
   */
  private int emailButtonId = 0;
  private int smsButtonId = 0;
  private int callButtonId = 0;

  /**
   * A view id taken from the saved state; loadData looks the view up again once the new view
   * hierarchy exists.
   */
  private int restoredViewId;
  private boolean restoredChecked;

  private BitmapLruCache imageCache = new BitmapLruCache(120, 0.11f);
  /**
   * Two flags from the favorite options dialog: in addAttribute, index 0 selects the call default
   * and index 1 the SMS default.
   */
  private boolean[] selectedFlags = null;
  private boolean[] checkedFlags = null;

  public ContactListFragment() {}

  public ToggleButton favoriteToggle;
  /**
   * Gates onCheckedChanged: it is true after onStart, after a sync or after a favorite result, and
   * false while a favorite request is running or after onStop.
   */
  private boolean listening = false;
  /**
   * Set just before the toggle is flipped in code, so the callback that flip causes is consumed
   * instead of sending a new request.
   */
  private boolean ignoreToggle = false;
  /**
   * True while a favorite-contact request is outstanding; it survives recreation so loadData shows
   * the user's chosen toggle state instead of the stored favorite.
   */
  private boolean pendingFavoriteChange = false;

  /**
   * Attached to the list only while the contact is a favorite, so that phone and e-mail rows can
   * be set as defaults.
   */
  OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Position 0 is the header view added in setupListHeader, so list positions are shifted down
      // by one to index the adapter.
      int positionInAdapter = position - 1;
      if (adapter.getItem(positionInAdapter) instanceof ComplexAttribute) {
        ComplexAttribute attribute = (ComplexAttribute) adapter.getItem(positionInAdapter);
        if (attribute.getCategory().equalsIgnoreCase(AttributeCategory.PHONE.getName())
            || attribute.getCategory().equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
          // Attribute rows consume the long click even when the contact is not a favorite and no
          // dialog opens.
          if (FavoriteHelper.currentFavoriteId > -1) {
            // Recording the position and action lets restorePendingAction reopen this dialog after
            // the fragment is recreated.
            pendingPosition = positionInAdapter;
            pendingAction = AnalyticsAction.LIST_LONG_CLICK;

            favoriteDialog.showOptions(positionInAdapter, adapter, pendingAction, dialogController);
          }
        }
        return true;
      }
      return false;
    }
  };

  /**
   * Reloads the contact once a sync has finished, or reports that it no longer exists.
   */
  @Override
  public void onSyncCompletedUIThread(Intent intent) {
    super.onSyncCompletedUIThread(intent);
    // Clearing the pending action and turning listening back on re-enables the favorite toggle,
    // which onCheckedChanged leaves disabled when a sync was running.
    pendingAction = null;
    listening = true;

    // The toggle reference is dropped in onStop, so it may need to be looked up again here.
    if (favoriteToggle == null) {
      favoriteToggle = ((ToggleButton) getView().findViewById(R.id.add_to_faves));
    }
    favoriteToggle.setClickable(listening);

    if (contactDao == null) {
      contactDao = new ContactDao();
    }
    // A sync can remove the contact; in that case an error dialog is shown that goes back when
    // dismissed.
    if (contactDao.contactExists(contactId)) {
      try {
        loadData();
      } catch (DCDirectoryException e) {
        e.printStackTrace();
      }
    } else {
      showMissingContactError();
    }
  }

  private void loadAttributeData() {
    // The list may already have come from the saved state, so the repository is queried only when
    // it is null; on failure the error is logged and the list stays null.
    if (attributeList == null) {
      try {
        attributeList = ContactAttributeLoader.getComplexAttributes(contactId, channelId);
      } catch (DCDirectoryException e) {
        String description = e.getMessage() != null ? e.getMessage() : "build attributes";
        AnalyticsTracker.logError(TAG, description, e);
        Log.e(TAG, "Failed to load contact attributes", e);
      }
    }
    if (attributeList != null) {
      // The index is rebuilt on every call, because onDestroyView discards it together with the
      // view.
      attributeIndex = new AttributeIndex(attributeList);
      // Top-level group ids are loaded once and kept for the life of the fragment.
      if (topGroupIds == null) {
        topGroupIds = AppDatabase.shared().groupModel().getTopLevelGroupIds();
      }
      List<Group> groups = AppDatabase.shared().groupModel().getSubGroupsWithMe(contactId,
          topGroupIds);
      Map<String, Map<String, List<String>>> positions = null;
      // If positions cannot be read, null is passed on and the list is built without them.
      try {
        positions = ContactRepository.getPositions(contactId, null);
      } catch (DCDirectoryException e) {
        // positions are optional; the list is shown without them
      }
      ListAdapters.setupPositionList(this, attributeList, groups, positions);
    }
  }

  private void loadFavorite() {
    favorite = ContactRepository.getFavorite2(channelId, contactId);
  }

  /**
   * Loads basic profile data, such as name and photoUrl.
   */
  private void bindProfile() {
    // onResume calls this on every resume; only the first call with a contact id queries the
    // repository.
    if (contact == null && contactId != null) {
      try {
        contact = ContactRepository.getComplexContact2(contactId);
      } catch (Exception e) {
        String description = e.getMessage() != null ? e.getMessage() : "build profile";
        AnalyticsTracker.logError(TAG, description, e);
        Log.e(TAG, "Failed to load profile data", e);
      }
    }

    if (contact != null) {
      TextView tv = (TextView) getView().findViewById(R.id.profile_name);
      if (tv != null) {
        tv.setText(contact.getName());
      }

      tv = (TextView) getView().findViewById(R.id.name);
      if (tv != null) {
        tv.setText(contact.getName());
      }

      SimpleDraweeView image = (SimpleDraweeView) getView().findViewById(R.id.profile_picture);
      // The picture goes through the fragment's bitmap cache, which lives as long as the fragment
      // instance.
      ImageLoader.load(image, contact.getPhotoUrl(), imageCache);
    }
  }

  private void showContactOptions(View view) {
    // Call and SMS both draw on the phone attributes, and e-mail on the e-mail attributes; the
    // view id decides which.
    List<ComplexAttribute> plist = null;
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    if (view.getId() == callButtonId || view.getId() == smsButtonId) {
      plist = attributeIndex.getAttributes(AttributeCategory.PHONE);
    } else if (view.getId() == emailButtonId) {
      plist = attributeIndex.getAttributes(AttributeCategory.EMAIL);
    }

    // When no list exists for the category, a message dialog is shown; its OK button clears the
    // pending action and selection so the dialog is not replayed after recreation.
    if (plist == null) {
      String noPhoneMessage = null;
      if (view.getId() == callButtonId || view.getId() == smsButtonId) {
        noPhoneMessage = getResources().getString(R.string.contact_activity_no_number);
      } else if (view.getId() == emailButtonId) {
        noPhoneMessage = getResources().getString(R.string.contact_activity_no_email_listed);
      }
      builder.setMessage(noPhoneMessage)
          .setCancelable(false)
          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              pendingAction = null;
              pendingSelection = null;
              if (dialog != null) {
                dialog.dismiss();
              }
            }
          });
      showDialog(builder);

    } else {
      IntentKind intentKind = null;
      CharSequence items[] = AppUtils.toValueArray(plist);
      // With more than one value, a picker dialog titled for the action is shown and
      // addIntentOptions starts the chosen intent.
      if (items.length > 1) {
        if (view.getId() == smsButtonId) {
          intentKind = IntentKind.CALL_INTENTS_SMS;
          builder.setTitle(R.string.contact_activity_pick_number_text);
        } else if (view.getId() == callButtonId) {
          intentKind = IntentKind.CALL_INTENTS_PHONE;
          builder.setTitle(R.string.contact_activity_pick_number_call);
        } else if (view.getId() == emailButtonId) {
          intentKind = IntentKind.CALL_INTENTS_EMAIL;
          builder.setTitle(R.string.contact_activity_pick_email);
        }
        addIntentOptions(builder, plist, intentKind);
        showDialog(builder);
      } else {
        if (view.getId() == smsButtonId) {
          intentKind = IntentKind.CALL_INTENTS_SMS;
          String
              .format(getResources().getString(R.string.perm_sms_message),
                  DCApplication.getInstance().getCurrentUserName());
        } else if (view.getId() == callButtonId) {
          intentKind = IntentKind.CALL_INTENTS_PHONE;
          String
              .format(getResources().getString(R.string.perm_phone_message),
                  DCApplication.getInstance().getCurrentUserName());
        } else if (view.getId() == emailButtonId) {
          intentKind = IntentKind.CALL_INTENTS_EMAIL;
        }
        // With a single value the matching intent starts at once, with no dialog.
        startIntent(intentKind, items[0].toString());
      }
    }
  }

  private void showMissingContactError() {
    AlertDialogs.showRunnableDialog(getActivity(), getResources().
        getString(R.string.sync_err_contact_not_exist), new Runnable() {

      @Override
      public void run() {
        // Leaves this screen once the user dismisses the missing-contact message.
        activityScreen.goBack();
      }
    }, TAG);
  }

  @SuppressLint("ShowToast")
  private Toast buildFavoriteErrorToast() {
    // Built with the application context and placed at the top center, so it does not depend on
    // the activity.
    Toast toast = Toast.makeText(DCApplication.getInstance(), DCApplication.getInstance().getResources()
        .getString(R.string.contact_activity_favorite_attr_errormessage), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    return toast;
  }

  private void initFavoriteDialog() {
    favoriteDialog = new FavoriteAttrDialog(getActivity(), this);
    loadFavorite();
  }

  /**
   * The contact id goes into the arguments with the title and is read back by readArguments.
   */
  public static ContactListFragment newInstance(String title, Long contactId) {
    ContactListFragment f = new ContactListFragment();
    Bundle args = BaseFragment2.createArgs(title);
    args.putLong("contactId", contactId);
    f.setArguments(args);
    return f;
  }

  @Override
  public void setChecked(boolean[] flags) {
    checkedFlags = flags;
  }

  @Override
  public void setSelected(boolean[] flags) {
    selectedFlags = flags;
  }

  /**
   * Replays the interaction that was in progress when the state was packed, using the restored
   * pendingAction and pendingPosition; it runs from loadData after setupListView.
   */
  private void restorePendingAction() {
    if (selectedFlags == null) {
      // Two false flags are the default, so addAttribute can index 0 and 1 without a null check.
      selectedFlags = new boolean[2];
    }
    if (pendingAction != null) {
      Log.v(TAG, "dialogActualType!=null " + pendingAction.getEventName() + " " + pendingPosition);
    }
    if (pendingAction != null) {
      switch (pendingAction) {
        case ACTION_CLICK:
          onActionClick(selectedView);
          break;
        case ACTION_LONG_CLICK:
          showContactOptions(selectedView);
          break;
        case LIST_CLICK:
          showListOptions(pendingPosition);
          break;
        case LIST_LONG_CLICK:
          this.favoriteDialog.showOptions(pendingPosition, adapter, pendingAction, dialogController);
          break;
        default:
          break;
      }
    }
  }

  /**
   * On success the favorite is read again, the channel favorites of the category named in the
   * result value are cleared (EMAIL, otherwise PHONE), and the flags are marked from the fresh
   * data. On failure the phone flags are cleared, a retry dialog explains whether the network is
   * down, and the flags are marked again.
   */
  private void onFavoriteAttributeResult(StringRequest result) {
    dismissProgress();

    if (result.isSuccess()) {
      // the favorite attribute has changed  - update our local copy.
      favoriteHelper.favorite = ContactRepository.getFavorite2(favoriteHelper.fragmentId,
          favoriteHelper.contactId);

      if (result.getValue().equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
        favoriteHelper.clearChannelFavorites(favoriteHelper.attributeStore.getAttributes(AttributeCategory.EMAIL));
      } else {
        favoriteHelper.clearChannelFavorites(favoriteHelper.attributeStore
            .getAttributes(AttributeCategory.PHONE));
      }

      favoriteHelper.markFavorites();
      favoriteHelper.refresh();

    } else {
      hideProgress();
      Log.v(TAG, "reverting favorite attributes to before change");
      favoriteHelper.clearFavoriteFlags(favoriteHelper.attributeStore
          .getAttributes(AttributeCategory.PHONE));

      if (!AppUtils.isNetworkAvailable()) {
        AlertDialogs.showRetryDialog(getActivity(), getResources().getString(
            R.string.error_check_connection), TAG);
      } else {
        AlertDialogs.showRetryDialog(getActivity(), getResources().getString(
            R.string.contact_activity_favorite_unssucessful), TAG);
      }

      favoriteHelper.markFavorites();
      favoriteHelper.refresh();

    }
    hideProgress();
  }

  /**
   * The result flag tells whether the request was to add (true) or remove (false) the favorite
   * contact.
   */
  private void onFavoriteContactResult(BooleanRequest result) {
    pendingFavoriteChange = false;

    if (result.isSuccess()) {
      AdapterView<?> lv = this.getListView();

      // Once a favorite is added, long-click on attributes is enabled and the favorite is read
      // again; once it is removed, long-click is turned off and the favorites are cleared.
      if (result.isFlag()) {
        lv.setOnItemLongClickListener(onItemLongClickListener);
        // favorite contact has been added - update our local copy.
        favoriteHelper.favorite = ContactRepository.getFavorite2(favoriteHelper.fragmentId,
            favoriteHelper.contactId);
        favoriteHelper.markFavorites();
        favoriteHelper.refresh();

      } else {
        lv.setOnItemLongClickListener(null);
        favoriteHelper.clearFavorites();
      }
      this.favoriteHelper.refresh();

    } else {
      // On failure the shared favorite id is put back to its value before the request: -1 after a
      // failed add, or the stored favorite's id after a failed remove.
      if (result.isFlag()) { // task was for adding, so remove flag
        FavoriteHelper.currentFavoriteId = -1L;
      } else { // task was to remove favorite, so restore it, as we had flagged it to be removed
        if (favoriteHelper.favorite != null) {
          FavoriteHelper.currentFavoriteId = favoriteHelper.favorite.getFavoriteId();
        }
      }

      Toast errorToast = buildFavoriteErrorToast();
      errorToast.show();

      if (!AppUtils.isNetworkAvailable()) {
        AlertDialogs.showRetryDialog(getActivity(), getResources().getString(
            R.string.error_check_connection), TAG);
      } else {
        AlertDialogs.showRetryDialog(getActivity(), getResources().getString(
            R.string.contact_activity_favorite_unssucessful), TAG);
      }

      favoriteHelper.filter.setFavoriteId(FavoriteHelper.currentFavoriteId);
      // The toggle is flipped back to match the reverted state; ignoreToggle makes sure the
      // callback from this flip sends no new request.
      ignoreToggle = true;
      if (this.favoriteToggle != null) {
        this.favoriteToggle.toggle();
      }
    }
    // The filter holds the final favorite id in every case, so the shared static id is
    // synchronised from it before the toggle is enabled again.
    FavoriteHelper.currentFavoriteId = favoriteHelper.filter.getFavoriteId();
    listening = true;
    if (this.favoriteToggle != null) {
      this.favoriteToggle.setClickable(true);
    }

    hideProgress();
  }

  /**
   * Reads two theme attributes, index 0 the action color and index 1 the star color, and tints the
   * buttons' text and their top compound drawables (index 1) and the toggle's right drawable
   * (index 2) with SRC_ATOP.
   */
  private void tintActionButtons(Button callButton, Button smsButton, Button emailButton) {
    int[] attrs = new int[]{R.attr.action_button_color, R.attr.contact_star_color};
    TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(attrs);
    int actionColorResource = typedArray.getResourceId(0, -1);
    int starColorResource = typedArray.getResourceId(1, -1);
    // The TypedArray must be recycled once both resource ids are read.
    typedArray.recycle();

    int actionColor = ContextCompat.getColor(getActivity(), actionColorResource);
    int starColor = ContextCompat.getColor(getActivity(), starColorResource);

    Drawable callDrawable = callButton.getCompoundDrawables()[1];
    Drawable smsDrawable = smsButton.getCompoundDrawables()[1];
    Drawable emailDrawable = emailButton.getCompoundDrawables()[1];
    Drawable drawable = favoriteToggle.getCompoundDrawables()[2];

    callButton.setTextColor(actionColor);
    smsButton.setTextColor(actionColor);
    emailButton.setTextColor(actionColor);

    ColorFilter colorFilterAction = BlendModeColorFilterCompat
        .createBlendModeColorFilterCompat(actionColor, BlendModeCompat.SRC_ATOP);
    callDrawable.setColorFilter(colorFilterAction);
    smsDrawable.setColorFilter(colorFilterAction);
    emailDrawable.setColorFilter(colorFilterAction);

    ColorFilter colorFilterStar = BlendModeColorFilterCompat
        .createBlendModeColorFilterCompat(starColor, BlendModeCompat.SRC_ATOP);
    drawable.setColorFilter(colorFilterStar);
  }

  @Override
  protected void resetSelection() {
    // Clears all pending selection state and puts back the two-flag default.
    pendingPosition = 0;
    selectedView = null;
    checkedFlags = null;
    selectedFlags = new boolean[2];
  }

  public Long getContactId() {
    return contactId;
  }

  public String getFacebookId() {
    // Returns null until loadAttributeData has built the index.
    if (attributeIndex == null) {
      return null;
    }
    List<ComplexAttribute> selectedSocialAttributes = attributeIndex
        .getAttributes(AttributeCategory.SOCIAL);
    String id = null;
    if (selectedSocialAttributes != null && selectedSocialAttributes.size() > 0) {
      // The loop does not stop at the first match, so the last Facebook attribute wins.
      for (ComplexAttribute attr : selectedSocialAttributes) {
        if (attr.getAttributeTypeName().equalsIgnoreCase(SocialNetwork.FACEBOOK.getName())) {
          id = attr.getValue();
        }
      }
      if (id != null) {
        // Attribute.splitPrefix is used as a regular expression, and every match is removed from
        // the value.
        id = id.replaceAll(Attribute.splitPrefix, "");
      }
    }
    return id;
  }

  @Override
  protected void loadNonConfigurationData(ContactListState state) {
    super.loadNonConfigurationData(state);
    // A null state means a fresh start; the fields keep their defaults.
    if (state != null) {
      contact = state.contact;
      attributeList = state.attributes;
      pendingAction = state.action;
      pendingPosition = state.index;
      checkedFlags = state.checkedStates;
      pendingSelection = state.pendingSelection;
      dialogController = state.dialogController;
      restoredChecked = state.restoredChecked;
      pendingFavoriteChange = state.pendingFavoriteChange;
      // Only the view id is restored, because the old view belongs to the destroyed hierarchy;
      // loadData looks the view up again by this id.
      if (state.selectedViewId > 0) {
        restoredViewId = state.selectedViewId;
      } else {
        selectedView = null;
      }
      pendingFilter = state.filter;
    }
  }

  @Override
  public void onStateReady(ContactListState state) {
    super.onStateReady(state);
    ImageView image = (ImageView) getView().findViewById(R.id.contact_bg);
    // Draws a generated background bitmap into the header image.
    image.setImageBitmap(DensityUtil.createBackground(300, 80));

    if (contactValid) {
      Log.v(TAG, "mOnActivityCreated");
    } else {
      showMissingContactError();
    }
  }

  public void onActionClick(View view) {
    // favoriteHelper is built in loadData or refreshFavorites; until then clicks are ignored.
    if (favoriteHelper == null) {
      return;
    }

    pendingAction = AnalyticsAction.ACTION_CLICK;
    selectedView = view;

    int id = view.getId();
    // -1 means no default attribute has been chosen for this action.
    long itemId = -1L;
    if (id == emailButtonId) {
      itemId = favoriteHelper.defaultEmailAttrId;
    } else if (id == callButtonId) {
      itemId = favoriteHelper.defaultPhoneAttrId;
    } else if (id == smsButtonId) {
      itemId = favoriteHelper.defaultSmsAttrId;
    }
    // When a default exists, the attribute with that id is found in its category and its intent is
    // started. For example, the call button with defaultPhoneAttrId 42 starts a phone intent with
    // the value of phone attribute 42; if no attribute has that id, nothing starts. Without a
    // default, the options dialog opens.
    if (itemId > -1L) {
      AttributeCategory type = null;
      IntentKind intentKind = null;
      if (id == callButtonId) {
        type = AttributeCategory.PHONE;
        intentKind = IntentKind.CALL_INTENTS_PHONE;
      } else if (id == smsButtonId) {
        type = AttributeCategory.PHONE;
        intentKind = IntentKind.CALL_INTENTS_SMS;
      } else if (id == emailButtonId) {
        type = AttributeCategory.EMAIL;
        intentKind = IntentKind.CALL_INTENTS_EMAIL;
      }
      if (type != null) {
        List<ComplexAttribute> items = attributeIndex.getAttributes(type);
        for (ComplexAttribute item : items) {
          if (item.getAttributeId() == itemId) {
            startIntent(intentKind, item.getValue());
          }
        }
      }
    } else {
      showContactOptions(view);
    }
  }

  @Override
  public boolean[] getSelected() {
    return this.selectedFlags;
  }

  @Override
  public long getDefaultSmsAttributeId() {
    return favoriteHelper.defaultSmsAttrId;
  }

  @Override
  protected ContactListState packNonConfigurationData() {
    ContactListState s = super.packNonConfigurationData();

    if (contactValid) { // only save if valid - otherwise show error etc
      // The list state is saved before the state object is filled in.
      saveListState();
      s.attributes = attributeList;
      s.contact = contact;
      if (selectedView != null) {
        s.selectedViewId = selectedView.getId();
      }
      s.action = pendingAction;
      s.pendingFavoriteChange = pendingFavoriteChange;
      s.restoredChecked = restoredChecked;
      s.index = pendingPosition;
      s.checkedStates = checkedFlags;
      s.filter = pendingFilter;
      s.pendingSelection = pendingSelection;
      s.dialogController = dialogController;
    }
    return s;
  }

  @Override
  protected void setupListHeader() {

    // A long click on any action button always opens the options dialog, even when a default
    // attribute is set.
    OnLongClickListener listener = new OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        pendingAction = AnalyticsAction.ACTION_LONG_CLICK;
        selectedView = v;
        showContactOptions(selectedView);
        return true;
      }
    };

    ListView lv = this.getListView();
    LayoutInflater lf = getActivity().getLayoutInflater();
    // The adapter is removed before the header is added, so the header is attached while the list
    // has no adapter.
    lv.setAdapter(null);

    ViewGroup header;
    Button btnEmail;
    Button btnSms;
    Button btnPhone;
    // In portrait the action buttons belong to the fragment layout; otherwise they are inside the
    // inflated header.
    if (isPortraitLayout(requireActivity())) {
      header = (ViewGroup) lf.inflate(R.layout.profile_listview_header_portrait, lv, false);
      btnEmail = ((Button) getView().findViewById(R.id.action_email));
      btnSms = ((Button) getView().findViewById(R.id.action_sms));
      btnPhone = ((Button) getView().findViewById(R.id.action_call));
    } else {
      header = (ViewGroup) lf.inflate(R.layout.contact_profile_listview_header, lv, false);
      btnEmail = ((Button) header.findViewById(R.id.action_email));
      btnSms = ((Button) header.findViewById(R.id.action_sms));
      btnPhone = ((Button) header.findViewById(R.id.action_call));
    }
    // The header cannot be selected, and it takes list position 0, which is why the click
    // listeners subtract one.
    lv.addHeaderView(header, null, false);
    initFavoriteDialog();

    // The buttons are wired only when all three exist; otherwise their ids stay 0.
    if (btnEmail != null && btnPhone != null && btnSms != null) {
      emailButtonId = btnEmail.getId();
      btnEmail.setOnLongClickListener(listener);
      btnEmail.setOnClickListener(this);

      smsButtonId = btnSms.getId();
      btnSms.setOnLongClickListener(listener);
      btnSms.setOnClickListener(this);

      callButtonId = btnPhone.getId();
      btnPhone.setOnLongClickListener(listener);
      btnPhone.setOnClickListener(this);
    }

    favoriteToggle = ((ToggleButton) getView().findViewById(R.id.add_to_faves));
    if (favoriteToggle != null) {
      favoriteToggle.setOnCheckedChangeListener(this);
      // Tinting is only done when the favorite toggle exists, because the star drawable comes from
      // it.
      tintActionButtons(btnPhone, btnSms, btnEmail);
    }
  }

  protected void setupListView() {
    AdapterView<?> lv = getListView();
    final Button fb = (Button) getView().findViewById(R.id.contact_facebook_btn);
    final Button twitter = (Button) getView().findViewById(R.id.contact_twitter_btn);

    List<ComplexAttribute> facebookAttrs = attributeIndex
        .getSocialAttributes(SocialNetwork.FACEBOOK);
    List<ComplexAttribute> twitterAttrs = attributeIndex
        .getSocialAttributes(SocialNetwork.TWITTER);

    // The Facebook button opens the first Facebook attribute's value, and only when getFacebookId
    // also finds an id; otherwise the button is hidden but keeps its space.
    if (getFacebookId() != null && facebookAttrs != null && facebookAttrs.size() > 0) {
      final ComplexAttribute attribute = facebookAttrs.get(0);
      fb.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          SocialIntents.openFacebookProfile(attribute.getValue(), getActivity());
        }
      });
    } else {
      fb.setVisibility(View.INVISIBLE);
    }

    // The Twitter button likewise opens the first Twitter attribute or is made invisible.
    if (twitterAttrs != null && twitterAttrs.size() > 0) {
      final ComplexAttribute twitterAttribute = twitterAttrs.get(0);
      twitter.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          SocialIntents.openTwitterProfile(twitterAttribute.getValue(), getActivity());
        }
      });
    } else {
      twitter.setVisibility(View.INVISIBLE);
    }

    lv.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        int positionInAdapter = position - 1;
        Class<?> c = adapter.getItem(positionInAdapter).getClass();
        // The exact class is compared, so subclasses of Group do not take this branch.
        if (Group.class == c) {
          Group group = (Group) adapter.getItem(positionInAdapter);
          // A group with no top-level group id opens its group home; any other group opens a list
          // of its members with groups shown.
          if (group.getTopLevelGroupId() == null) {
            BaseFragment2 baseManager = GroupHomeFragment.newInstance(group.getGroupId(),
                group.getName());
            activityScreen.openFragment(baseManager, baseManager.getSubtitle());
          } else {
            BaseCheetahHostActivity host = (BaseCheetahHostActivity) getActivity();
            Bundle arguments = host.createBundle();
            arguments.putString("title", group.getName());
            arguments.putLong("groupId", group.getGroupId());
            arguments.putString("group_name", group.getName());
            arguments.putBoolean("show_groups", true);
            BaseCheetahDialogFragment baseManager = BaseListFragment.newInstance(
                arguments);
            activityScreen.openFragment(baseManager, baseManager.getSubtitle());
          }
        } else if (adapter.getItem(positionInAdapter) instanceof ComplexAttribute) {
          ComplexAttribute attribute = (ComplexAttribute) adapter.getItem(positionInAdapter);
          if (attribute.getCategory().equalsIgnoreCase(AttributeCategory.PHONE.getName())
              || attribute.getCategory().equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
            pendingPosition = positionInAdapter;
            showListOptions(positionInAdapter);
          } else if (attribute.getCategory().equalsIgnoreCase(AttributeCategory.SOCIAL.getName())) {
            pendingPosition = positionInAdapter;
            showListOptions(pendingPosition);
            pendingAction = null;
          }
        }
      }
    });

    // The favorite id is shared statically, so long-click is only enabled when a favorite id is
    // already known.
    if (FavoriteHelper.currentFavoriteId > -1) {
      lv.setOnItemLongClickListener(onItemLongClickListener);
    }
  }

  @Override
  protected ContactListState createStateWrapper() {
    return new ContactListState();
  }

  @Override
  public FragmentType getFragmentType() {
    return FragmentType.Contact;
  }

  @Override
  public long getDefaultPhoneAttributeId() {
    return favoriteHelper.defaultPhoneAttrId;
  }

  @Override
  public long getDefaultEmailAttributeId() {
    return favoriteHelper.defaultEmailAttrId;
  }

  @Override
  protected int getLayoutId() {
    // The layout is chosen by orientation; setupListHeader makes the same check to find the action
    // buttons.
    if (isPortraitLayout(requireActivity())) {
      return R.layout.fragment_contact_profile;
    } else {
      return R.layout.fragment_contact_profile_no_head;
    }
  }

  @Override
  public String getName() {
    // The contact id is part of the name, so fragments for different contacts get different names.
    return "ContactFragment" + contactId;
  }

  @Override
  public String getSubtitle() {
    return DCApplication.getInstance().getResources().getString(
        R.string.contact_profile_title);
  }

  @Override
  protected int getTitleResId() {
    return R.string.contact_activity_favorite_contact_add_remove;
  }

  @Override
  public boolean[] getChecked() {
    return this.checkedFlags;
  }

  @Override
  public void setItemChecked(int item, boolean value) {
    // Callers pass index 0 for the call default and 1 for the SMS default, as addAttribute reads
    // them.
    selectedFlags[item] = value;
  }

  @Override
  public void buildDialog(AlertDialog.Builder builder) {
    builder.create().show();
  }

  @Override
  public void refreshFavorites() {
    // Reads the favorite straight from the database, then creates the helper if needed and resets
    // it with the current index.
    favorite = AppDatabase.shared().favoriteDao().getFavorite(channelId, contactId);
    if (favoriteToggle == null) {
      favoriteToggle = ((ToggleButton) getView().findViewById(R.id.add_to_faves));
    }
    if (favoriteHelper == null) {
      favoriteHelper = new FavoriteHelper(this, favorite, favoriteToggle.isChecked(),
          channelId, fragmentTag, attributeIndex);
    }
    favoriteHelper.reset(this, favorite, attributeIndex, fragmentTag, channelId);

    favoriteHelper.markFavorites();

    // The shared favorite id is only set when a favorite exists; the toggle is checked or
    // unchecked to match.
    if (favorite != null) {
      FavoriteHelper.currentFavoriteId = favorite.getFavoriteId();
      favoriteToggle.setChecked(true);
    } else {
      favoriteToggle.setChecked(false);
    }

    // The adapter field is re-read from the list so the redraw reaches the adapter that is
    // currently set.
    adapter = (ContactAdapter) getListAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Toggle favorite contact - can't allow clicking and trying to add a favorite while a sync is
   * running.
   */
  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // Acts only while listening and while no dialog is showing; the toggle stays unclickable until
    // the request finishes.
    if (listening && (dialog == null || !dialog.isShowing())) {
      if (ignoreToggle) {
        ignoreToggle = false;
        return;
      }
      listening = false;
      favoriteToggle.setClickable(false);

      // restoredChecked and pendingFavoriteChange let loadData restore the user's choice if the
      // fragment is recreated before the result arrives.
      if (!SyncHelper.isSyncRunning(getActivity())) {
        initDialog();
        restoredChecked = isChecked;
        pendingFavoriteChange = true;
        activityScreen.executeTask(favoriteHelper.setFavoriteContact(favoriteToggle.isChecked()));
      } else {
        // While a sync runs, the change is reverted and a message is shown; the toggle stays
        // disabled until onSyncCompletedUIThread turns listening and clicking back on.
        favoriteToggle.toggle();
        dialogController.createMessageDialog(getActivity(), R.string.sync_err_contact_fav);
        dialogController.show();
      }
      return;
    }

    // Outside the listening state, a flip made in code still clears the pending ignore flag.
    if (ignoreToggle) {
      ignoreToggle = false;
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    if (activityScreen == null) {
      return;
    }
    // Clicks are ignored unless the host screen is resumed.
    if (!activityScreen.isResumed()) {
      return;
    }
    onActionClick(view);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (contactValid) {
      Log.v(TAG, "onDestroy");
    }
  }

  @Override
  public void onDestroyView() {
    // References tied to the destroyed view are dropped before the superclass runs;
    // setListAdapter(null) also clears the typed adapter field.
    contactDao = null;
    dialog = null;
    favoriteToggle = null;
    attributeIndex = null;
    setListAdapter(null);
    adapter = null;
    selectedView = null;
    pendingSelection = null;
    dialogController = null;
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    bindProfile();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Turning listening back on lets user toggles send requests again.
    listening = true;
    // Only a dialog tagged "CustomDialog" is recreated for the new activity.
    if (dialogController != null && dialogController.getDialogTag() != null
        && dialogController.getDialogTag().equals("CustomDialog")) {
      dialogController.restore(dialogController.recreateMessageDialog(getActivity()));
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    listening = false;
    if (dialogController != null) {
      // The dialog is hidden while stopped, and the toggle reference is dropped and looked up
      // again later.
      dialogController.hide();
    }
    favoriteToggle = null;
  }

  /**
   * Handles the results of favorite contact and favorite attribute requests.
   */
  @Override
  public void onTaskCompleted(TaskResult result) {
    // Each request type maps to its result subclass, and the casts rely on that pairing.
    switch (result.getRequestType()) {
      case FavoriteContact:
        onFavoriteContactResult((BooleanRequest) result);
        break;
      case FavoriteAttribute:
        onFavoriteAttributeResult((StringRequest) result);
        break;
      default:
        break;
    }
  }

  @Override
  protected void readArguments(Bundle args) {
    super.readArguments(args);
    // Bundle.getLong returns 0 when the key is missing.
    contactId = args.getLong("contactId");
  }

  @Override
  public void setListAdapter(ListAdapter adapter) {
    super.setListAdapter(adapter);
    // The adapter must be a ContactAdapter or null, because the field is typed that way.
    this.adapter = (ContactAdapter) adapter;
  }

  @Override
  protected void loadData() throws DCDirectoryException {
    // The dialog controller may have come from the saved state; a new one is made only when none
    // exists.
    if (dialogController == null) {
      dialogController = new DialogController();
    }
    if (restoredViewId > 0) {
      selectedView = getView().findViewById(restoredViewId);
    }
    if (contactDao == null) {
      contactDao = new ContactDao();
    }
    // Order matters here: the profile and attributes load first because the helper, the list
    // listeners and restorePendingAction all need attributeIndex.
    if (contactDao.contactExists(contactId)) {
      bindProfile();
      loadAttributeData();
      if (favoriteHelper == null) {
        favoriteHelper = new FavoriteHelper(this, favorite,
            this.favoriteToggle.isChecked(), channelId, fragmentTag,
            attributeIndex);
      } else {
        favoriteHelper.reset(this, favorite, attributeIndex, fragmentTag,
            channelId);
      }

      if (favorite != null) {
        FavoriteHelper.currentFavoriteId = favorite.getFavoriteId();
        favoriteHelper.filter.setFavoriteId(FavoriteHelper.currentFavoriteId);
        if (favoriteToggle != null) {
          // With a request still pending, the toggle shows the value the user chose instead of the
          // stored favorite.
          if (pendingFavoriteChange) {
            favoriteToggle.setChecked(restoredChecked);
          } else {
            favoriteToggle.setChecked(true);
          }
        }
      } else if (favoriteToggle != null) {
        if (pendingFavoriteChange) {
          favoriteToggle.setChecked(restoredChecked);
        } else {
          favoriteToggle.setChecked(false);
        }
      }
      setupListView();
      restorePendingAction();
      favoriteHelper.markFavorites();
      favoriteHelper.refresh();
    } else {
      // onStateReady sees this flag and shows the missing-contact error.
      contactValid = false;
    }
  }

  /**
   * Callback from the favorite options dialog: updates the default e-mail, phone and SMS
   * attributes and requests the change when needed.
   */
  @Override
  public void addAttribute(ComplexAttribute attribute, String type, int context) {
    // selectionState is the attribute's favorite flag before this choice, so for e-mail a true
    // value means the user is removing the current default.
    boolean selectionState = attribute.isFavorite;
    checkedFlags = null;
    pendingAction = null;
    boolean changeRequired = true;
    if (type.equals(AttributeCategory.EMAIL.getName())) {
      if (selectionState) {
        // A request is only needed if a default e-mail existed.
        changeRequired = favoriteHelper.defaultEmailAttrId > -1;
        favoriteHelper.defaultEmailAttrId = -1L;
        attribute.isFavorite = false;

      } else {
        changeRequired = true;
        // remove previous favorite flag
        if (favoriteHelper.defaultEmailAttrId == -1) {
          favoriteHelper.defaultEmailAttrId = attribute.getAttributeId();
        } else {
          favoriteHelper.clearFavoriteFlags(attributeIndex
              .getAttributes(AttributeCategory.EMAIL));
          changeRequired = (attribute.getAttributeId() != favoriteHelper.defaultEmailAttrId);
          favoriteHelper.defaultEmailAttrId = attribute.getAttributeId();
        }
        attribute.isFavorite = true;
      }
    } else if (type.equals(AttributeCategory.PHONE.getName())) {
      // Both call and SMS selected: the phone flags are cleared and this attribute becomes both
      // defaults; a request is sent if either default was different.
      if (selectedFlags[0] && selectedFlags[1]) {
        // if phone and sms go hand in hand,both update:
        favoriteHelper.clearFavoriteFlags(attributeIndex.getAttributes(AttributeCategory.PHONE));
        changeRequired = ((attribute.getAttributeId() != favoriteHelper.defaultPhoneAttrId) || (attribute
            .getAttributeId() != favoriteHelper.defaultSmsAttrId));
        favoriteHelper.defaultPhoneAttrId = attribute.getAttributeId();
        favoriteHelper.defaultSmsAttrId = attribute.getAttributeId();
        attribute.isFavorite = true;
      } else if (!selectedFlags[0] && !selectedFlags[1]) { // neither selected: remove the favorite
        // Neither selected: only the defaults that point at this attribute are cleared, and a
        // request is sent if any phone or SMS default existed.
        changeRequired = (favoriteHelper.defaultPhoneAttrId > -1
            || favoriteHelper.defaultSmsAttrId > -1);
        if (attribute.getAttributeId() == favoriteHelper.defaultPhoneAttrId) {
          favoriteHelper.defaultPhoneAttrId = -1L;
        }
        if (attribute.getAttributeId() == favoriteHelper.defaultSmsAttrId) {
          favoriteHelper.defaultSmsAttrId = -1L;
        }
        if (favoriteHelper.defaultSmsAttrId == -1 && favoriteHelper.defaultPhoneAttrId == -1) {
          favoriteHelper.clearFavoriteFlags(attributeIndex.getAttributes(AttributeCategory.PHONE));
        }
        attribute.isFavorite = false;
      } else {
        boolean clearFlags = false;

        // Only one selected. For example, with call chosen for attribute 9, an SMS default of 9
        // and a call default of 3: the flags are cleared, the SMS default becomes -1, clearFlags
        // and changeRequired are true, and the call default becomes 9.
        if (selectedFlags[0]) {
          if (attribute.getAttributeId() == favoriteHelper.defaultSmsAttrId) {
            favoriteHelper.clearFavoriteFlags(attributeIndex
                .getAttributes(AttributeCategory.PHONE));
            clearFlags = favoriteHelper.defaultSmsAttrId > -1;
            favoriteHelper.defaultSmsAttrId = -1L;
          }
          changeRequired = (attribute.getAttributeId() != favoriteHelper.defaultPhoneAttrId) || clearFlags;
          favoriteHelper.defaultPhoneAttrId = attribute.getAttributeId();
        } else {
          if (attribute.getAttributeId() == favoriteHelper.defaultPhoneAttrId) {
            favoriteHelper.clearFavoriteFlags(attributeIndex
                .getAttributes(AttributeCategory.PHONE));
            clearFlags = favoriteHelper.defaultPhoneAttrId > -1;
            favoriteHelper.defaultPhoneAttrId = -1L;
          }
          changeRequired = (attribute.getAttributeId() != favoriteHelper.defaultSmsAttrId) || clearFlags;
          favoriteHelper.defaultSmsAttrId = attribute.getAttributeId();
        }
        attribute.isFavorite = true;
      }
    }

    // The favorite-attribute request is sent only when a default actually changed; its result goes
    // to onFavoriteAttributeResult.
    if (changeRequired) {
      activityScreen.executeTask(favoriteHelper.setFavoriteAttribute(type));
    }
    // Fresh flags are ready for the next options dialog.
    selectedFlags = new boolean[2];
  }
}
