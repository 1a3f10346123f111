package app.callback;

import app.request.TaskResult;

/**
 * Receives the result of a finished task.
 */
public interface TaskCallback {
    void dispatch(TaskResult result);
}
