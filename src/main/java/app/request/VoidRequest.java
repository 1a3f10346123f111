package app.request;

import app.data.QueryResult;

/**
 * Represents a void request carrying a callback result.
 * Extends TaskResult to define request key, tag, and type.
 */
public class VoidRequest extends TaskResult {
    private String name;
    private QueryResult<Void> result;

    /**
     * Constructs a VoidRequest with given parameters.
     *
     * @param list        request key.
     * @param key         request tag.
     * @param type        request type.
     * @param state      retry attempt indicator.
     * @param callback    query result without a value type.
     * @param name        additional data or identifier.
     */
    public VoidRequest(String list, String key, RequestType type, boolean state, QueryResult<Void> callback, String name) {
        // callback is stored as result and returned by getResult. name is returned by getName.
        // Neither is null-checked.
        super(list, key, type, state);
        this.result = callback;
        this.name = name;
    }

    /** @return name associated with this request. */
    public String getName() {
        return name;
    }

    /** @return query result without a value type. */
    public QueryResult<Void> getResult() {
        return result;
    }
}
