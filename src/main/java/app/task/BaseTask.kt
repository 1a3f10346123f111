package app.task

import android.util.Log
import app.callback.TaskCallback
import app.core.AnalyticsTracker
import app.core.ReadWriteLocks
import app.permission.core.PreferencesManager
import app.request.RequestType
import app.request.TaskResult
import com.seltetor.cheetahdirectoryandroidlib.DCApplication

/**
 * This class specifies generic task implementation
 */
abstract class BaseTask(receiver: String?) {
    @JvmField
    val receiver: String = receiver ?: ""
    @JvmField
    var resultCode = 0
    private var running = true
    /**
     * @return tag name for task
     */
    open val taskName: String = javaClass.simpleName
    open val type: RequestType? = null
    @JvmField
    protected var dispatcher: TaskCallback? = null
    @JvmField
    protected var success = false
    protected val state = PreferencesManager()

    /**
     * Executes the task and returns a `boolean`
     *
     * @return `true` if the task completed successfully
     */
    fun execute(): Boolean {
        running = false
        // success is reset on every run; runTask has to set it to true itself, otherwise the run
        // reports failure.
        success = false
        // The finally block releases the read lock whether runTask returns or throws, so
        // exceptions from a task never leave the lock held.
        try {
            ReadWriteLocks.getInstance().lockRead()
            runTask()
        } catch (e2: Exception) {
            success = false
            // Reporting is wrapped in its own try so an error while logging never escapes
            // execute.
            try {
                AnalyticsTracker.logError(javaClass.simpleName, e2.message
                        ?: "asynctask", e2)
                Log.e(javaClass.simpleName, "Failed to execute async task", e2)
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, "Exc while logging to Flurry", e)
            }
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }

        synchronized(this) { running = true }
        return success
    }

    /**
     * Main task
     */
    @Throws(Exception::class)
    protected abstract fun runTask()

    /**
     * Default Behaviour - after completion of AsyncTask
     */
    open fun postResult() {
        // With no dispatcher set, the result is dropped.
        dispatcher?.dispatch(TaskResult(receiver, taskName, type, success))
    }

    fun setDispatcher(dispatcher: TaskCallback?) {
        this.dispatcher = dispatcher
    }

    fun getResourceString(id: Int): String {
        return DCApplication.instance.getString(id)
    }
}
