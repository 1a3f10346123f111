/*
 * Base of the list fragments hosted by an ItemScreen activity. onActivityCreated casts the
 * activity to the controller, restores state in a fixed order and then calls setResult2 with
 * itself; onDestroyView calls setAdapter with itself and drops both the controller and the
 * progress dialog. State travels in FragmentState2 objects: packState builds one through
 * createStateWrapper, holding the progress dialog flag and message, and loadState looks one up
 * under the class's simple name. Subclasses supply the layout, fragment type and state wrapper,
 * and override the empty ActivityCallbacks hooks they need.
 */
package app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;
import com.filestack.android.Selection;

import java.util.List;

import alert.ui.ContactAdapter;
import interfaces.ActivityCallbacks;
import app.callbacks.ItemScreen;
import dialog.TermsDialog;
import app.model.ItemType2;

import app.ui.DialogType;
import state.FragmentState2;
import state.FragmentType;

/**
 * List counterpart of BaseCheetahDialogFragment: a ListFragment hosted by an ItemScreen activity
 * whose state (progress dialog, list position) is packed into FT and restored on re-creation.
 */
public abstract class BaseFragment2<FT extends FragmentState2> extends ScreenLoggingListFragment
        implements ActivityCallbacks {

    /**
     * Null before onActivityCreated and after onDestroyView.
     */
    @Nullable
    protected ItemScreen controller;

    /**
     * Returns null outside the window between onActivityCreated and onDestroyView.
     */
    public ItemScreen getFragmentController() {
        return controller;
    }

    /**
     * setupAdapter installs this as the list adapter only when it is non-null.
     */
    protected ContactAdapter adapter;

    protected AlertDialog progressDialog;

    protected AlertDialog dialog;

    protected String subtitle;

    protected String defaultSearch;

    /**
     * First visible list row, kept by saveScrollPosition and restored by selectPosition.
     */
    protected int position;

    /**
     * Set by onReplace; subclasses that store state skip it while true.
     */
    protected boolean skipSave = false;

    @Nullable
    protected FT cachedState;

    /**
     * Kept across re-creation through packNonConfigurationData and loadNonConfigurationData.
     * initDialog sets it, and dismissPDialog clears it only if the dialog was actually showing.
     */
    private boolean dialogShowing;

    /**
     * A string resource id. The last one passed to initDialog is reused when the dialog is shown
     * again after re-creation.
     */
    private int defaultMessage = R.string.please_wait;

    /**
     * The same search string becomes both the title and the default search, and readArguments
     * reads both back.
     */
    public static Bundle createArgs(String search) {
        Bundle args = new Bundle();
        args.putString("title", search);
        args.putString("default_search", search);
        return args;
    }

    protected void loadData() throws DCDirectoryException {

    }

    protected abstract FT createStateWrapper();

    protected abstract int getLayoutId();

    public abstract FragmentType getFragmentType();

    public String getSubtitle() {
        return subtitle;
    }

    protected int getTopOffset() {
        return 0;
    }

    protected void readArguments(@Nullable Bundle args) {
        if (args != null) {
            subtitle = args.getString("title");
            defaultSearch = args.getString("default_search");
        }
    }

    /**
     * Filters the list when its adapter can filter; a null query shows every row.
     */
    protected void applySearch(@Nullable String query) {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof Filterable) {
            ((Filterable) listAdapter).getFilter().filter(query);
        }
    }

    public boolean isPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Calls through the controller, so it throws NullPointerException if used before
     * onActivityCreated or after onDestroyView.
     */
    protected FragmentState2 loadState() {
        return controller.findState(getName());
    }

    /**
     * With stored state, its values are loaded and onRestoreState runs.
     */
    protected void restoreState(@Nullable FT s) {
        if (s != null) {
            loadNonConfigurationData(s);
            onRestoreState(s);
        }
    }

    /**
     * Runs before the stored-state overload in onActivityCreated, and only when a saved Bundle
     * exists.
     */
    protected void restoreState(@NonNull Bundle savedInstanceState) {
        // do nothing by default
    }

    /**
     * cachedState is set only here, so an override that skips super leaves it null.
     */
    protected void onRestoreState(FT s) {
        cachedState = s;
    }

    protected void resetState() {
        cachedState = null;
        position = 0;
    }

    protected void initViews(@Nullable FT s) {
        // do nothing by default
    }

    /**
     * A null state leaves the current values in place: no dialog, with the please-wait message.
     */
    protected void loadNonConfigurationData(@Nullable FT s) {
        if (s != null) {
            this.dialogShowing = s.showingDialog;
            this.defaultMessage = s.dialogMessage;
        }
    }

    @NonNull
    protected FT packNonConfigurationData() {
        FT s = createStateWrapper();
        s.showingDialog = dialogShowing;
        s.dialogMessage = defaultMessage;
        return s;
    }

    @Override
    public FragmentState2 packState() {
        return packNonConfigurationData();
    }

    /**
     * Guarded because getListView needs the fragment's view; without a view, the earlier position
     * is kept.
     */
    protected void saveScrollPosition() {
        if (getView() != null) {
            position = getListView().getFirstVisiblePosition();
        }
    }

    /**
     * Uses the argument, not the field of the same name.
     */
    protected void selectPosition(int position) {
        setSelection(position);
    }

    protected void setupAdapter() {
        if (adapter != null) {
            setListAdapter(adapter);
        }
    }

    protected void onTaskFinished() {
        dismissPDialog();
    }

    public void setActionBarTitle() {
        // The subtitle is written only while the controller is not enabled; a null subtitle shows
        // as empty text.
        if (getActivity() != null && !controller.isEnabled()) {
            TextView tv = (TextView) getActivity().findViewById(R.id.ab_subtitle);
            if (tv != null) {
                String title = getSubtitle();
                tv.setText(title != null ? title : "");
            }
        }
    }

    public void initDialog() {
        initDialog(defaultMessage);
    }

    public void initDialog(int message) {
        this.defaultMessage = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        TextView loadingMsg = (TextView) v.findViewById(R.id.loading_msg);
        loadingMsg.setText(message);
        builder.setView(v);
        // Any dialog already showing is dismissed first, so repeated calls leave just one on
        // screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = builder.create();
        progressDialog.show();
        dialogShowing = true;
    }

    public void dismissPDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            dialogShowing = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate so the subtitle and default search are ready before the
        // view and the title are set up.
        readArguments(getArguments());
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            controller = (ItemScreen) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement ItemScreen");
        }

        // Order matters: the Bundle restore, then the stored state, then initViews with that same
        // state, then the title, then the dialog. That way the dialogShowing flag loaded from the
        // state decides whether the progress dialog comes back.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // The state found under this class's name is cast to FT without a check. A null result
        // skips the restore, and initViews receives null.
        FT s = (FT) loadState();
        restoreState(s);
        initViews(s);
        setActionBarTitle();

        if (dialogShowing) {
            initDialog();
        }
        controller.setResult2(this);
    }

    @Override
    public void onDestroyView() {
        // setAdapter gets the fragment while the controller is still set; the controller is
        // cleared only after this.
        if (controller != null)
            controller.setAdapter(this);

        // Dismissed directly rather than through dismissPDialog, so dialogShowing stays true and a
        // state packed afterwards still asks for the dialog on re-creation.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        controller = null;
        super.onDestroyView();
    }

    @Override
    public Bundle getFragmentArgs() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // When arguments exist, the type is written into that same Bundle rather than a copy.
        args.putSerializable("fragment_type", getFragmentType());
        return args;
    }

    @Override
    public String getName() {
        // This is the key loadState passes to findState, so two subclasses with the same simple
        // name would share stored state.
        return this.getClass().getSimpleName();
    }

    @Override
    public Fragment getSelfFragment() {
        return this;
    }

    @Override
    public void setArgs(Bundle argsToSet) {
        setArguments(argsToSet);
    }

    @Override
    public void onReplace() {
        skipSave = true;
    }

    @Override
    public boolean usesRightMenu() {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onRightMenuResult(int position, @Nullable List<String> data) {

    }

    @Override
    public void onPermissionResult(String permission, boolean granted) {

    }

    @Override
    public void onPanelOpened() {
        // do nothing by default
    }

    @Override
    public void onPanelClosed() {
        // do nothing by default
    }

    @Override
    public void onActivityResumed() {
        // do nothing by default
    }

    @Override
    public void onApplicationSelected(RApplication rApplication) {

    }

    @Override
    public void onBluetoothStateChanged(Intent intent) {

    }

    @Override
    public boolean onDialogOkClick(DialogFragment dialog, String title) {
        // Returns true by default for any dialog and title.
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
    public void onSyncCompletedUIThread(@Nullable Intent data) {
        // Loading is switched off only when the intent carries all_syncs_finished as true and a
        // controller is present. A missing intent or extra leaves it on.
        boolean finished = false;
        if (data != null) {
            finished = data.getBooleanExtra("all_syncs_finished", false);
        }
        if (controller != null && finished) {
            controller.setLoading(false);
        }
    }

    @Override
    public void onLastComment(int id, String firstName, String lastName, String comment) {

    }

    @Override
    public void onRefreshFeed(@Nullable String feedCategory) {

    }

    @Override
    public void onPositiveButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }

    @Override
    public void onNegativeButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }

    @Override
    public void onNeutralButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }

    @Override
    public void onTermsButtonClicked(TermsDialog.Button which, ItemType2 activeFolder) {

    }

    @Override
    public void rebuildSelf() {
        // do nothing by default
    }
}
