package app.model;

/**
 * Type of a feed item, from the item's type string.
 */
public enum ItemType {
    CALENDAR,
    EVENT,
    DISCUSSION,
    FILE,
    NEWS,
    TEXT,
    REMINDER,
    PHOTO;

    /**
     * @return the type whose name equals value, ignoring case; TEXT for a null or unknown value
     * (such as "post"), which is shown as a text item.
     */
    public static ItemType fromString(String value) {
        if (value != null) {
            for (ItemType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return TEXT;
    }
}
