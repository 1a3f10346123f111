package common;

import state.FragmentState2;

/**
 * Saved state of the contact listing screen (BaseListFragment); it keeps only the dialog fields of
 * FragmentState2.
 */
public class ListFragmentState extends FragmentState2 {
}
