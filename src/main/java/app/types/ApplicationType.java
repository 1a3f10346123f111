package app.types;

/**
 * Kind of a group application, as the server names it in the application's type field.
 */
public enum ApplicationType {
    APPS("apps"),
    CALENDAR("calendar"),
    COMMENTS("comments"),
    CONTACT_UPDATE("contact_update"),
    FACEBOOK("facebook"),
    FEED("feed"),
    HIERARCHY_FEED("hierarchy_feed"),
    HTML("html"),
    PROFILE_EDIT("profile_edit"),
    PROFILE_UPDATE("profile_update"),
    SELF_CHECK_IN("checkin"),
    SELF_CHECK_IN_ADMIN("checkin_admin"),
    SHTML("shtml"),
    UPLOAD("upload"),
    USER_CONFIG_FEED("user_config_feed");

    private final String typeName;

    ApplicationType(String typeName) {
        this.typeName = typeName;
    }

    /** @return the type string the server uses for this kind of application. */
    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the type whose server string equals typeName (case-insensitively), or null for an
     * unknown or null string.
     */
    public static ApplicationType fromTypeName(String typeName) {
        if (typeName == null) {
            return null;
        }
        for (ApplicationType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName.trim())) {
                return type;
            }
        }
        return null;
    }
}
