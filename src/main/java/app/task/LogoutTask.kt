/*
 * Logs the current user out. runTask clears the cache and stored preferences, calls
 * ContactSyncClient with the contact id and token captured at construction, and then clears the
 * stored user account. success is always set once runTask finishes, because a CheetahException
 * from the remote call is only recorded and logged. postResult then dispatches a TaskResult of
 * type LogoutUser.
 */
package app.task

import android.util.Log
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException
import app.core.CrashReporter
import app.core.DebugLog
import app.directory.ContactSyncClient
import app.permission.core.PreferencesManager
import app.request.RequestType
import app.request.TaskResult
import app.cache.CacheManager

class LogoutTask(receiver: String?,
                 /**
                  * Contact id of current user.
                  */

                 private val myContactId: Long,
                 /**
                  * Auth token of current user.
                  */
                 private val token: String)
    : BaseTask(receiver) {

    private val action: RequestType = RequestType.LogoutUser

    override val type: RequestType
        get() = action

    companion object {
        private val TAG = DebugLog.tagFor(LogoutTask::class.java)
    }

    /**
     * The id and token are constructor fields, so clearing the preferences first does not affect
     * this call. Exception types other than CheetahException propagate out of runTask.
     */
    private fun logout() {
        val task = ContactSyncClient(myContactId, token)
        try {
            task.execute()
        } catch (e: CheetahException) {
            CrashReporter.recordThrowable(e)
            Log.d(TAG, e.toString())
        }

    }

    /**
     * Dispatch [TaskResult] to interested components.
     */
    override fun postResult() {
        dispatcher?.dispatch(TaskResult(receiver, taskName, type, success))
    }

    /**
     * Wipe out all internal data storage for current user.
     */
    override fun runTask() {
        CacheManager.clear()
        val preferences = PreferencesManager()
        preferences.logoutClear()
        preferences.clearContactAndToken()
        preferences.clearLoginType()
        logout()
        PreferencesManager.clearUserAccount()
        success = true
    }
}
