package state;

/**
 * Base of every fragment's saved state. A fragment packs it when it stops and gets it back from
 * its host when it is created again; the progress dialog's flag and message travel with it.
 */
public class FragmentState2 {
    public boolean showingDialog;
    public int dialogMessage;
}
