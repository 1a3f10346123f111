/*
 * Base for list screens hosted by an activity acting as a ListScreen controller. onCreate reads
 * position, subPosition and title from the arguments. onActivityCreated takes the activity as
 * controller, looks up this screen's FragmentState2 and passes it to restoreFragment, which copies
 * its dialogMessage into retainedValue and registers the fragment as an observer. packState writes
 * retainedValue back into a new state object from createStateWrapper. Views slide in from the
 * bottom and out to the top, and the activity listens to the exit animation.
 */
package app.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.filestack.android.Selection;

import interfaces.ActivityCallbacks;
import app.callbacks.ListScreen;
import dialog.TermsDialog;
import app.model.ItemType2;

import app.ui.DialogType;
import state.FragmentState2;
import state.FragmentType;

public abstract class BaseFragment<FT extends FragmentState2> extends Fragment implements ActivityCallbacks {

    /**
     * Host activity, set in onActivityCreated and cleared in onDestroyView; methods that use it
     * without a check need it set.
     */
    protected ListScreen controller;

    protected boolean firstStart = true;

    protected String title;

    protected int position;

    protected int subPosition;

    private boolean pendingFlag = false;

    protected boolean replaced = false;

    /**
     * Copy of the state's dialogMessage, kept only to be written back by packNonConfigurationData.
     */
    private int retainedValue;


    /**
     * Applies stored state, then registers with the controller (as its bottom box); onDestroyView
     * unregisters, so the two calls pair up across each view lifetime.
     */
    protected void restoreFragment(FT s) {
        loadNonConfigurationData(s);
        controller.registerObserver(this);
    }

    /**
     * Needs controller set; the lookup key comes from getName.
     */
    protected FragmentState2 loadState() {
        return controller.findState(getName());
    }


    protected void onFirstStart() {
        // do nothing by default
    }


    @Override
    public Bundle getFragmentArgs() {
        // Writes the fragment type into the fragment's own arguments; the arguments must have been
        // set, for example through setArgs, because a null bundle is not replaced here.
        Bundle args = getArguments();
        args.putSerializable("fragment_type", getFragmentType());
        return args;
    }

    @Override
    public Fragment getSelfFragment() {
        return this;
    }


    protected void readArguments(Bundle args) {
        if (args != null) {
            // Missing keys fall back to -1 for position and 0 for subPosition; a null bundle
            // leaves all three fields at their defaults (0, 0 and null).
            position = args.getInt("position", -1);
            subPosition = args.getInt("subPosition", 0);
            title = args.getString("title");
        }
    }

    protected void loadNonConfigurationData(FT s) {
        // A null state, when nothing is stored under this name, leaves retainedValue as it was.
        if (s != null) {
            this.retainedValue = s.dialogMessage;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The host activity must implement ListScreen; otherwise the rethrown
            // ClassCastException names the activity.
            controller = (ListScreen) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " ICheetahFragmentController<FT>");
        }

        // Reset each time the view is rebuilt; onReplace sets it again.
        replaced = false;
        restoreFragment((FT) loadState());
    }

    @Override
    public void onBluetoothStateChanged(Intent intent) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        // The first onStart after creation calls onFirstStart and sets it false, so later starts
        // skip it.
        firstStart = true;
    }

    protected abstract int getLayoutId();


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering uses the slide-from-bottom animator, and leaving uses the slide-to-top one.
        int animatorType = enter ? R.animator.slide_from_bottom_enter : R.animator.slide_from_top_exit;
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), animatorType);
        if (!enter && getActivity() != null) {
            // Leaving requires the host activity to implement Animator.AnimatorListener, or this
            // cast fails; entering adds no listener.
            animator.addListener((Animator.AnimatorListener) getActivity());
        }
        return animator;
    }

    public abstract FragmentType getFragmentType();

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // A null listener still makes the root clickable, so touches do not fall through to views
        // beneath it.
        view.setOnClickListener(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the reference is dropped; restoreFragment registers on the next
        // onActivityCreated.
        if (controller != null)
            controller.unregisterObserver(this);

        controller = null;
        super.onDestroyView();
    }


    @Override
    public boolean onDialogOkClick(DialogFragment dialog, String title) {
        return true;
    }

    @Override
    public void onFilePickerResult (Selection selection) {

    }


    @Override
    public void onGroupsSyncCompletedUIThread() {
        // do nothing by default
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
    public void onPositiveButtonClicked(DialogInterface dialog, DialogType dialogType) {

    }

    @Override
    public void onReplace() {
        controller.findState(getName());

        replaced = true;
    }


    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            onFirstStart();
        }
    }

    @Override
    public void onSyncCompletedUIThread(Intent data) {

    }


    @Override
    public void onTermsButtonClicked(TermsDialog.Button which, ItemType2 activeFolder) {

    }


    protected FT packNonConfigurationData() {
        // Only dialogMessage is carried here; subclasses extend this to save their own fields.
        FT s = createStateWrapper();
        s.dialogMessage = retainedValue;
        return s;
    }


    @Override
    public FragmentState2 packState() {
        FT s = packNonConfigurationData();
        // Falls back to a bare FragmentState2 if a subclass returns null.
        return s == null ? new FragmentState2() : s;
    }


    protected abstract FT createStateWrapper();

    @Override
    public void rebuildSelf() {
        // do nothing by default
    }

    @Override
    public void setArgs(Bundle argsToSet) {
        setArguments(argsToSet);
    }


}
