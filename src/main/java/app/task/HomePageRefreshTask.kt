package app.task

import android.util.Log
import app.core.AppUtils
import app.permission.core.PreferencesManager
import app.request.RequestType
import app.request.TaskResult
import io.realm.Realm

/**
 * Refresh Task to sync updated data.
 */
class HomePageRefreshTask(receiver: String): GroupJSONDataAsyncCallable(receiver) {
    override val type: RequestType
        get() = RequestType.HomePageRefresh
    private var myContactId: Long = 0
    private lateinit var realm: Realm

    override fun postResult() {
        dispatcher?.dispatch(TaskResult(receiver, taskName, type, success))
    }

    override fun runTask() {
        realm = Realm.getDefaultInstance()
        try {
        val state = PreferencesManager()
        // A missing stored contact id throws, which execute reports as a failed run.
        myContactId = state.contactId ?: throw  Exception("myContactId is null")
        authToken = PreferencesManager.getDecryptedApiToken()

        // Cancel task if app is not online or is in maintenance mode
        if (!AppUtils.isNetworkAvailable()) return
        if (AppUtils.fetchMaintenanceInfo().maintenance) return
        try {
            sync(myContactId)
        } catch (exception: Exception) {
            Log.e(taskName, exception.message?:"Exception during downloading Group And User Data", exception)
            throw exception
        }
        } finally {
            realm.close()
        }
    }
}
