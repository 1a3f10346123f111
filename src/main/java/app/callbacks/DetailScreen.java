package app.callbacks;

/**
 * Extends ItemScreen, so implementers also carry the ActivityScreen and SessionExtras methods.
 */
public interface DetailScreen extends ItemScreen {
    /**
     * set group id.
     *
     * @param groupId group id.
     */
    void setGroupId(Long groupId);

    /**
     * set group name.
     *
     * @param groupName group name.
     */
    void setGroupName(String groupName);

    void onResume2();

    void onPause2();

    void onDestroy2();
}
