package app.callbacks;

import androidx.fragment.app.Fragment;

import java.util.List;

import ui.AccountAware;
import interfaces.ActivityCallbacks;
import callbacks.FilterListener;

import model.FilterType;

/**
 * Interface for fragments that display a list of items
 * and handle selection events.
 */
public interface ListScreen extends ActivityScreen {
    /**
     * @param title header state.
     */
    void setHeader(FilterListener title);

    /**
     * Called when items are refreshed or loaded.
     */
    void onRefresh();

    /**
     * Replace the current fragment with a new one.
     *
     * @param fragment new fragment.
     * @param tag      tag.
     */
    void replaceFragment(Fragment fragment, String tag);

    /**
     * Apply or update filter/sort options.
     *
     * @param title  option value.
     * @param filterType     filter type.
     */
    void applyOptions(int title, FilterType filterType);

    /**
     * Called when the list or detail view stops.
     */
    void onStop2();

    /**
     * Set the state for the list.
     *
     * @param state new state.
     */
    void setState(FilterListener state);

    /**
     * Set the callback for account-related operations.
     *
     * @param callback interface.
     */
    void setCallback(AccountAware callback);

    /**
     * Remove previously set account callback.
     *
     * @param callback interface.
     */
    void removeCallback(AccountAware callback);

    /**
     * Display a list of strings in the UI.
     *
     * @param strings list to show.
     * @param type    filter type.
     * @param selected    selected index.
     */
    void showList(List<String> strings, FilterType type, int selected);

    /**
     * @param position item index.
     * @param data     right menu data.
     */
    void onRightMenuResult(int position, List<String> data);

    /**
     * @param observer observer.
     */
    void registerObserver(ActivityCallbacks observer);

    /**
     * Removes an observer added with registerObserver. onRefresh and replaceFragment here have the
     * same signatures as those in ItemScreen, so a class that implements both interfaces provides
     * a single method for each.
     */
    void unregisterObserver(ActivityCallbacks observer);

    /**
     * Invoked when the view becomes visible to the user.
     */
    void onStart2();

    /**
     * Handle system back button pressed event.
     */
    void onBack();

    /** Closes the bottom wheel picker. */
    void closeBottomBox();
}
