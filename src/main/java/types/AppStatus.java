package types;

/**
 * Registration status of a calendar item, as the server sends it in the item's status element.
 */
public enum AppStatus {
    REGISTER("Register"),
    REGISTERED("Registered"),
    FULL("Full"),
    JOIN_WAIT_LIST("Join Wait List"),
    WAITING_LIST("Waiting List"),
    CLOSED("Closed"),
    PAST("Past"),
    OPENS_ON("Opens On"),
    /** Any status the app has no constant for: shown as a generic open item. */
    OPEN("");

    private final String text;

    AppStatus(String text) {
        this.text = text;
    }

    /** @return the status text shown to the user; empty for OPEN. */
    public String displayText() {
        return text;
    }

    /**
     * Matches the server text to a status, ignoring case, surrounding blanks and the difference
     * between spaces and underscores ("waiting_list" and "Waiting List" both give WAITING_LIST).
     * Null or unknown text gives OPEN.
     */
    public static AppStatus fromString(String value) {
        if (value == null) {
            return OPEN;
        }
        String key = value.trim().replace('_', ' ');
        for (AppStatus status : values()) {
            if (status != OPEN && status.text.equalsIgnoreCase(key)) {
                return status;
            }
        }
        return OPEN;
    }
}
