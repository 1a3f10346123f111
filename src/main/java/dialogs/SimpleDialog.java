/*
 * Builds an alert from a title, a message, up to three button labels and a DialogType, all stored
 * in the fragment's arguments. Each button that has a label forwards its click, with the
 * DialogInterface and that type, to the host activity if it implements DialogListener. The host is
 * looked up at click time, so a recreated dialog reaches the current activity.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.DialogType;

/**
 * A message with up to three buttons. The clicks go to the host activity when it is a
 * DialogListener, together with the dialog's type.
 */
public class SimpleDialog extends DialogFragment {

    public interface DialogListener {
        void onPositiveButtonClicked(DialogInterface dialog, DialogType type);

        void onNegativeButtonClicked(DialogInterface dialog, DialogType type);

        void onNeutralButtonClicked(DialogInterface dialog, DialogType type);
    }

    /**
     * A null button text leaves that button out.
     */
    public static SimpleDialog newInstance(String title, String message, String positive,
                                           String negative, String neutral, DialogType type) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        // putSerializable needs DialogType to be Serializable, and onCreateDialog reads it back
        // with a cast.
        args.putSerializable("type", type);
        SimpleDialog dialog = new SimpleDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A missing type reads as null and is passed on to the listener as null.
        final DialogType type = (DialogType) args.getSerializable("type");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (args.getString("title") != null) {
            builder.setTitle(args.getString("title"));
        }
        builder.setMessage(args.getString("message"));
        // Each button is added only when its label is non-null. With all three null, the alert has
        // no buttons and closes only by back or an outside tap.
        if (args.getString("positive") != null) {
            builder.setPositiveButton(args.getString("positive"), (dialog, which) -> {
                DialogListener listener = getListener();
                if (listener != null) listener.onPositiveButtonClicked(dialog, type);
            });
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), (dialog, which) -> {
                DialogListener listener = getListener();
                if (listener != null) listener.onNegativeButtonClicked(dialog, type);
            });
        }
        if (args.getString("neutral") != null) {
            builder.setNeutralButton(args.getString("neutral"), (dialog, which) -> {
                DialogListener listener = getListener();
                if (listener != null) listener.onNeutralButtonClicked(dialog, type);
            });
        }
        return builder.create();
    }

    @Nullable
    private DialogListener getListener() {
        // Returns null when the activity is not a DialogListener or the fragment is detached, and
        // then a click only closes the dialog.
        return getActivity() instanceof DialogListener ? (DialogListener) getActivity() : null;
    }
}
