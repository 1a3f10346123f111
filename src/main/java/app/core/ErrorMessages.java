/*
 * Turns an error code into display text. Code 0 gives "" in all three forms. Code 42 gives "Error
 * code: 42", "\nError code: 42" and " Error code: 42 ".
 */
package app.core;

public class ErrorMessages {

    public static String getErrorMessage(int i) {
        if (i == 0) {
            return "";
        }
        return "Error code: " + i;
    }

    public static String getErrorMessageWithNewline(int i) {
        if (i == 0) {
            return "";
        }
        return "\n" + getErrorMessage(i);
    }

    public static String getErrorMessageWrapped(int i) {
        if (i == 0) {
            return "";
        }
        return " " + getErrorMessage(i) + " ";
    }
}
