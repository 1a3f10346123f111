package app.menu;

import androidx.annotation.Nullable;

/**
 * The kinds of navigation menu entries.
 */
public enum MenuEntryType {
    AppItem,
    Calendar,
    Checkin,
    CheckinAdmin,
    Contacts,
    Favorites,
    Feed,
    GroupName,
    HomePage,
    Profile,
    QRCode,
    Spots;

    /**
     * The type whose name matches, ignoring case (e.g. "feed" gives Feed); null when none does.
     */
    @Nullable
    public static MenuEntryType fromName(@Nullable String name) {
        for (MenuEntryType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
