package app.request;

/**
 * Result of a background task, delivered to the screen named by receiver. Every request class
 * of this package extends it to carry its own data.
 */
public class TaskResult {
    private final String receiver;
    private final String taskName;
    private final RequestType requestType;
    private final boolean success;

    public TaskResult(String receiver, String taskName, RequestType requestType, boolean success) {
        this.receiver = receiver;
        this.taskName = taskName;
        this.requestType = requestType;
        this.success = success;
    }

    /** @return name of the screen the result is for. */
    public String getReceiver() {
        return receiver;
    }

    /** @return name of the task that produced the result. */
    public String getTaskName() {
        return taskName;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public boolean isSuccess() {
        return success;
    }
}
