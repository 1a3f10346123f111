package app.permission.core;

/**
 * The privacy switches a user can set; each maps to one hide-setting in PreferencesManager.
 */
public enum PrivacyOption {
    HideAll,
    HideWorkPhone,
    HideCellPhone,
    HideAddress,
    HideEmail,
    HideHomePhone,
    Calendar
}
