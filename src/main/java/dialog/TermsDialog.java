/*
 * Shows the terms of use as an alert dialog. Pressing either button reports the choice and the
 * upload kind to the adapter of the host activity, if that activity is an ItemScreen.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seltetor.cheetahdirectoryandroidlib.R;

import app.callbacks.ItemScreen;
import app.model.ItemType2;
import interfaces.ActivityCallbacks;

/**
 * The terms of use shown before a post, photo or file upload. The button pressed goes to the
 * host's active screen (onTermsButtonClicked), together with the kind of upload.
 */
public class TermsDialog extends DialogFragment {

    public enum Button {
        OK,
        CANCEL
    }

    public static TermsDialog newInstance(ItemType2 type) {
        Bundle args = new Bundle();
        // The upload kind is kept in the arguments, so it is still there when the dialog is
        // re-created.
        args.putSerializable("type", type);
        TermsDialog dialog = new TermsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final ItemType2 type = (ItemType2) requireArguments().getSerializable("type");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_terms_title)
                .setMessage(R.string.dialog_terms_message)
                .setPositiveButton(R.string.dialog_terms_accept, (dialog, which) -> notifyScreen(Button.OK, type))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyScreen(Button.CANCEL, type))
                .create();
    }

    private void notifyScreen(Button button, ItemType2 type) {
        // If the host is not an ItemScreen, or its adapter is null, the press is dropped and
        // nothing is told of the choice.
        if (getActivity() instanceof ItemScreen) {
            ActivityCallbacks screen = ((ItemScreen) getActivity()).getAdapter();
            if (screen != null) {
                screen.onTermsButtonClicked(button, type);
            }
        }
    }
}
