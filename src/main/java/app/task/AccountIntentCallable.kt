package app.task

import app.permission.core.PreferencesManager
import app.request.RequestType
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper

/**
 * Refreshes the signed-in account when the main screen starts or a sync finishes: asks for a sync
 * of the stored contact's data. Without a stored contact and token it does nothing.
 */
class AccountIntentCallable : BaseTask(null) {

    override val type: RequestType? = null

    override fun runTask() {
        val prefs = PreferencesManager()
        val contactId = prefs.getContactId() ?: return
        val token = PreferencesManager.getDecryptedApiToken() ?: return
        SyncHelper.requestSyncForContact(contactId, token, false, false)
        success = true
    }
}
