/*
 * Task result that carries a list of AppHashItem groups and an enabled flag alongside the
 * TaskResult metadata.
 */
package app.request;

import app.data.AppHashItem;

import java.util.List;

public class GroupListRequest extends TaskResult {
    private List<AppHashItem> groups;
    boolean enabled;

    /**
     * Unlike its sibling requests, this constructor takes the retry flag state after the groups
     * list.
     */
    public GroupListRequest(String title, String tag, RequestType type, List<AppHashItem> groups, boolean state, boolean enabled) {
        super(title, tag, type, state);
        this.groups = groups;
        this.enabled = enabled;
    }

    public List<AppHashItem> getGroups() {
        return groups;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
