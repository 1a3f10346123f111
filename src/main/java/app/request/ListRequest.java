package app.request;

import java.util.List;

/**
 * Task result holding three lists of strings.
 * Extends TaskResult to define request key, tag, and type.
 */
public class ListRequest extends TaskResult {
    private List<String> names;
    private List<String> tags;
    private List<String> ids;

    /**
     * The three lists are kept by reference, not copied, so later changes made by the caller show
     * through the getters. Null lists stay null.
     */
    public ListRequest(String list, String strings, RequestType type, boolean state, List<String> names, List<String> tags, List<String> ids) {
        super(list, strings, type, state);
        this.names = names;
        this.tags = tags;
        this.ids = ids;
    }

    /** @return names list. */
    public List<String> getNames() {
        return names;
    }

    /** @return tags list. */
    public List<String> getTags() {
        return tags;
    }

    /** @return ids list. */
    public List<String> getIds() {
        return ids;
    }
}
