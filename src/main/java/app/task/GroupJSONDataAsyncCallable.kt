/*
 * Downloads per-application JSON for two application types and stores the matching records in
 * Realm. sync records the download time, then runs the hierarchy-feed pass and then the
 * user-config-feed pass. Each pass loads the applications of its type from AppDatabase, builds a
 * signed URL for each application with authToken, fetches the response through a newly built
 * Retrofit service and saves it. Parsing failures surface as the type-specific parsing exceptions,
 * and any other failure in a pass is wrapped in GroupDataException or UserDataException. A throw
 * in the first pass stops the second from running.
 */
package app.task

import android.util.Log
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.GroupsDataContainerJSON
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.UserDataContainerJSON
import com.seltetor.cheetahdirectoryandroidlib.networking.moshi.MyMoshi
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM
import com.seltetor.cheetahdirectoryandroidlib.tasks.GroupDataException
import com.seltetor.cheetahdirectoryandroidlib.tasks.GroupDataParsingException
import com.seltetor.cheetahdirectoryandroidlib.tasks.UserDataException
import com.seltetor.cheetahdirectoryandroidlib.tasks.UserDataParsingException
import app.alerts.AlertManager
import app.api.VMSService
import app.core.SignedUrlBuilder
import app.items.ContactDao
import app.types.ApplicationType
import io.realm.Realm
import java.util.Date
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit

abstract class GroupJSONDataAsyncCallable(receiver: String?) : BaseTask(receiver ?: "") {

    /**
     * Read each time a signed URL is built during sync; it stays null unless it is assigned before
     * then.
     */
    var authToken: String? = null

    /**
     * Synchronises data with the server for [hierarchy_feed] application types.
     *
     * @param contactId contact id for which data is to be synced.
     */
    private fun syncHierarchyFeeds(contactId: Long) {
        try {
            val applicationsByAppType = AppDatabase.shared().run {
                applicationModel().getApplicationsByAppType(ApplicationType.HIERARCHY_FEED.typeName)
            }

            // Having no applications of this type means there is nothing to sync, and this is not
            // treated as an error.
            if (applicationsByAppType.isEmpty()) {
                Log.d(TAG, "No hierarchy_feed application")
                return
            }

            val contactDao = ContactDao()

            for (app in applicationsByAppType) {
                // When the application has no uid of its own, the contact's external user id in
                // the application's group is used instead.
                val uid = app.uid ?: contactDao.getExtUserId(contactId, app.groupID)
                val signedUrl = SignedUrlBuilder.buildSignedUrl(app, uid, app.extGroupID, contactId, authToken)
                val response = fetchGroupData(signedUrl)
                // A null groupID throws here, and the general catch below rethrows it as
                // GroupDataException.
                saveGroupData(app.groupID!!.toLong(), response, app.extGroupID)
            }
        } catch (e: GroupDataParsingException) {
            Log.e(TAG, "${e.message}\n$e", e)
            // Rethrow exception up.
            throw e
        } catch (e: Exception) {
            // Every other failure, including database and null errors, is wrapped so that callers
            // see a single group-data exception type.
            Log.e(TAG, "${e.message}\n$e", e)
            // Rethrow exception up.
            throw GroupDataException(e)
        }
    }

