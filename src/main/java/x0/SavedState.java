package x0;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.List;

import app.data.AppHashItem;
import app.ui.ListState;

/**
 * Saved state of the navigation menu (its bottom and group items and the top-level groups); also
 * the state of the self check-in list.
 */
public class SavedState extends ListState {
    public List<AppHashItem> bottomItems;
    public List<AppHashItem> groupItems;
    public List<Group> topLevelGroups;
}
