/*
 * Builds the same kind of message alert as the guest notice, with the message kept in the
 * fragment's arguments, and adds a neutral button. Both buttons report to the host activity only
 * when it implements NavigationHost, and the host tells them apart by which method is called.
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
 * An error for the signed-in member (no connection) with OK and a button that opens the help
 * address through the host.
 */
public class MemberDialogFragment extends DialogFragment {

    public static MemberDialogFragment newInstance(@Nullable String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        MemberDialogFragment dialog = new MemberDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // requireArguments() throws if the fragment was built without newInstance, so the factory
        // is the way to create it.
        builder.setMessage(requireArguments().getString("message"));
        builder.setPositiveButton(R.string.dialog_get_ok_btn, (dialog, which) -> {
            if (getActivity() instanceof NavigationHost) {
                ((NavigationHost) getActivity()).onDialogDismissed(this, true);
            }
        });
        // The help button goes to onDialogPositiveClick while OK goes to onDialogDismissed, and
        // both pass true.
        builder.setNeutralButton(R.string.dialog_get_help_btn, (dialog, which) -> {
            if (getActivity() instanceof NavigationHost) {
                ((NavigationHost) getActivity()).onDialogPositiveClick(this, true);
            }
        });
        return builder.create();
    }
}
