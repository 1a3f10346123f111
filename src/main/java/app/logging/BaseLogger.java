/*
 * Formats with String.format only when parameters are passed; otherwise msg is returned unchanged.
 */
package app.logging;

abstract class BaseLogger implements Logger2 {
    protected String format(String msg, Object...params) {
        if (params.length == 0) {
            return msg;
        }
        return String.format(msg, params);
    }
}
