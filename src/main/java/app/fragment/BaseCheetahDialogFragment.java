/*
 * Base for screens hosted by an activity that acts as an ItemScreen controller. It inflates the
 * layout, reads a title argument into the subtitle and shows a blocking progress dialog. In
 * onActivityCreated it takes the activity as controller and fetches this screen's FragmentState2
 * by class name. It then restores that state, lets subclasses build views, sets the action bar
 * subtitle and reopens the progress dialog if it was showing. Whether the dialog is showing, and
 * its message, are written into the state object by packNonConfigurationData and read back by
 * loadNonConfigurationData. Methods that use controller need it set, which holds only between
 * onActivityCreated and onDestroyView; most ActivityCallbacks methods are empty defaults for
 * subclasses to override.
 */
package app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.filestack.android.Selection;

import java.util.List;

import interfaces.ActivityCallbacks;
import app.callbacks.ItemScreen;
import dialog.TermsDialog;
import util.DensityUtil;
import app.model.ItemType2;
import app.permission.core.PreferencesManager;

import app.ui.DialogType;
import state.FragmentState2;
import state.FragmentType;

public abstract class BaseCheetahDialogFragment<FT extends FragmentState2> extends ScreenLoggingFragment
        implements ActivityCallbacks {


    /**
     * Host activity, cast in onActivityCreated and cleared in onDestroyView; it is null outside
     * that window, so some callbacks check it before use.
     */
    @Nullable
    protected ItemScreen controller;

    /**
     * Rebuilt by each initDialog call; dismissed and set to null in onDestroyView.
     */
    protected AlertDialog progressDialog;

    protected String subtitle;

    /**
     * Together with onCreate and onStart this makes loadOnStart skip the start right after
     * onCreate: onCreate sets it false, that onStart flips it back to true, and each later onStart
     * calls loadOnStart.
     */
    protected boolean firstStart = true;

    /**
     * Set by onReplace and cleared in onActivityCreated; while it is true, saveState stores
     * nothing.
     */
    protected boolean replaced = false;

    /**
     * When true, initDialog, showPDialog and dismissPDialog do nothing, so a dialog that is
     * already up stays up.
     */
    private boolean dialogDisabled = false;

    /**
     * Whether the progress dialog should be up; it is saved into the state so onActivityCreated
     * can reopen the dialog after the screen is rebuilt.
     */
    private boolean dialogShowing;

    /**
     * String resource of the last dialog message; initDialog(int) overwrites it, and it is saved
     * and restored with the state so a reopened dialog keeps its text.
     */
    private int defaultMessage = R.string.please_wait;
    protected PreferencesManager eventBus;

    /**
     * Bundle for setArgs or setArguments; readArguments copies the title key into subtitle during
     * onCreate.
     */
    public static Bundle createArgs(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        return args;
    }

    /**
     * dialogShowing is cleared only when a dialog was actually visible, so a hidden dialog leaves
     * the flag as it was.
     */
    public void dismissPDialog() {
        if (!dialogDisabled) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                dialogShowing = false;
            }
        }
    }

    protected void loadData() {

    }

    /**
     * Height in dp, turned into pixels in setActionBarSubTitle: 205 on tablets, 160 otherwise.
     */
    protected int getToolbarHeight() {
        return DCApplication.getInstance().isTablet() ? 205 : 160;
    }

    @Override
    public Bundle getFragmentArgs() {
        // When no arguments are set, the fragment type goes into a new bundle that is not attached
        // to the fragment; otherwise it is written into the fragment's own arguments.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("fragment_type", getFragmentType());
        return args;
    }


    public ItemScreen getFragmentController() {
        return controller;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Fragment getNewSearchedInstance(Bundle args, Bundle currentStateBundle) {
        return null;
    }

    @Override
    public Fragment getSelfFragment() {
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    protected int getDialogMessage() {
        return defaultMessage;
    }

    /**
     * Goes through getDialogMessage so a subclass can supply its own text; by default this is the
     * last message shown or restored.
     */
    public void initDialog() {
        int dialogMsg = getDialogMessage();
        initDialog(dialogMsg);
    }


    public boolean isDialogDisabled() {
        return dialogDisabled;
    }

    /** Sets up the views once the state is restored; s is null on a first start. */
    protected void onInitView(@Nullable FT s) {
    }

    protected void onNoState() {

    }


    /**
     * A present state is applied through loadNonConfigurationData; a null one, when the controller
     * has nothing stored under this name, goes to onNoState.
     */
    protected void restoreState(@Nullable FT s) {
        if (s != null) {
            loadNonConfigurationData(s);
        } else {
            onNoState();
        }
    }

    /**
     * Looks the state up under getName, the simple class name, so two screens of the same class
     * share one entry; needs controller to be set.
     */
    protected FragmentState2 loadState() {
        return controller.findState(getName());
    }


    protected void loadNonConfigurationData(@Nullable FT s) {
        if (s != null) {
            this.dialogShowing = s.showingDialog;
            this.defaultMessage = s.dialogMessage;
        }
    }

    protected void loadOnStart() {
        // do nothing by default
    }

    /**
     * Stores state only when the activity is not being recreated for a configuration change and
     * the screen has not been replaced; needs both the activity and controller to be present.
     */
    protected void saveState() {
        if (!getActivity().isChangingConfigurations() && !replaced) {
            controller.putState(getName(), packNonConfigurationData());
        }
    }


    protected abstract FT createStateWrapper();

    protected abstract int getLayoutId();

    protected void readArguments(@Nullable Bundle args) {
        if (args != null) {
            subtitle = args.getString("title");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host activity must implement ItemScreen; otherwise the cast fails and is
            // rethrown with the activity's description in the message.
            controller = (ItemScreen) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " ICheetahFragmentController<FT>");
        }

        // Order matters: controller must be set before loadState, and the restored state fills
        // dialogShowing and defaultMessage before onInitView runs and before the dialog check
        // below.
        replaced = false;
        FT state = (FT) loadState();
        restoreState(state);
        onInitView(state);
        setActionBarTitle();

        // Reopens a dialog that was up when the state was packed, using the restored message.
        if (dialogShowing) {
            initDialog();
        }
        controller.setResult2(this);
    }


    @Override
    public void onActivityResumed() {
        // do nothing
    }

    @Override
    public void onApplicationSelected(RApplication rApplication) {

    }

    @Override
    public void onBluetoothStateChanged(Intent intent) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = new PreferencesManager();
        // Runs before onActivityCreated, so subtitle is already set when setActionBarTitle reads
        // it.
        readArguments(getArguments());
        firstStart = false;
    }


    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // setOnClickListener marks the root clickable even with a null listener, so touches on
        // empty areas are consumed by this view instead of reaching views beneath it.
        view.setOnClickListener(null);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (controller != null)
            controller.setAdapter(this);

        // Dismissed here so the dialog does not outlive the view; controller is dropped just
        // after, so calls that use it without a check need a new onActivityCreated first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        controller = null;
        super.onDestroyView();
    }


    @Override
    public boolean onDialogOkClick(DialogFragment dialog, String title) {
        return true;
    }

    @Override
    public void onFilePickerResult(Selection selection) {

    }

    @Override
    public void onGroupsSyncCompletedUIThread() {
        // do nothing by default
    }


    @Override
    public void onLastComment(int id, String firstName, String lastName, String comment) {

    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onNegativeButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }

    @Override
    public void onNeutralButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }


    @Override
    public void onPanelClosed() {
        // do nothing by default
    }


    @Override
    public void onPanelOpened() {
        // do nothing by default
    }

    @Override
    public void onPermissionResult(String permission, boolean granted) {

    }


    @Override
    public void onPositiveButtonClicked(DialogInterface dialog, DialogType dialogType) {
        // do nothing by default
    }

    @Override
    public void onRefreshFeed(@Nullable String feedCategory) {

    }

    @Override
    public void onReplace() {
        controller.findState(getName());

        // While this is set, saveState skips storing until onActivityCreated clears the flag.
        replaced = true;
    }

    public void onRightMenuClose() {

    }


    public void onRightMenuOpen() {

    }


    @Override
    public void onRightMenuResult(int position, @Nullable List<String> data) {

    }


    @Override
    public void onStart() {
        // Runs before the base onStart: if no sync is running and a controller is attached, the
        // loading indicator is turned off.
        updateProgressBarIndeterminateVisibility();
        super.onStart();
        // Not taken on the first start after onCreate, which set the flag false; that start only
        // resets the flag, so loadOnStart runs on the starts that follow.
        if (firstStart) {
            loadOnStart();
        } else {
            firstStart = true;
        }
    }

    @Override
    public void onSyncCompletedUIThread(@Nullable Intent data) {
        // Loading is cleared only when the intent says all syncs have finished; a null intent or a
        // missing extra counts as not finished.
        boolean finished = false;
        if (data != null) {
            finished = data.getBooleanExtra("all_syncs_finished", false);
        }
        if (controller != null && finished) {
            controller.setLoading(false);
        }
    }


    @Override
    public void onTermsButtonClicked(TermsDialog.Button which, ItemType2 activeFolder) {

    }

    @NonNull
    protected FT packNonConfigurationData() {
        // The subclass supplies the concrete state object; only the two dialog fields are filled
        // here, so subclasses save their own fields by overriding and calling super.
        FT s = createStateWrapper();
        s.showingDialog = dialogShowing;
        s.dialogMessage = defaultMessage;
        return s;
    }


    @Override
    public FragmentState2 packState() {
        FragmentState2 s = packNonConfigurationData();
        if (s == null) {
            s = new FragmentState2();
        }
        s.showingDialog = dialogShowing;
        return s;
    }

    @Override
    public void rebuildSelf() {
        // do nothing by default
    }

    public void setActionBarSubTitle(String subtitle) {
        // Skipped when no activity is attached or the controller reports enabled; controller must
        // be non-null at this point.
        if (getActivity() != null && !controller.isEnabled()) {
            TextView tv = (TextView) getActivity().findViewById(R.id.ab_subtitle);
            if (tv == null) {
                return;
            }
            // A null argument shows as empty text.
            String title = subtitle != null ? subtitle : "";
            tv.setText(title);
            Rect bounds = new Rect();
            Paint textPaint = tv.getPaint();
            // Measures the text in pixels with the view's own paint; for example, a subtitle 300
            // px wide on a tablet needs a screen at least dpToPx(205) + 300 px wide for the icon
            // to show.
            textPaint.getTextBounds(title, 0, title.length(), bounds);
            int width = bounds.width();
            int height = getToolbarHeight();
            height = DensityUtil.dpToPx(height);
            View icon = getActivity().findViewById(R.id.ab_icon);
            // the icon is shown only when it fits beside the subtitle
            if (DCApplication.getInstance().isTablet() && DensityUtil.getScreenWidth(getActivity()) >= (height + width)) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    public void setActionBarTitle() {
        if (getActivity() != null && !controller.isEnabled())
            setActionBarSubTitle(getSubtitle());
    }


    @Override
    public void setArgs(Bundle argsToSet) {
        setArguments(argsToSet);
    }

    public void setDialogDisabled(boolean disabled) {
        this.dialogDisabled = disabled;
    }


    /**
     * Shows the existing dialog only; it neither builds one nor sets dialogShowing, so initDialog
     * must have run first.
     */
    public void showPDialog() {
        if (!dialogDisabled) {
            if (progressDialog != null)
                progressDialog.show();
        }
    }

    public void updateProgressBarIndeterminateVisibility() {
        // Loading is only switched off here, never on; while a sync runs, the indicator is left as
        // it is.
        if (!SyncHelper.isSyncRunning(getActivity())) {
            if (controller != null)
                controller.setLoading(false);
        }
    }

    @Override
    public boolean usesRightMenu() {
        return false;
    }

    public abstract FragmentType getFragmentType();


    /**
     * Does nothing, not even storing the message, while dialogs are disabled.
     */
    public void initDialog(int message) {
        if (dialogDisabled) {
            return;
        }
        this.defaultMessage = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        TextView loadingMsg = (TextView) v.findViewById(R.id.loading_msg);

        builder.setView(v);

        // Each call builds a new dialog, and a visible one is dismissed first so two are never
        // stacked; the message is set on the inflated view after create and before show.
        if (progressDialog != null) {
            boolean isShowing = progressDialog.isShowing();
            if (!isShowing) {
                progressDialog = builder.create();
                loadingMsg.setText(message);
                progressDialog.show();
            } else {
                progressDialog.dismiss();
                progressDialog = builder.create();
                loadingMsg.setText(message);
                progressDialog.show();
            }
        } else {
            progressDialog = builder.create();
            loadingMsg.setText(message);
            progressDialog.show();
        }
        // Marks the dialog as showing so packNonConfigurationData saves it.
        dialogShowing = true;
    }

}
