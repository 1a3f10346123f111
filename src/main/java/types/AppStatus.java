package types;

/**
 * Registration status of a calendar item, as the server sends it in the item's status element.
 * One of the constants below; an "opens on" status also keeps the server's text, whose part after
 * the first ':' is the opening time the calendar shows. Two statuses are equal when they are the
 * same constant.
 */
public final class AppStatus {
    public static final AppStatus REGISTER = new AppStatus("Register", null);
    public static final AppStatus REGISTERED = new AppStatus("Registered", null);
    public static final AppStatus FULL = new AppStatus("Full", null);
    public static final AppStatus JOIN_WAIT_LIST = new AppStatus("Join Wait List", null);
    public static final AppStatus WAITING_LIST = new AppStatus("Waiting List", null);
    public static final AppStatus CLOSED = new AppStatus("Closed", null);
    public static final AppStatus PAST = new AppStatus("Past", null);
    public static final AppStatus OPENS_ON = new AppStatus("Opens On", null);
    /** Any status the app has no constant for: shown as a generic open item. */
    public static final AppStatus OPEN = new AppStatus("", null);

    private static final AppStatus[] VALUES = {REGISTER, REGISTERED, FULL, JOIN_WAIT_LIST, WAITING_LIST, CLOSED, PAST, OPENS_ON, OPEN};

    private final String text;
    /** The constant this status counts as; null for the constants themselves. */
    private final AppStatus kind;

    private AppStatus(String text, AppStatus kind) {
        this.text = text;
        this.kind = kind;
    }

    /** @return the status text shown to the user (for "opens on", the server's text with its time); empty for OPEN. */
    public String displayText() {
        return text;
    }

    /**
     * Matches the server text to a status, ignoring case, surrounding blanks and the difference
     * between spaces and underscores ("waiting_list" and "Waiting List" both give WAITING_LIST).
     * Text that starts with "opens on" gives OPENS_ON with that text ("opens_on:Dec 18, 09:00").
     * Null or unknown text gives OPEN.
     */
    public static AppStatus fromString(String value) {
        if (value == null) {
            return OPEN;
        }
        String key = value.trim().replace('_', ' ');
        for (AppStatus status : VALUES) {
            if (status != OPEN && status.text.equalsIgnoreCase(key)) {
                return status;
            }
        }
        if (key.regionMatches(true, 0, OPENS_ON.text, 0, OPENS_ON.text.length())) {
            return new AppStatus(value.trim(), OPENS_ON);
        }
        return OPEN;
    }

    private AppStatus constant() {
        return kind == null ? this : kind;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppStatus && ((AppStatus) o).constant() == constant();
    }

    @Override
    public int hashCode() {
        return constant().text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
