package app.ui;

/**
 * Which dialog a button click came from, so one listener can serve several dialogs.
 */
public enum DialogType {
    CODE_EXPIRED,
    CAMERA_GO_TO_SETTINGS,
    CAMERA_RATIONALE,
    CHECKIN_INFO,
    CHECKIN_SURE,
    CHECKIN_PLEASE_CHECK_OUT,
    CHECKIN_ALREADY_CHECKED_OUT
}
