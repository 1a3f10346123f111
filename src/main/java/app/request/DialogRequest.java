package app.request;

import app.data.QueryResult;

import model.CachedItem;

/**
 * Represents a request that carries a callback and a query result.
 * Extends TaskResult to define request key, tag, and type.
 */
public class DialogRequest extends TaskResult {
    private CachedItem callback;
    private QueryResult<Void> result;

    /**
     * callback2 is stored in callback and returned by getResult. result is returned by
     * getCallback.
     */
    public DialogRequest(String list, String strings, RequestType type, boolean state, CachedItem callback2, QueryResult<Void> result) {
        super(list, strings, type, state);
        this.callback = callback2;
        this.result = result;
    }

    /** @return query result without a value type. */
    public QueryResult<Void> getCallback() {
        return result;
    }

    /** @return cached item callback. */
    public CachedItem getResult() {
        return callback;
    }
}
