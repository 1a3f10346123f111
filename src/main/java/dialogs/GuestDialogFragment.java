/*
 * Shows a one-message alert whose text is passed to newInstance and kept in the fragment's
 * arguments, so a recreated dialog shows it again. Only the OK button reports to the host
 * activity, and only when that activity implements NavigationHost.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seltetor.cheetahdirectoryandroidlib.R;

import callbacks.NavigationHost;

/**
 * The server's notice (maintenance, server down) with an OK button; closing it tells the host.
 */
public class GuestDialogFragment extends DialogFragment {

    public static GuestDialogFragment newInstance(@Nullable String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        GuestDialogFragment dialog = new GuestDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(requireArguments().getString("message"));
        // Back or an outside tap closes the dialog without this call. Once the fragment is
        // detached, getActivity() is null, and the instanceof check skips the call.
        builder.setPositiveButton(R.string.dialog_get_ok_btn, (dialog, which) -> {
            if (getActivity() instanceof NavigationHost) {
                ((NavigationHost) getActivity()).onDialogDismissed(this, true);
            }
        });
        return builder.create();
    }
}
