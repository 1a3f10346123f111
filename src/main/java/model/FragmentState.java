package model;

import java.util.List;

import app.menu.MenuState;

/**
 * Saved state of the feed filters: the group and type options loaded for the filters.
 */
public class FragmentState extends MenuState {
    public List<String> groupOptions;
    public List<String> typeOptions;
}
