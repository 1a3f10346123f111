package app.request;

/**
 * Represents a request returning a boolean result.
 * <p>Extends {@link TaskResult} to include key, tag, and flag value.</p>
 */
public class BooleanRequest extends TaskResult {
    /** Result flag. */
    boolean flag;

    /**
     * Constructs a BooleanRequest.
     *
     * @param list     request key.
     * @param p request tag.
     * @param type     type identifier.
     * @param state   retry indicator.
     * @param value    resulting boolean value.
     */
    public BooleanRequest(String list, String p, RequestType type, boolean state, boolean value) {
        // Key, tag, type and retry flag go to TaskResult. Only the value is kept here, in the
        // package-private flag field.
        super(list, p, type, state);
        this.flag = value;
    }

    /** @return true if request result is true, false otherwise. */
    public boolean isFlag() {
        return flag;
    }
}
