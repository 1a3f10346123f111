/*
 * Task result that carries one string value with the TaskResult key, tag, type and retry flag.
 */
package app.request;

public class StringRequest extends TaskResult {
    String value;

    public StringRequest(String list, String strings, RequestType type, boolean state, String value) {
        super(list, strings, type, state);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
