package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.seltetor.cheetahdirectoryandroidlib.R;

import app.core.AlertDialogs;
import app.core.AnalyticsTracker;
import app.fragment.BaseCheetahDialogFragment;
import app.permission.core.PreferencesManager;
import app.screens.EntryScreen;
import app.task.VerifyRegistrationAsyncCallable;
import interfaces.ContactListState;
import ui.NonConfigState;

/**
 * Base of the sign-in forms (address, then code) shown by the sign-in screen. The form's next
 * button sends the input; the result comes back through onTaskCompleted.
 */
public abstract class BaseLoginFragment extends BaseCheetahDialogFragment<NonConfigState> implements ContactListState {

    /** The sign-in screen hosting the form. */
    protected EntryScreen activityScreen;
    /** The form's next button (R.id.bt_next); clickable only while the input is valid. */
    protected Button submitButton;
    /** The last result's message and whether it was an error. */
    @Nullable
    protected String message;
    protected boolean hasError = false;

    protected abstract String getTitle();

    protected PreferencesManager.ActivationMethod getActivationMethod() {
        return PreferencesManager.ActivationMethod.EMAIL;
    }

    @Nullable
    protected AnalyticsTracker.EventType getLoginEvent() {
        return null;
    }

    protected String getInputText() {
        return "";
    }

    protected void clearFields() {
    }

    protected int getWaitingMessageId() {
        return R.string.please_wait;
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        activityScreen = (EntryScreen) getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void restoreState(@Nullable NonConfigState s) {
        super.restoreState(s);
        onViewReady(s);
    }

    /**
     * The view and the stored state are ready: the next button sends the form.
     */
    protected void onViewReady(@Nullable NonConfigState state) {
        requireActivity().setTitle(getTitle());
        submitButton = requireView().findViewById(R.id.bt_next);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void submitButtonEnabled(boolean enabled) {
        if (submitButton != null) {
            submitButton.setClickable(enabled);
        }
    }

    public void setLoading(boolean loading) {
        if (loading) {
            initDialog(getWaitingMessageId());
        } else {
            dismissPDialog();
        }
    }

    /**
     * A sent address goes on to the code form; an error is shown with the server's message.
     */
    protected void showResult(boolean success, String text) {
        if (success) {
            activityScreen.onResume2();
        } else {
            AlertDialogs.showRetryDialog(getActivity(), text, getName());
        }
    }

    /**
     * Sends the address in the form to the server, which sends the sign-in code to it. Nothing
     * is sent while the next button is not clickable (an empty or malformed address).
     */
    protected void submit() {
        if (submitButton == null || !submitButton.isClickable()) {
            return;
        }
        if (getLoginEvent() != null) {
            AnalyticsTracker.logEvent(getLoginEvent());
        }
        clearFocusState();
        setLoading(true);
        controller.addListener(new VerifyRegistrationAsyncCallable(getName(), getInputText(), getActivationMethod().getLabel()));
    }

    protected void clearFocusState() {
        View view = getView();
        View focused = view != null ? view.findFocus() : null;
        if (focused != null) {
            focused.clearFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onInfoDialogOkClick(boolean ok) {
    }
}
