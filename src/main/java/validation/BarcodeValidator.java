package validation;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

/**
 * Checks scanned membership codes, and the two text helpers used next to it (from Commons Lang).
 */
public final class BarcodeValidator {

    /** A membership code: the member's external user id, letters, digits, '-' and '_' only. */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private BarcodeValidator() {
    }

    /** @return true when code looks like a membership code (see CODE); false for null. */
    public static boolean isValid(String code) {
        return code != null && CODE.matcher(code).matches();
    }

    /** @see StringUtils#truncate(String, int) */
    public static String truncate(String text, int maxWidth) {
        return StringUtils.truncate(text, maxWidth);
    }

    /** @see StringUtils#splitByCharacterTypeCamelCase(String) */
    public static String[] splitByCharacterTypeCamelCase(String text) {
        return StringUtils.splitByCharacterTypeCamelCase(text);
    }
}
