package app.ui;

import state.FragmentState2;

/**
 * Saved state of a list screen.
 */
public class ListState extends FragmentState2 {
}
