/*
 * Holds one screen's view state as public fields: load and search flags, titles, list items,
 * groups, an attribute map, and a FragmentStack of earlier screens.
 */
package app.contacts;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;

import java.util.List;
import java.util.Map;

public class ScreenState extends NamedItem {
    public boolean selected;
    public boolean refreshing;
    public boolean loading;
    public boolean expanded;
    public boolean loaded;
    public boolean hasMore;
    public boolean dirty;
    public boolean searching;
    public String query;
    public String title;
    public String actionBarTitle;
    public String savedTitle;
    public String savedSubtitle;
    public List<Object> items;
    public FragmentStack navigationStack;
    public List<Group> groups;
    public Map<String, Integer> attributes;
}
