/*
 * Activates a user with a code sent by email or phone, then rebuilds local data from the server
 * response. runTask checks network and maintenance state, resets account data, calls the directory
 * service chosen by the activation method, and on success stores the primary contact, clears
 * Realm, syncs and picks a group before saving the returned contact id and token. Every failure
 * inside the request step is turned into an ErrorResult rather than thrown, and a JSON data error
 * also wipes stored login state. postResult packs the fields that runTask fills into a
 * ProfileRequest, so it only means something after execute has run.
 */
package app.task

import android.os.Bundle
import android.util.Log
import api.ApiRequests
import api.DirectoryService
import api.ErrorResult
import app.core.AppUtils
import app.core.CrashReporter
import app.data.QueryResult
import app.model.contact.ContactSnapshot
import app.permission.core.PreferencesManager
import app.request.ProfileRequest
import app.request.RequestType
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM
import com.seltetor.cheetahdirectoryandroidlib.tasks.JSONDataException
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import com.google.firebase.analytics.FirebaseAnalytics
import io.realm.Realm

class RegisterUserTask(
        receiver: String,
        private val code: String,
        private val number: String,
        private val method: String,
        private var myContactId: Long?,
        private val groupId: Long?
) : GroupJSONDataAsyncCallable(receiver) {
    /**
     * Set to true only once the upload result passes and the primary contact step finishes; every
     * failure path leaves it false.
     */
    private var registered = false
    private lateinit var realm: Realm
    /**
     * Holds either the service response or an ErrorResult, and stays null when the method matches
     * neither activation label.
     */
    private var result: QueryResult<ContactSnapshot>? = null

    override val taskName: String = "register_user_task"

    /**
     * Sends the same event as logSuccess with the success flag false; ITEM_ID becomes the text
     * "null" while myContactId is unset.
     */
    private fun logFailure(method: String) {
        FirebaseAnalytics.getInstance(DCApplication.instance)
                .logEvent("ActivateUser", Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "$myContactId")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "verify")
                    putBoolean(FirebaseAnalytics.Param.SUCCESS, false)
                    putString("method", method)
                })
    }

    private fun logSuccess(method: String) {
        FirebaseAnalytics.getInstance(DCApplication.instance)
                .logEvent("ActivateUser", Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, "$myContactId")
                    putString(FirebaseAnalytics.Param.ITEM_NAME, "verify")
                    putBoolean(FirebaseAnalytics.Param.SUCCESS, true)
                    putString("method", method)
                })
    }

    /**
     * Reads result, registered, myContactId and authToken as runTask left them.
     */
    override fun postResult() {
        val profileRequest = ProfileRequest(receiver, taskName, RequestType.Activation, success, result, code, registered, myContactId, authToken)
        dispatcher?.dispatch(profileRequest)
    }

    override fun runTask() {
        realm = Realm.getDefaultInstance()
        val prefs = PreferencesManager()
        // This outer try pairs with the finally that closes realm, so the early returns below also
        // release it.
        try {


        // Offline and maintenance cases set an error result and return normally, so execute does
        // not see an exception.
        if (!AppUtils.isNetworkAvailable()) {
            result = ErrorResult(-116)
            return
        }

        val maintenanceInfo = AppUtils.fetchMaintenanceInfo()
        if (maintenanceInfo.maintenance) {
            result = ErrorResult(-117, maintenanceInfo.message)
            return
        }

        // Clear Contact Account data if present
        UserAccountData.reset()

        // With a known group, every other stored group is deleted and the account is pointed at
        // that group before the request.
        if (groupId != null) {
            AppDatabase.shared().groupModel().deleteGroupsBesides(groupId)
            // Set the UserAccount data with stored group
            myContactId?.let { UserAccountData.updateUserData(it, groupId) }
        }

        try {
            // An unknown method leaves result null, so the isSuccess check fails and the attempt
            // is logged as a failure.
            result = when (method) {
                PreferencesManager.ActivationMethod.EMAIL.label -> DirectoryService.getOffTopGroupsInfoForUrl(number, code, myContactId, groupId)
                PreferencesManager.ActivationMethod.PHONE.label -> DirectoryService.getOffTopGroupsInfo(number, code, myContactId, groupId)

                else -> result // Do nothing in that case
            }

            if (result?.isSuccess == true) {
                val uploadResultPair = prefs.handleUploadResult(result, groupId)

                // A missing pair or a first value other than true returns early without logging a
                // failure.
                if (uploadResultPair == null || uploadResultPair.first != true) {
                    registered = false
                    return
                }

                logSuccess(method)
                prefs.setLastDatabaseVersion(42)

                val mPrimaryContact = result?.value?.primaryContact
                mPrimaryContact?.let { mPrimaryContact1 ->
                    AppDatabase.shared().contactModel().insert(mPrimaryContact1.contact)

                    // Failed inserts of groups, photos or positions are only recorded and do not
                    // stop registration; a failed contact insert above reaches the outer catch
                    // instead.
                    try {
                        if (mPrimaryContact1.groups != null) {
                            AppDatabase.shared().groupModel().insert(mPrimaryContact1.groups)
                        }
                        if (mPrimaryContact1.photos != null) {
                            AppDatabase.shared().photoModel().insert(mPrimaryContact1.photos)
                        }
                        if (mPrimaryContact1.positions != null) {
                            AppDatabase.shared().positionModel().insert(mPrimaryContact1.positions)
                        }
                    } catch (e: Exception) {
                        CrashReporter.recordThrowable(e)
                    }

                    try {
                        // A missing groupId falls back to the enabled top-level group, and the
                        // sync is aborted if neither exists.
                        val topLevelGroupId = groupId ?: AppDatabase.shared().groupModel().enabledTopLevelGroupId
                        ?: throw Exception("Group Exception is null")

                        // Fetch MyContactID
                        val contactId = myContactId ?: prefs.contactId ?: throw Exception("My Contact Exception is null")

                        // Realm is emptied first so the sync below fills it from scratch.
                        realm.clearAndCommit()     // Clearing database
                        authToken = uploadResultPair.second?.second?.first // signs the feed URLs
                        sync(contactId) // Fetches Data from server and syncs to local database

                        // Update User Account data
                        realm.where(GroupDataRM::class.java).sort("groupId").findFirst()?.let {
                            // The group with the lowest groupId in Realm wins; with no synced
                            // groups the top-level group is used.
                            UserAccountData.updateUserDataWithUIChosenGroup(it.groupId)
                        } ?: UserAccountData.updateUserDataWithUIChosenGroup(topLevelGroupId)
                    } catch (e: Exception) {
                        Log.e(taskName, e.message ?: "", e)
                        // Room data is wiped, and the rethrow reaches the outer catches of this
                        // method, which turn it into an ErrorResult.
                        AppDatabase.shared().removeAllData()
                        throw e
                    }
                }

                // Reached even when the response has no primary contact.
                registered = true
                // A null contact id inside the pair throws, and the generic catch below turns this
                // into an ErrorResult after registered was already set.
                if (uploadResultPair.second != null) {
                    // Fetch Contact Id
                    @Suppress("UNCHECKED_CAST")
                    val contactIDTokenPairIndex = uploadResultPair.second as androidx.core.util.Pair<Long?, androidx.core.util.Pair<String?, String?>?>
                    // Save Contact Id
                    myContactId = contactIDTokenPairIndex.first ?: throw Exception("No myContactID")
                    // Save Auth token
                    authToken = contactIDTokenPairIndex.second?.first
                    // Save Mobile No
                    val mobileNo = contactIDTokenPairIndex.second?.second
                    // Update static variables Account Data
                    UserAccountData.updateUserData(myContactId, mobileNo, groupId)

                    // Update Preference
                    if (authToken != null) prefs.setLoginType(PreferencesManager.LoginType.ANONYMOUS)
                }

                return
            }
            // Reached when the service returned a result that is not successful.
            logFailure(method)
            registered = false
        } catch (e2: CheetahException) {
            logFailure(method)
            // Only the error code of a CheetahException is kept.
            result = ErrorResult(e2.errorCode)
        } catch (e2: JSONDataException) {
            // A JSON data error clears stored contact, token, login type, sync state, API caches,
            // Room and Realm, so the next attempt starts without any account.
            e2.printStackTrace()
            logFailure(method)
            result = ErrorResult(e2.errorCode, e2.errorMessage)
            /* clearData */
            prefs.clearContactAndToken()
            prefs.clearLoginType()
            prefs.clearSyncState()
            ApiRequests.resetCachedValues()
            AppDatabase.shared().removeAllData()
            realm.clearAndCommit()
        } catch (e: Exception) {
            e.printStackTrace()
            logFailure(method)
            // Any other exception gives an ErrorResult built with no arguments.
            result = ErrorResult()
        }
        } finally {
            // Runs on every path, including the early returns for offline and maintenance.
            realm.close()
        }
    }

}
