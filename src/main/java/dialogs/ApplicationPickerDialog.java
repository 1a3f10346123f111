/*
 * Lists the names of the given applications. The one tapped is sent to every fragment of the same
 * fragment manager that implements ActivityCallbacks.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import java.util.ArrayList;
import java.util.List;

import interfaces.ActivityCallbacks;

/**
 * Lets the user pick one of several applications; the choice goes to the fragments of the same
 * manager that take ActivityCallbacks (onApplicationSelected).
 */
public class ApplicationPickerDialog extends DialogFragment {

    public static ApplicationPickerDialog newInstance(List<RApplication> applications) {
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because that is what putParcelableArrayList takes.
        // The copy also survives re-creation of the dialog.
        args.putParcelableArrayList("applications", new ArrayList<>(applications));
        ApplicationPickerDialog dialog = new ApplicationPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final List<RApplication> applications = requireArguments().getParcelableArrayList("applications");
        // Names are built in list order, so the tapped index which picks the matching application.
        String[] names = new String[applications.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = applications.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setItems(names, (dialog, which) -> {
            // Every fragment in the parent manager that implements ActivityCallbacks, other than
            // this dialog, gets the same selection. If there is none, the tap only closes the
            // dialog.
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment instanceof ActivityCallbacks && fragment != this) {
                    ((ActivityCallbacks) fragment).onApplicationSelected(applications.get(which));
                }
            }
        });
        return builder.create();
    }
}
