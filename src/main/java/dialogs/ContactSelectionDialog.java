/*
 * Shows the contacts that match a sign-in code and reports to the host activity. It reports a
 * tapped row by its position, a press on help together with the activation method, and a cancel
 * button press or a dismissal of the dialog. The contacts and the method travel in the arguments,
 * so a re-created dialog shows the same list.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

import alert.ui.ContactListAdapter;

/**
 * Lets the member pick their contact when the sign-in code matches several contacts. The choice,
 * a request for help, or cancelling goes to the host activity (a ContactSelectionListener).
 */
public class ContactSelectionDialog extends DialogFragment {

    public interface ContactSelectionListener {
        void onDialogItemSelected(DialogFragment dialog, int position);

        void onDialogDismissed(DialogFragment dialog, boolean ok);

        void openHelpAddress(DialogFragment dialog, boolean email);

        boolean onDialogOkClick(DialogFragment dialog, String text);
    }

    /**
     * @param method the activation method the code was sent by ("email" or "phone").
     */
    public static ContactSelectionDialog newInstance(List<ContactAndProps> contacts, String method) {
        Bundle args = new Bundle();
        // Kept as JSON so the list survives the dialog being re-created.
        args.putString("contacts", new Gson().toJson(contacts));
        args.putString("method", method);
        ContactSelectionDialog dialog = new ContactSelectionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The TypeToken gives Gson the generic list type, so the JSON becomes a list of
        // ContactAndProps.
        List<ContactAndProps> contacts = new Gson().fromJson(args.getString("contacts"),
                new TypeToken<List<ContactAndProps>>() {}.getType());
        // Only the exact value "email" counts as email. A phone method, any other value, or a
        // missing one gives false.
        final boolean email = "email".equals(args.getString("method"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_contact_selection_title)
                .setAdapter(new ContactListAdapter(requireActivity(), contacts), (dialog, which) -> {
                    // The position passed on is the index into contacts, in the order the adapter
                    // shows them.
                    ContactSelectionListener listener = getListener();
                    if (listener != null) listener.onDialogItemSelected(this, which);
                })
                .setNeutralButton(R.string.dialog_contact_selection_help, (dialog, which) -> {
                    ContactSelectionListener listener = getListener();
                    if (listener != null) listener.openHelpAddress(this, email);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // The cancel button reports a dismissal with ok set to false, just as a back
                    // press or a touch outside does in onCancel below.
                    ContactSelectionListener listener = getListener();
                    if (listener != null) listener.onDialogDismissed(this, false);
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        ContactSelectionListener listener = getListener();
        if (listener != null) listener.onDialogDismissed(this, false);
    }

    @Nullable
    private ContactSelectionListener getListener() {
        // The activity is looked up again on each event, so a re-created dialog reports to the
        // current activity. A host that does not implement the listener gets no events.
        return getActivity() instanceof ContactSelectionListener ? (ContactSelectionListener) getActivity() : null;
    }
}
