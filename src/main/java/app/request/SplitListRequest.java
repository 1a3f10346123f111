package app.request;

import java.util.List;

/**
 * Represents a request that returns two lists of strings:
 * one included and one excluded, along with a flag indicating active state.
 * Extends TaskResult to define key, tag, type, and retry flag.
 */
public class SplitListRequest extends TaskResult {
    private List<String> included;
    private List<String> excluded;
    private boolean active;

    /**
     * include goes to included, exclude to excluded, and app to active. Both lists are kept by
     * reference and may be null, since nothing checks them.
     */
    public SplitListRequest(String list, String strings, RequestType type, boolean state, List<String> include, List<String> exclude, boolean app) {
        super(list, strings, type, state);
        this.included = include;
        this.excluded = exclude;
        this.active = app;
    }

    /** @return included string list. */
    public List<String> getIncluded() {
        return included;
    }

    /** @return excluded string list. */
    public List<String> getExcluded() {
        return excluded;
    }

    /** @return {@code true} if state is active, {@code false} otherwise. */
    public boolean isActive() {
        return active;
    }
}
