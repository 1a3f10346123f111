package x0;

import java.util.List;

import app.menu.MenuState;
import androidx.core.util.Pair;

/**
 * Saved state of the contacts filter: the loaded group, position and position-group options
 * (values and names) and the favourites-only flag.
 */
public class FilterState extends MenuState {
    public Pair<List<String>, List<String>> groupOptions;
    public Pair<List<String>, List<String>> positionOptions;
    public Pair<List<String>, List<String>> positionGroupOptions;
    public boolean favoritesOnly;
}
