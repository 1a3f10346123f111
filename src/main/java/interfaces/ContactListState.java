package interfaces;

/**
 * The sign-in screen shown by a registration host (its "action taker"): besides the screen calls it
 * gets the answers of the contact selection dialog.
 */
public interface ContactListState extends ActivityCallbacks {
    void onInfoDialogOkClick(boolean ok);

    void onInfoDialogGetHelpClick();

    void onUserSelected(int position);
}
