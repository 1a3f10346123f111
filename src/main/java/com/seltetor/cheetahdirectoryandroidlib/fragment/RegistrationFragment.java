/*
 * Takes an email address or phone number for login and hands submission to the base login class.
 * Focus changes decide which of the two is in use. submit stores the chosen value in preferences,
 * clears the other, and then calls the base submit. The Registration task result reaches
 * handleLoginResult, which updates the staging preferences on success or builds an error message
 * on failure. A Get Started button either tries a login first, with a flag that makes a failed
 * login open the get-started address, or opens that address at once.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

import app.core.AnalyticsTracker;
import app.core.AppUtils;
import app.core.ButtonEnablingWatcher;
import app.data.QueryResult;
import app.permission.core.PreferencesManager;
import app.request.TaskResult;
import app.request.VoidRequest;

import state.FragmentType;
import ui.NonConfigState;

public class RegistrationFragment extends BaseLoginFragment implements View.OnFocusChangeListener, View.OnKeyListener {

    private EditText emailField;
    private EditText phoneField;
    /**
     * Set when the Get Started button starts a login; a failed login then opens the get-started
     * address instead of showing an error. It is cleared on success, on failure, and when no
     * network is available.
     */
    boolean getStartedPending = false;

    /**
     * Which field is in use, switched by onFocusChange. It decides the input text, the analytics
     * events and the preference value stored.
     */
    protected PreferencesManager.ActivationMethod activationMethod = PreferencesManager.ActivationMethod.EMAIL;

    protected PreferencesManager preferences = new PreferencesManager();


    @Override
    protected PreferencesManager.ActivationMethod getActivationMethod() {
        return activationMethod;
    }

    @Override
    protected AnalyticsTracker.EventType getLoginEvent() {
        if (activationMethod.equals(PreferencesManager.ActivationMethod.PHONE)) {
            return AnalyticsTracker.EventType.LOGIN_BY_PHONE;
        } else {
            return AnalyticsTracker.EventType.LOGIN_BY_EMAIL;
        }
    }

    @Override
    protected String getInputText() {
        if (activationMethod.equals(PreferencesManager.ActivationMethod.PHONE)) {
            return phoneField.getText().toString();
        } else {
            return emailField.getText().toString();
        }
    }

    @Override
    protected void clearFields() {
        emailField.setText(null);
        phoneField.setText(null);
    }

    @Override
    protected NonConfigState createStateWrapper() {
        return new NonConfigState();
    }

    protected AnalyticsTracker.EventType getFailedLoginEvent() {
        if (activationMethod.equals(PreferencesManager.ActivationMethod.PHONE)) {
            return AnalyticsTracker.EventType.LOGIN_BY_PHONE_FAILED;
        } else {
            return AnalyticsTracker.EventType.LOGIN_BY_EMAIL_FAILED;
        }
    }

    /**
     * On success, the temporary staging and DC flags become the current ones, and the server key
     * or a default text is shown. On failure, the failed-login event is logged, then either the
     * get-started address opens or an error is shown.
     */
    protected void handleLoginResult(QueryResult<Void> result, String name) {
        message = null;

        if (result.isSuccess()) {

            final boolean tempState = preferences.isTmpStgState();
            final boolean prevState = preferences.isStgState();
            final boolean isTMPDCOn = preferences.isTmpDcState();
            Log.d("STG_STATE", "isTMPSTGOn = " + tempState + " isSTGOn = " + prevState);

            // Flag a change when the temporary staging state differs from the current one
            preferences.setBlankFlag(!(tempState == prevState));

            preferences.setStgState(tempState);
            preferences.setDcState(isTMPDCOn);

            message = result.getKey();

            if (message == null) message = getString(R.string.feed_registered_successfully);

            hasError = false;
            getStartedPending = false;
            setLoading(false);
            showResult(true, message);

        } else {

            hasError = true;
            message = result.getKey();
            int code = result.getCode();

            if (message == null) message = getString(R.string.feed_parser_unknown_err);

            AnalyticsTracker.logEvent(this.getFailedLoginEvent());
            setLoading(false);

            if (getStartedPending) {
                getStartedPending = false;
                this.openGetStartedAddress();
            } else {

                // A code of magnitude 100 or more replaces the server key with a fixed message
                // plus an error report. For example, -116 gives the connection message and 100
                // gives the server-down message, while 42 keeps the key.
                if (Math.abs(code) >= 100) {
                    if (code == -116) message = getString(R.string.error_check_connection);
                    else message = getString(R.string.apache_down_msg);
                    message += AppUtils.buildErrorReport(code);
                }

                showResult(false, message);
            }
        }
    }

    @Override
    protected void onViewReady(NonConfigState state) {
        super.onViewReady(state);
        emailField = (EditText) getView().findViewById(R.id.edit_email);
        phoneField = (EditText) getView().findViewById(R.id.edit_phone);

        Button getStartedBtn = (Button) getView().findViewById(R.id.get_started);
        // When get-started is off in the app config, the prompt and its frame are hidden. The
        // button's listener is still attached if the button exists.
        if (!DCApplication.appConfig.isGetStartedEnabled()) {
            getView().findViewById(R.id.not_registered_text).setVisibility(View.GONE);
            getView().findViewById(R.id.get_started_frame).setVisibility(View.GONE);
        }

        if (getStartedBtn != null) {
            getStartedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // submitButton is null until the base class sets it. A clickable submit means
                    // the input is usable, so login is tried first. Otherwise the address opens
                    // directly.
                    if (submitButton == null) return;
                    if (submitButton.isClickable()) {
                        getStartedPending = true;
                        submit();
                    } else {
                        openGetStartedAddress();
                    }
                }
            });
        }

        emailField.setOnFocusChangeListener(this);
        phoneField.setOnFocusChangeListener(this);
        emailField.setOnKeyListener(this);
        phoneField.setOnKeyListener(this);

        // The keyboard's next action submits when the button is clickable. The action is consumed
        // either way, so focus does not move on to the next field.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (submitButton == null) return false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (submitButton.isClickable()) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                        submit();
                    }
                    return true;
                }

                return false;
            }
        });

        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (submitButton == null) return false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (submitButton.isClickable()) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
                        submit();
                    }
                    return true;
                }
                return false;
            }
        });

        // Both watchers drive the same bt_next button, and each checks its own field with its own
        // validator.
        phoneField.addTextChangedListener(new ButtonEnablingWatcher(getActivity(), R.id.bt_next, DCApplication.getInstance().getPhoneValidator()));
        emailField.addTextChangedListener(new ButtonEnablingWatcher(getActivity(), R.id.bt_next, DCApplication.getInstance().getEmailValidator()));

        tintIcons();
    }

    /**
     * Focusing one field clears the other and sets the activation method, so only the focused kind
     * of value is kept. Setting a field's text to itself fires its text watchers, so the button is
     * checked again against that field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.edit_email && hasFocus) {
            phoneField.setText(null);
            emailField.setText(emailField.getText().toString());
            activationMethod = PreferencesManager.ActivationMethod.EMAIL;
        } else if (v.getId() == R.id.edit_phone && hasFocus) {
            emailField.setText(null);
            phoneField.setText(phoneField.getText().toString());
            activationMethod = PreferencesManager.ActivationMethod.PHONE;
        }
    }

    @Override
    protected String getTitle() {
        return "Login Request";
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.Registration;
    }

    @Override
    public String getName() {
        return "RegistrationFragment";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_registration;
    }

    /**
     * Detaches the focus listeners and drops the field references once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(emailField != null) emailField.setOnFocusChangeListener(null);
        if(phoneField != null) phoneField.setOnFocusChangeListener(null);
        emailField = null;
        phoneField = null;
    }

    @Override
    public void onUserSelected(int dialogId) {}

    /**
     * Opens the help address from resources; a toast is shown instead when no app can view it.
     */
    @Override
    public void onInfoDialogGetHelpClick() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.registration_get_help_address)));
            if (getActivity() != null)
                startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_activity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Submits without checking the button; submit itself handles a missing network.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Submit on D-pad center or Enter key press
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            submit();
            return true;
        }

        return false;
    }

    /**
     * Setting each field's text again fires the text watchers, so the button state matches the
     * fields when the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.emailField.setText(emailField.getText());
        this.phoneField.setText(phoneField.getText());
    }

    /**
     * Only Registration results are handled; the request carries the QueryResult and the name
     * passed on.
     */
    @Override
    public void onTaskCompleted(TaskResult result) {
        switch (result.getRequestType()) {
            case Registration: {
                VoidRequest request = (VoidRequest) result;
                handleLoginResult(request.getResult(), request.getName());
                break;
            }
            default:
                break;
        }
    }

    /**
     * This runs before onDestroyView clears emailField, so the field is still set here.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard(emailField);
    }

    /**
     * Without a network nothing is sent, and the pending get-started flag is dropped. When the
     * button is clickable, the chosen value is saved in preferences and the other is cleared, so
     * only one activation method is stored. The base submit runs whether or not the button is
     * clickable.
     */
    @Override
    protected void submit() {
        if (!AppUtils.isNetworkAvailable()) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Toast.makeText(activity, R.string.error_check_connection, Toast.LENGTH_LONG).show();
            getStartedPending = false;
            return;
        }

        if (submitButton.isClickable()) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activationMethod == PreferencesManager.ActivationMethod.EMAIL) {
                String emailID = getInputText();
                preferences.setEmail(emailID);
                preferences.setPhone(null);
                mgr.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            } else {
                String phoneNo = getInputText();
                preferences.setPhone(phoneNo);
                preferences.setEmail(null);
                mgr.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
            }
        }
        super.submit();
    }

    private void hideKeyboard(View view) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the get-started address from resources, or shows a toast when no app can view it.
     */
    private void openGetStartedAddress() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.registration_get_started_address)));
            if (getActivity() != null) startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_activity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the resource id behind the regIconsColor theme attribute (-1 when unset) and tints
     * both icons with it. SRC_ATOP keeps each icon's shape and replaces its colours.
     */
    private void tintIcons() {
        final int[] app_bar_attr = new int[]{R.attr.regIconsColor};
        final TypedArray ta = getActivity().getTheme().obtainStyledAttributes(app_bar_attr);
        final int resourceId = ta.getResourceId(0, -1);
        ta.recycle();
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        int color = DCApplication.color(resourceId);

        ImageView emailIcon = (ImageView) getView().findViewById(R.id.envelope);
        ImageView phoneIcon = (ImageView) getView().findViewById(R.id.phone);

        emailIcon.getDrawable().setColorFilter(color, mode);
        phoneIcon.getDrawable().setColorFilter(color, mode);
    }
}
