/*
 * Uploads pending user data to every contact-update application and keeps a per-group record of
 * failed uploads so they can be retried on later runs. doWork reads the state flag, contact id and
 * decrypted token from PreferencesManager. It then walks the applications under a lock, first
 * retrying any earlier failure for the app's group and then sending the current data. Apps whose
 * upload succeeded get one batch request, and the failure map is saved at the end. Every upload
 * goes through uploadUserData, which needs createHashRequest to sign it.
 */
package com.seltetor.cheetahdirectoryandroidlib.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import api.DirectoryService
import app.core.AppUtils
import app.core.CrashReporter
import app.core.SignedUrlBuilder
import app.helpers.DirectoryFacade
import app.items.ContactDao
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException
import app.types.ApplicationType
import userdata.FailedUploads
import userdata.UserData

class SendUserDataWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val uploadManager = PreferencesManager()
    private val lock = Any()
    /**
     * Set at the start of doWork and read by the upload helpers, so those helpers must run only
     * after doWork has filled these fields.
     */
    private var userId: Long? = null
    private var token: String? = null
    override fun doWork(): Result {

        // While virgin is true, userData and failedUploads stay null, so no retries run and no
        // failures are recorded. An upload can still happen, with null data, when a contact field
        // exists.
        val virgin = uploadManager.getDcState()
        userId = uploadManager.getContactId()
        token = PreferencesManager.getDecryptedApiToken()

        var userData: UserData? = null
        var failedUploads: FailedUploads? = null

        // The pending data is always pulled, but only used once the state is no longer virgin
        val userDataPair = uploadManager.getUserDataPair()
        if (!virgin) {
            userData = userDataPair.first
            failedUploads = userDataPair.second
        }

        val applicationTypes = mutableListOf<String>(ApplicationType.CONTACT_UPDATE.typeName)
        val applications = DirectoryFacade.getApplicationsByTypes(applicationTypes)

        val contactUpdateApps = mutableListOf<RApplication>()

        synchronized(lock) {

            for (app in applications) {

                val groupIdToUse = app.groupID
                // The retry runs before the new upload, and its entry is removed only if the retry
                // succeeds.
                removeFailedUpload(failedUploads, app)

                val userDataToSend = userData
                // With null data the upload still goes out when the preferences hold any contact
                // field, sending null props.
                if (userDataToSend != null || AppUtils.hasAnyContactField(uploadManager)) {
                    if (!uploadUserData(userDataToSend, app, false)) {
                        recordFailedUpload(failedUploads, userDataToSend, groupIdToUse!!)
                    } else {
                        contactUpdateApps.add(app)
                    }
                    // This clears only the stored pending data. The local userData still holds the
                    // object, so later apps in the loop receive the same data.
                    uploadManager.saveUserDataToUpload(null)
                }
            }

            // Runs once after the loop and still under the lock, with only the apps whose upload
            // succeeded. Its result is ignored here.
            uploadBatch(contactUpdateApps)

        }

        // Saves the map as changed by this run: retried entries removed and new failures added or
        // bumped.
        uploadManager.saveFailedUploads(failedUploads)

        // Success is reported even when uploads fail; failures are carried to the next run only
        // through the saved map.
        return ListenableWorker.Result.success()
    }

    private val logTag = "SendUserDataIS"

    private fun recordFailedUpload(
        failedUploads: FailedUploads?, userData: UserData?, groupId: Long
    ) {
        // Nothing is recorded without data. A null failedUploads, as in the virgin state, also
        // skips recording.
        if (userData == null) {
            return
        }
        val localFailedUploads = failedUploads ?: return
        if (localFailedUploads.userDataByGroupIds == null) {
            localFailedUploads.userDataByGroupIds = HashMap()
        }
        val userDataByGroupIds = localFailedUploads.userDataByGroupIds!!
        // For example, if group 5 already holds retryCount 2 and fails again, it gets a new entry
        // with retryCount 3 and the current login fields.
        if (userDataByGroupIds.containsKey(groupId)) {
            // A copy: the same pending object is recorded for every failing group, so bumping it
            // would change the other groups' entries too.
            val entry = UserData()
            entry.loginCount = userData.loginCount
            entry.loginDate = userData.loginDate
            entry.retryCount = userDataByGroupIds[groupId]!!.retryCount + 1
            userDataByGroupIds[groupId] = entry
        } else {
            userDataByGroupIds[groupId] = userData
        }
    }

    private fun removeFailedUpload(failedUploads: FailedUploads?, app: RApplication) {

        val userData = failedUploads?.userDataByGroupIds?.get(app.groupID)
        userData?.let {
            if (uploadUserData(it, app, true)) {
                failedUploads?.userDataByGroupIds?.remove(app.groupID)
            }
        }
    }

    private fun createHashRequest(app: RApplication): SignedUrlBuilder.SignedParams? {
        // Falls back to the external user id looked up by contact id and group when the app has no
        // uid.
        val tempUid = if (app.uid != null) app.uid else ContactDao().getExtUserId(userId, app.groupID)
        var signedParams: SignedUrlBuilder.SignedParams? = null
        try {
            signedParams =
                SignedUrlBuilder.createSignedParams(null, app, tempUid, app.extGroupID, userId, token)
        } catch (ex: HashRequestException) {
        }

        return signedParams
    }

    private fun uploadUserData(userData: UserData?, app: RApplication, isFailed: Boolean): Boolean {
        val signedParams = createHashRequest(app) ?: return false

        return try {
            val signedUri = signedParams.url
            val extGroupId = app.extGroupID
            // Only loginDate is sent as props; loginCount is not.
            val props = userData?.loginDate
            val queryParams = signedParams.toMap()
            val result = DirectoryService.sendContactUpdate(
                signedUri, userId, extGroupId, props, queryParams, isFailed)
            // Counts as success only for a non-null result whose isSuccess is true. Any exception
            // is reported and counts as failure.
            result != null && result.isSuccess
        } catch (ex: Exception) {
            CrashReporter.recordThrowable(ex)
            false
        }

    }

    private fun uploadBatch(contactUpdateApps: List<RApplication>?): Boolean {
        // An empty or null list returns true without a network call.
        if (contactUpdateApps.isNullOrEmpty()) {
            return true
        }
        try {
            val result = DirectoryService.getContactProps(userId, token, contactUpdateApps)
            // Only a successful result resets hide settings and reloads the snapshot. A failed
            // result or an exception returns false.
            if(result?.isSuccess==true){
                uploadManager.resetHideSettings()
                uploadManager.loadSnapshot()

                return true
            }

        } catch (ex: Exception) {
            // ignore exceptions here
        }
        return false
    }
}
