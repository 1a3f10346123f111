package app.menu;

import java.util.List;

/**
 * Saved state of the calendar filters: the loaded date names and values and the type values.
 */
public class RightMenuState extends MenuState {
    public List<String> filter1Names;
    public List<String> filter1Values;
    public List<String> filter2Values;
}
