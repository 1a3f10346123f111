package app.menu;

import state.FragmentState2;

/**
 * Saved state of a right-menu filter screen: the switch side and the three filter indexes, both
 * as applied and as last chosen on screen.
 */
public class MenuState extends FragmentState2 {
    public int appliedSwitch;
    public int appliedFilter1Index;
    public int appliedFilter2Index;
    public int appliedFilter3Index;
    public int switchState;
    public int filter1Index;
    public int filter2Index;
    public int filter3Index;
}