    /**
     * Same as [syncHierarchyFeeds]
     */
    private fun syncUserConfigFeeds(contactId: Long) {
        try {
            val applicationsByAppType = AppDatabase.shared().run {
                applicationModel().getApplicationsByAppType(ApplicationType.USER_CONFIG_FEED.typeName)
            }

            if (applicationsByAppType.isEmpty()) {
                Log.d(TAG, "No user_config_feed application")
                return
            }

            val contactDao = ContactDao()

            for (app in applicationsByAppType) {
                val uid = app.uid ?: contactDao.getExtUserId(contactId, app.groupID)
                val signedUrl = SignedUrlBuilder.buildSignedUrl(app, uid, app.extGroupID, contactId, authToken)
                val response = fetchUserData(signedUrl)
                // The wrapping matches the hierarchy pass: a null groupID ends up as
                // UserDataException.
                saveUserData(app.groupID!!.toLong(), response, app.extGroupID)
            }


        } catch (e: UserDataParsingException) {
            Log.e(TAG, "${e.message}\n$e", e)
            // Rethrow exception up.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}\n$e", e)
            // Rethrow exception up.
            throw UserDataException(e)
        }
    }

    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .build()
    }

    private fun createVmsService(baseUrl: String): VMSService {
        // The JSON format flag is joined with '&', so the signed URL must already carry a query
        // string.
        val url = "$baseUrl&uwectype=json"
        return Retrofit
                .Builder()
                .baseUrl(url)
                .client(createHttpClient())
                .addConverterFactory(MyMoshi.converterFactory())
                .build()
                .create(VMSService::class.java)
    }

    @Throws(GroupDataParsingException::class)
    private fun fetchGroupData(baseUrl: String): Response<GroupsDataContainerJSON> {
        val signedUrl = baseUrl
        val vmsService = createVmsService(baseUrl)

        val request: Response<GroupsDataContainerJSON>
        try {
            // The call runs synchronously on the current thread, and both network and conversion
            // errors become GroupDataParsingException. A non-2xx response does not throw and is
            // returned unchanged.
            request = vmsService.getGroupData(signedUrl).execute()
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}\n$e", e)
            throw GroupDataParsingException(e)
        }

        return request
    }

    @Throws(UserDataParsingException::class)
    private fun fetchUserData(baseUrl: String): Response<UserDataContainerJSON> {
        val signedUrl = baseUrl
        val vmsService = createVmsService(baseUrl)

        val request: Response<UserDataContainerJSON>
        try {
            request = vmsService.getUserData(signedUrl).execute()
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}\n$e", e)
            throw UserDataParsingException(e)
        }

        return request
    }

    private fun saveGroupData(groupId: Long, response: Response<GroupsDataContainerJSON>, groupExtGrpId: String) {
        val realm = Realm.getDefaultInstance()
        // An unsuccessful response or a null body saves nothing and raises nothing, but the Realm
        // is still closed.
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                // Only records for this application's external group are kept. For example, three
                // groups of which one has extGroupId equal to groupExtGrpId give a single write.
                val groups = body.groups.filter { item -> groupExtGrpId == item.extGroupId }
                for (data in groups) {
                    try {
                        // Each record gets its own transaction, so a failure cancels only that
                        // record and the loop continues with the next one.
                        realm.beginTransaction()
                        realm.copyToRealmOrUpdate(GroupDataRM(data, groupId, realm))
                        realm.commitTransaction()
                    } catch (e: Exception) {
                        if (realm.isInTransaction) realm.cancelTransaction()
                        Log.e(TAG, "${e.message}\n$e", e)
                    }

                }

                // Fires once per successful response with a body, even when the filter kept no
                // records.
                AlertManager.notifyDataChanged()
            }
        }
        realm.close()
    }


    private fun saveUserData(groupId: Long, response: Response<UserDataContainerJSON>, groupExtGrpId: String) {
        val realm = Realm.getDefaultInstance()
        if (response.isSuccessful) {
            val body: UserDataContainerJSON? = response.body()
            if (body != null) {
                // Uses the same per-record filtering and transactions as saveGroupData, applied to
                // the groupData list.
                val groupsData = body.groupData.filter { item -> groupExtGrpId == item.extGroupId }

                for (data in groupsData) {
                    try {
                        realm.beginTransaction()
                        realm.copyToRealmOrUpdate(UserDataRM(groupId, data, realm))
                        realm.commitTransaction()
                    } catch (e: Exception) {
                        if (realm.isInTransaction) realm.cancelTransaction()
                        Log.e(taskName, e.message ?: "", e)
                    }

                }

                AlertManager.notifyDataChanged()
            }
        }
        realm.close()
    }

    fun sync(contactId: Long) {
        // The timestamp is stored before either pass runs, so it is updated even when a pass
        // throws.
        state.setLastJsonsDownload(Date())
        syncHierarchyFeeds(contactId)
        syncUserConfigFeeds(contactId)
    }

    companion object {

        private val TAG = GroupJSONDataAsyncCallable::class.java.name
    }
}
