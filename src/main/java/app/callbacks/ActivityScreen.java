package app.callbacks;

import androidx.appcompat.app.AppCompatActivity;

import app.request.TaskResult;

import app.task.BaseTask;

import state.FragmentState2;

/**
 * Combined lifecycle and session interface for screens.
 */
public interface ActivityScreen extends SessionExtras {
    /**
     * @return true if the screen is currently resumed.
     */
    boolean isResumed();

    /**
     * @param permission the task result.
     * @return true if allowed, false otherwise.
     */
    boolean checkPermission(TaskResult permission);

    /**
     * Add a background task to the screen's listener list.
     *
     * @param task the task to listen on.
     */
    void addListener(BaseTask task);

    /**
     * Remove a listener from the screen.
     *
     * @param task the listener to remove.
     */
    void removeListener(BaseTask task);

    /**
     * Save UI state under a key.
     *
     * @param key   unique state key.
     * @param state FragmentState2 to save.
     */
    void putState(String key, FragmentState2 state);

    /**
     * Retrieve a previously saved state by key.
     *
     * @param key state key.
     * @return saved state or null.
     */
    FragmentState2 getState(String key);

    /**
     * Find a state by key.
     *
     * @param key state key.
     * @return matching state or null.
     */
    FragmentState2 findState(String key);

    /**
     * The host activity, typed as AppCompatActivity. Because it is declared here, every screen
     * contract that extends ActivityScreen exposes it alongside the session getters from
     * SessionExtras.
     */
    AppCompatActivity getActivity();
}
