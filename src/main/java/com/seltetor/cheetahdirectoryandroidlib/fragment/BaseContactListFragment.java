package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

import java.util.List;

import app.core.AnalyticsAction;
import app.core.AppUtils;
import app.fragment.BaseCheetahListFragment;
import app.helpers.AttributeIndex.AttributeCategory;
import app.helpers.AttributeIndex.SocialNetwork;
import app.helpers.DialogController;
import app.helpers.SocialIntents;
import app.task.BaseTask;
import state.FragmentState2;

/**
 * Base for list screens about one contact: keeps the pending dialog (position, action, selection,
 * filter) across configuration changes, and opens the phone, SMS and e-mail intents for a value.
 * adapter and dialog come from BaseFragment2.
 */
public abstract class BaseContactListFragment<FT extends FragmentState2> extends BaseCheetahListFragment<FT> {

  /** Which intent startIntent opens for a value. */
  public enum IntentKind {
    CALL_INTENTS_SMS, CALL_INTENTS_PHONE, CALL_INTENTS_EMAIL
  }

  /**
   * The host calls of this screen, made on the fragment's controller.
   */
  protected class ActivityScreen {

    public void goBack() {
      controller.goBack();
    }

    public void openFragment(Fragment fragment, String tag) {
      controller.replaceFragment(fragment, tag);
    }

    public void executeTask(BaseTask task) {
      controller.addListener(task);
    }

    public boolean isResumed() {
      return controller.isResumed();
    }
  }

  /** Adapter position of the row whose options dialog is pending. */
  protected int pendingPosition;
  /** The action whose dialog is replayed after a configuration change; null when none. */
  protected AnalyticsAction pendingAction;
  /** The value last picked in an options dialog. */
  protected String pendingSelection;
  protected String pendingFilter;
  protected DialogController dialogController;
  /** Contact id of the signed-in user, who owns the favorites. */
  protected Long channelId;
  /** API token of the signed-in user. */
  protected String fragmentTag;
  protected ActivityScreen activityScreen;

  /**
   * The header is set up before the data loads (loadData needs its views), and onStateReady runs
   * once the data is loaded.
   */
  @Override
  protected void restoreState(FT s) {
    activityScreen = new ActivityScreen();
    channelId = controller.getMyContactId();
    fragmentTag = controller.getToken();
    setupListHeader();
    super.restoreState(s);
    onStateReady(s);
  }

  public void onStateReady(FT state) {
    // do nothing by default
  }

  protected abstract void setupListHeader();

  /** Message of the progress dialog shown while a request runs. */
  protected abstract int getTitleResId();

  protected abstract void resetSelection();

  @Override
  public void initDialog() {
    initDialog(getTitleResId());
  }

  @Override
  protected void resetState() {
    super.resetState();
    resetSelection();
  }

  /** The id of the contact shown, as passed in the arguments under "contactId". */
  public Long getFragmentId() {
    return getArguments().getLong("contactId");
  }

  protected void showDialog(AlertDialog.Builder builder) {
    dialog = builder.create();
    dialog.show();
  }

  /**
   * Lists the values of the attributes; picking one starts the intent of the given kind for it.
   */
  protected void addIntentOptions(AlertDialog.Builder builder, List<ComplexAttribute> attributes,
      final IntentKind intentKind) {
    final CharSequence[] items = AppUtils.toValueArray(attributes);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface d, int which) {
        pendingAction = null;
        pendingSelection = items[which].toString();
        startIntent(intentKind, pendingSelection);
      }
    });
  }

  /**
   * Opens the dialer, the SMS composer or the e-mail composer for the value.
   */
  protected void startIntent(IntentKind intentKind, String value) {
    Intent intent;
    switch (intentKind) {
      case CALL_INTENTS_PHONE:
        intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
        break;
      case CALL_INTENTS_SMS:
        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + value));
        break;
      default:
        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
        break;
    }
    startActivity(intent);
  }

  /**
   * Options of the attribute row at the adapter position: call or text a phone number, write to
   * an e-mail address, open a social profile.
   */
  protected void showListOptions(int position) {
    pendingAction = AnalyticsAction.LIST_CLICK;
    final ComplexAttribute attribute = (ComplexAttribute) adapter.getItem(position);
    final String value = attribute.getValue();
    String category = attribute.getCategory();
    if (category == null) {
      return;
    }
    if (category.equalsIgnoreCase(AttributeCategory.PHONE.getName())) {
      CharSequence[] items = new CharSequence[]{getString(R.string.contact_profile_call),
          getString(R.string.contact_profile_sms)};
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(value).setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface d, int which) {
          pendingAction = null;
          startIntent(which == 0 ? IntentKind.CALL_INTENTS_PHONE : IntentKind.CALL_INTENTS_SMS, value);
        }
      });
      showDialog(builder);
    } else if (category.equalsIgnoreCase(AttributeCategory.EMAIL.getName())) {
      pendingAction = null;
      startIntent(IntentKind.CALL_INTENTS_EMAIL, value);
    } else if (category.equalsIgnoreCase(AttributeCategory.SOCIAL.getName())) {
      SocialNetwork network = SocialNetwork.fromValue(attribute.getAttributeTypeName());
      if (network == SocialNetwork.FACEBOOK) {
        SocialIntents.openFacebookProfile(value, getActivity());
      } else if (network == SocialNetwork.TWITTER) {
        SocialIntents.openTwitterProfile(value, getActivity());
      } else if (network == SocialNetwork.LINKEDIN) {
        SocialIntents.openLinkedInProfile(value, getActivity());
      } else if (network == SocialNetwork.SKYPE) {
        SocialIntents.openSkypeProfile(value, getActivity());
      } else if (network == SocialNetwork.YAHOO) {
        SocialIntents.openYahooProfile(value, getActivity());
      }
    }
  }

  protected void dismissProgress() {
    dismissPDialog();
  }

  protected void hideProgress() {
    dismissPDialog();
  }

  protected boolean isPortraitLayout(Activity activity) {
    return activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  protected void saveListState() {
    saveScrollPosition();
  }
}
