package callbacks;

import app.request.TaskResult;
import model.FilterType;
import state.FragmentState2;

/**
 * A filter panel shown beside a list screen; the host passes it the options chosen in the bottom
 * box and its task results, and saves its state.
 */
public interface FilterListener {
    String getName();

    FragmentState2 packState();

    void onTaskCompleted(TaskResult result);

    void setSwitchState(int position, boolean apply);

    void applyOptions(int position, FilterType type);
}
