/*
 * Shows a plain alert from a title and message stored in the fragment's arguments. Nobody is told
 * when it closes, because the OK button has no listener and the dialog simply dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seltetor.cheetahdirectoryandroidlib.R;

/**
 * A message with an optional title and an OK button.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Both strings go into the arguments rather than fields, so they survive the fragment being
     * recreated.
     */
    public static MessageDialog newInstance(@Nullable String title, @Nullable String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A null title skips setTitle, so the alert has no title area. The message is set even
        // when null, which leaves it empty.
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        }
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(R.string.dialog_get_ok_btn, null);
        return builder.create();
    }
}
