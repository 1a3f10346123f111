package app.callbacks;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

import callbacks.FilterListener;

import app.ui.DialogType;

import app.task.BaseTask;

import com.filestack.android.FsActivity;
import com.filestack.android.FsConstants;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

/**
 * Contract for fragments or activities that contain listing and selection workflows.
 */
public interface ItemScreen extends ActivityScreen {
    /**
     * Refresh or retry fetching list data.
     */
    void onRefresh();

    /**
     * Set the title or header text.
     *
     * @param h header text.
     */
    void setTitle(String h);

    /**
     * Get the current subtitle.
     *
     * @return subtitle string or null.
     */
    String getSubtitle();

    /**
     * Clear any active selection state.
     */
    void clearSelection();

    /**
     * @return name of this screen.
     */
    String getName();

    /**
     * Set the selected index of this screen.
     *
     * @param i position.
     */
    void setPosition(int i);

    /**
     * Show an inline menu or toolbar.
     */
    void onShow();

    /**
     * Hide an inline menu or toolbar.
     */
    void onHide();

    /**
     * Display an error message with a code.
     *
     * @param errMsg  error message.
     * @param code error code.
     */
    void showError(String errMsg, int code);

    /**
     * Replace the current fragment with a new one.
     *
     * @param replace new fragment.
     */
    void showFragment(Fragment replace);

    /**
     * Show a message with title and body.
     *
     * @param title title text.
     * @param msg  message text.
     */
    void showMessage(String title, String msg);

    /**
     * Remove this fragment from its host.
     */
    void finishScreen();

    /**
     * Find the index of an item by key.
     *
     * @param key item key.
     * @return index of the item.
     */
    int indexOfItem(String key);

    /**
     * Replace the content of this screen with a fragment.
     *
     * @param fragment   new fragment.
     * @param tab tab.
     */
    void replaceFragment(Fragment fragment, String tab);

    /**
     * Query the label currently displayed.
     *
     * @return label text.
     */
    String getLabel();

    /**
     * Open a sub-item detail screen.
     *
     * @param item  sub-item data.
     * @param type type.
     */
    void openSubItem(AppSubItem item, @Nullable String type);

    /**
     * Update the label text.
     *
     * @param description descriptive text.
     */
    void setLabel(String description);

    /**
     * Assign an adapter to the screen.
     *
     * @param apply adapter.
     */
    void setAdapter(interfaces.ActivityCallbacks apply);

    /**
     * @param start adapter.
     */
    void setResult2(interfaces.ActivityCallbacks start);

    /**
     * @return adapter assigned to the screen.
     */
    interfaces.ActivityCallbacks getAdapter();

    /**
     * Clear list items.
     */
    void clearItems();

    /**
     * Apply filter parameters to the results displayed.
     *
     * @param titel  title text.
     * @param region region text.
     * @param count    entry count.
     * @param orgs  orgs count.
     * @param position list index.
     * @param type     dialog type.
     */
    void updateFilters(@Nullable String titel, @Nullable String region,
                       @Nullable String count, @Nullable String orgs,
                       @Nullable String position, @Nullable DialogType type);

    /**
     * @return true if screen is enabled for user interaction.
     */
    boolean isEnabled();

    /**
     * @param visible show or hide screen.
     */
    void setVisible(boolean visible);

    /**
     * Set the error label with optional message.
     *
     * @param msg the label to apply.
     */
    void setError(@Nullable String msg);

    /**
     * Retrieve the current screen state.
     *
     * @return state snapshot.
     */
    FilterListener getState2();

    /**
     * Set the loading state.
     *
     * @param start true to start.
     */
    void setLoading(boolean start);

    /**
     * Set the refreshing state.
     *
     * @param boot true to refresh.
     */
    void setRefreshing(boolean boot);

    /** Loads the screen's data again. */
    void reload();

    /** Leaves the current screen for the previous one. */
    void goBack();

    /** Request code of the file picker started by openFilePicker; the host hands its Selection to getAdapter(). */
    int FILE_PICKER_REQUEST = 7;

    /** Starts a task through the host, like addListener. */
    default void executeTask(BaseTask task) {
        addListener(task);
    }

    /** @return true while the screen is in the foreground. */
    default boolean isActive() {
        return isResumed();
    }

    /** @return true while the host shows a search of its own; hosts without one have none. */
    default boolean isSearchActive() {
        return false;
    }

    /**
     * Lets the user pick a file to attach.
     *
     * @param images true to pick an image only.
     */
    default void openFilePicker(boolean images) {
        Intent intent = new Intent(getActivity(), FsActivity.class);
        intent.putExtra(FsConstants.EXTRA_MIME_TYPES, new String[]{images ? "image/*" : "*/*"});
        getActivity().startActivityForResult(intent, FILE_PICKER_REQUEST);
    }

    /** @return the signed-in member's first name, or null before the first profile sync. */
    default String getUserFirstName() {
        ContactAndProps user = DCApplication.getInstance().getCurrentUser();
        return user == null ? null : user.contact.getFirstName();
    }

    /** @return the signed-in member's last name, or null before the first profile sync. */
    default String getUserLastName() {
        ContactAndProps user = DCApplication.getInstance().getCurrentUser();
        return user == null ? null : user.contact.getLastName();
    }
}
