/*
 * Enables or disables a button while the user types, depending on whether the text is valid. The
 * button is found by id in the activity on every change. Enabling makes it clickable and sets the
 * enabled colour; disabling does the reverse.
 */
package app.core;

import android.app.Activity;
import android.util.Patterns;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.seltetor.cheetahdirectoryandroidlib.R;

import java.util.regex.Pattern;

import alert.ui.EmptyTextWatcher;

public class ButtonEnablingWatcher extends EmptyTextWatcher {
    private final Activity activity;
    private int buttonId;
    private final Pattern pattern;

    /**
     * i is the view id of the button to control, and pattern selects how the text is validated.
     */
    public ButtonEnablingWatcher(Activity activity, int i, Pattern pattern) {
        this.activity = activity;
        this.pattern = pattern;
        this.buttonId = i;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        Boolean isValid = null;
        if (charSequence.length() > 0) {
            boolean matches = false;
            // When the pattern equals Patterns.EMAIL_ADDRESS, validation goes to
            // AppUtils.isValidEmail instead of the pattern, with no minimum length.
            if (pattern.equals(Patterns.EMAIL_ADDRESS)) {
                Boolean emailValid = Boolean.valueOf(AppUtils.isValidEmail(charSequence.toString()));
                isValid = emailValid;
            } else {
                Boolean notValid = Boolean.FALSE;
                // Any other pattern needs at least 8 characters and a full match. With a pattern
                // for letters and digits, "abc12345" passes, but "abc1234" fails on length alone.
                if (charSequence.length() >= 8) {
                    if (pattern.matcher(charSequence).matches()) {
                        matches = true;
                    }
                    isValid = Boolean.valueOf(matches);
                } else {
                    isValid = notValid;
                }
            }
        } else {
            isValid = Boolean.FALSE;
        }
        if (isValid != null) {
            Button button = (Button) activity.findViewById(buttonId);
            if (button != null) {
                if (isValid == Boolean.TRUE) {
                    // The view changes only when the state flips, so repeated keystrokes in the
                    // same state leave it alone. If no button has that id, nothing happens.
                    if (!button.isClickable()) {
                        button.setClickable(true);
                        button.setTextColor(ContextCompat.getColor(activity, R.color.enabled_button));
                    }
                } else if (button.isClickable()) {
                    button.setClickable(false);
                    button.setTextColor(ContextCompat.getColor(activity, R.color.disabled_button));
                }
            }
        }
    }
}
