package events;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.R;

import api.DirectoryService;
import app.callbacks.ItemScreen;
import app.data.QueryResult;
import app.request.RequestType;
import app.request.TaskResult;
import app.task.BaseTask;

/**
 * Reporting of inappropriate content (feed posts, comments): wires a view so that a click asks
 * for confirmation and sends the report to the directory server, and tells the member how it
 * went. Not greenrobot's event bus.
 */
public class EventBus {

    private static EventBus instance;

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Clicking view asks whether to report the item; on OK the report task is started through
     * host. The result comes back to the screen named sourceKey (or host's name) as a
     * ReportContent task result.
     *
     * @param reportType "P" for a post, "C" for a comment.
     */
    public void request(final ItemScreen host, View view, final Long userId, final String token,
                        final String sourceKey, final String reportType, final String itemId,
                        final Long appId, final Long groupId, final String itemType,
                        final String utcDate, final String fromContactId, final String content) {
        view.setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.dialog_report_title)
                .setMessage(R.string.dialog_report_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> host.removeListener(
                        new ReportTask(sourceKey != null ? sourceKey : host.getName(), userId, token,
                                groupId, reportType, appId, itemId, itemType, utcDate,
                                fromContactId, content)))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /**
     * Tells the member whether their report was sent.
     */
    public void handle(Activity activity, TaskResult result) {
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, result.isSuccess() ? R.string.dialog_report_sent
                : R.string.dialog_report_failed, Toast.LENGTH_LONG).show();
    }

    private static class ReportTask extends BaseTask {
        private final Long userId;
        private final String token;
        private final Long groupId;
        private final String reportType;
        private final Long appId;
        private final String itemId;
        private final String itemType;
        private final String utcDate;
        private final String fromContactId;
        private final String content;

        ReportTask(String receiver, Long userId, String token, Long groupId, String reportType,
                   Long appId, String itemId, String itemType, String utcDate,
                   String fromContactId, String content) {
            super(receiver);
            this.userId = userId;
            this.token = token;
            this.groupId = groupId;
            this.reportType = reportType;
            this.appId = appId;
            this.itemId = itemId;
            this.itemType = itemType;
            this.utcDate = utcDate;
            this.fromContactId = fromContactId;
            this.content = content;
        }

        @Override
        public RequestType getType() {
            return RequestType.ReportContent;
        }

        @Override
        protected void runTask() throws Exception {
            QueryResult<Boolean> result = DirectoryService.updateContact(userId, token, groupId,
                    reportType, appId, itemId, itemType, utcDate, fromContactId, content);
            success = result.isSuccess() && Boolean.TRUE.equals(result.getValue());
        }
    }
}
