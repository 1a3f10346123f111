package screen;

import state.FragmentState2;

/**
 * The barrel picker's selected index carried across a configuration change.
 */
public class BarrelFilterState extends FragmentState2 {
    public int selectedIndex;
}
