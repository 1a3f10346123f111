package app.request;

import app.data.QueryResult;

import app.model.contact.ContactSnapshot;

/**
 * Represents a profile data request and its result.
 *
 * <p>Extends {@link TaskResult} with additional fields to hold profile
 * source data, label text, and user ID.</p>
 */
public class ProfileRequest extends TaskResult {
    private QueryResult<ContactSnapshot> source;
    private String label;
    private boolean enabled;
    private Long userId;
    private String tag;

    /**
     * Arguments map to fields by position, not by name: title goes to source, token to label, app
     * to userId, and label to tag. getLabel returns tag.
     */
    public ProfileRequest(String list, String userId, RequestType type, boolean state, QueryResult<ContactSnapshot> title, String token, boolean enabled, Long app, String label) {
        super(list, userId, type, state);
        this.source = title;
        this.label = token;
        this.enabled = enabled;
        this.userId = app;
        this.tag = label;
    }

    /** @return user ID associated with the profile result. */
    public Long getUserId() {
        return userId;
    }

    /** @return query result containing the profile data. */
    public QueryResult<ContactSnapshot> getSource() {
        return source;
    }

    /** @return descriptive label for the profile. */
    public String getLabel() {
        return tag;
    }

    /** @return enabled flag. */
    public boolean isEnabled() {
        return enabled;
    }
}
