package app.contacts;

import android.os.Bundle;

/**
 * Wraps the arguments used to recreate a fragment.
 */
class FragmentEntry {
    /**
     * Holds the passed bundle by reference, not a copy.
     */
    public Bundle arguments;

    /**
     * Constructor
     * @param args bundle of arguments
     */
    public FragmentEntry(Bundle args) {
        arguments = args;
    }
}
