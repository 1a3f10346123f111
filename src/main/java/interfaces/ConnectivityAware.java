package interfaces;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.callbacks.ActivityScreen;
import app.contacts.NamedItem;
import app.task.BaseTask;
import state.FragmentState2;

/**
 * The retained fragment that keeps an activity's state and runs its tasks across configuration
 * changes (TaskFragment).
 */
public interface ConnectivityAware {
    void setController(ActivityScreen controller);

    void clearController();

    void setActivityState(NamedItem activityState);

    @Nullable
    NamedItem takeActivityState();

    void putFragmentState(FragmentState2 fragmentState, String tag);

    @Nullable
    FragmentState2 getFragmentState(String tag);

    @Nullable
    FragmentState2 removeFragmentState(String tag);

    @Nullable
    Bundle removeBundle(String tag);

    void startTask(BaseTask task);

    void startTaskAsync(BaseTask task);

    /** Forgets that the task runs, so it can be started again; its late result is still delivered. */
    void stopTask(BaseTask task);

    void dockReceiver(String receiver);
}
