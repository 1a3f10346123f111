/*
 * Reads and updates cached application sub-items, calendar and feed metadata, contact names and
 * file-bucket comment and like columns in the local SQLite database. Most methods either build raw
 * SQL text for the inherited `database` handle or call the shared AppDatabase DAOs. Each call is
 * bracketed by the read side of the global ReadWriteLocks instance, released in a finally block so
 * a thrown exception cannot leave it held. The companion formatters turn lists, sets and long
 * arrays into parenthesised, comma-separated text for SQL IN clauses. serializeAppItems is the
 * main write path: it cancels the reminders of the stored sub-items, deletes those sub-items, then
 * stamps and inserts the new batch.
 */
package app.items

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.util.Log
import androidx.core.util.Pair
import app.types.ApplicationType
import app.core.AppUtils
import app.core.CrashReporter
import app.core.ReadWriteLocks
import app.model.ContactProfile
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils
import com.orhanobut.logger.Logger

/**
 * Keeps no fields of its own, so each call opens and closes its own cursor or DAO call and takes
 * and releases the lock itself.
 */
class ApplicationItemsCache : AttributeStore() {



    companion object {
        /**
         * Appends every element but the last followed by ", ", then the last followed by ")". For
         * example, ["x", "y"] gives "(x, y)", and null or empty input gives "()". Elements are
         * inserted as they are, so callers needing SQL string literals must quote them first, as
         * populateCommentPosters does.
         */
        fun formatList(strs: List<String>?): String {
            if (strs == null || strs.isEmpty()) { return "()" }
            var ret = "("
            var idx = 0
            while (idx < strs.size - 1) {
                ret += strs[idx++] + ", "
            }
            ret += strs[strs.size - 1] + ")"
            return ret
        }

        /**
         * Same layout as formatList. Element order follows the set's iteration order, captured by
         * toTypedArray.
         */
        fun formatSet(set: Set<String>?): String {
            if (set == null || set.isEmpty()) { return "()" }
            val strs: Array<String> = set.toTypedArray()
            var ret = "("
            var idx = 0
            while (idx < strs.size - 1) {
                ret += strs[idx++] + ", "
            }
            ret += strs[strs.size - 1] + ")"
            return ret
        }

        /**
         * Same layout for numbers: [3, 7] gives "(3, 7)". An empty array gives "()", which SQLite
         * accepts in an IN clause and which then matches no row.
         */
        fun formatLongArray(strs: LongArray?): String {
            if (strs == null || strs.isEmpty()) {
                return "()"
            }
            var ret = "("
            var idx = 0
            while (idx < strs.size - 1) {
                ret += strs[idx++].toString() + ", "
            }
            ret += strs[strs.size - 1].toString() + ")"
            return ret
        }

        @JvmStatic
        fun toSqlSet(set: Set<String>?): String {
            return formatSet(set)
        }
    }

    /**
     * Removes every stored sub-item of the application through the DAO.
     */
    private fun deleteSubItems(applicationId: Long) {
        try {
            ReadWriteLocks.getInstance().lockRead()
            AppDatabase.shared().appSubItemModel().deleteBy(applicationId)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Loads the application's stored sub-items and cancels the reminder of each one that has a
     * reminder time, keyed by its name and that time. A sub-item with a reminder time but a null
     * name throws NullPointerException here.
     */
    private fun scheduleReminders(applicationId: Long, subItemUrl: String) {
        val appSubItems = AppDatabase.shared().appSubItemModel().loadAppSubItems(applicationId)
        try {
            ReadWriteLocks.getInstance().lockRead()
            for (item in appSubItems) {
                val name = item.name
                val reminderTime = item.reminder_time_utc
                if (reminderTime != null) {
                    ReminderUtils.cancelReminderByTag(name!!, reminderTime)
                }
            }
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Returns distinct date prefixes of cached items that belong to applications whose type
     * matches 'calendar' in any letter case, ordered by date. A non-null appIds narrows the result
     * to those applications. The result is null only when the query yields no cursor, otherwise it
     * is a possibly empty list.
     */
    fun getCalendarDates(appIds: LongArray?): List<String>? {
        val ids = formatLongArray(appIds)
        val query = """
            SELECT DISTINCT substr(app_items_cache.date, 0, 8) 
            FROM app_items_cache 
            JOIN application ON app_items_cache.applicationId = application.applicationId 
            WHERE LOWER(application.type) = 'calendar' 
            ${ if (appIds != null) " AND application.applicationId IN $ids " else "" } 
            ORDER BY app_items_cache.date
        """
        var cursor: Cursor? = null
        var ret: MutableList<String>? = null
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(query)
            if (cursor != null) {
                ret = ArrayList()
                while (cursor.moveToNext()) {
                    ret.add(cursor.getString(0))
                }
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
        return ret
    }

    /**
     * Returns the distinct sub_type values of cached items for applications whose type equals
     * 'calendar' exactly. A non-null appIds restricts the query to those ids, just as in
     * getCalendarDates.
     */
    fun getCalendarSubTypes(appIds: LongArray?): List<String>? {
        val ids = formatLongArray(appIds)
        val query = """
            SELECT DISTINCT app_items_cache.sub_type 
            FROM app_items_cache 
            JOIN application ON app_items_cache.applicationId = application.applicationId 
            WHERE application.type = 'calendar' 
            ${ if (appIds != null) " AND application.applicationId IN $ids " else "" }
            ORDER BY app_items_cache.type 
        """
        var cursor: Cursor? = null
        var ret: MutableList<String>? = null
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(query)
            if (cursor != null) {
                ret = ArrayList()
                while (cursor.moveToNext()) {
                    ret.add(cursor.getString(0))
                }
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
        return ret
    }

    /**
     * Null appIds loads sub-groups across all applications, otherwise the DAO's filtered variant.
     * The finally block still runs before the value is handed back.
     */
    fun getFeedSubGroups(appIds: LongArray?): List<String> {
        try {
            ReadWriteLocks.getInstance().lockRead()
            return if (appIds == null) {
                AppDatabase.shared().appSubItemModel().loadFeedSubGroups()
            } else AppDatabase.shared().appSubItemModel().loadFeedSubGroups(appIds)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Reads only the first matching row. When no contact has this id, both parts of the pair are
     * null.
     */
    fun getContactName(contactId: Long): Pair<String?, String?> {
        val query = """
            SELECT firstName, lastName 
            FROM contact 
            WHERE contactId = $contactId
        """
        var cursor: Cursor? = null
        var firstName: String? = null
        var lastName: String? = null
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                firstName = cursor.getString(0)
                lastName = cursor.getString(1)
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
        return Pair.create(firstName, lastName)
    }

    /**
     * Converts each ApplicationType to its typeName before querying. groupId must be non-null or
     * the !! throws. Null names queries by group and types only, otherwise the names narrow the
     * result further.
     */
    fun getApplicationsByGroup(groupId: Long?, types: Array<ApplicationType>, names: List<String>?): List<RApplication>? {
        val sTypes = ArrayList<String>(types.size)
        for (type in types) {
            sTypes.add(type.typeName)
        }
        try {
            ReadWriteLocks.getInstance().lockRead()
            val appModel = AppDatabase.shared().applicationModel()
            if (names == null) {
                return appModel.getApplicationByGroupIdAndType(groupId!!, sTypes)
            } else {
                return appModel.getApplicationsByGroupIdAndTypesAndNames(groupId!!, sTypes, names)
            }
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Returns only the given ids that exist in the application table. For example, [1, 2, 9] with
     * rows 1 and 9 stored gives 1 and 9, in whatever order SQLite returns them, since there is no
     * ORDER BY.
     */
    fun filterExistingApplicationIds(appIds: Array<Long>?): Array<Long> {
        val result = ArrayList<Long>(if (appIds != null) appIds.size else 0)
        val sql = """ 
                SELECT DISTINCT a.applicationId
                FROM application AS a 
                WHERE a.applicationId IN (${AppUtils.joinIds(appIds)})
        """
        var cursor: Cursor? = null
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(sql)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0))
                }
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
        return result.toTypedArray()
    }

    /**
     * Same null/non-null split as getFeedSubGroups, for spot application types.
     */
    fun getSpotAppTypes(appIds: LongArray?): List<String> {
        try {
            ReadWriteLocks.getInstance().lockRead()
            return if (appIds == null) {
                AppDatabase.shared().appSubItemModel().loadSpotAppTypes()
            } else AppDatabase.shared().appSubItemModel().loadSpotAppTypes(appIds)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so the id is
     * compared as one string literal. Every row sharing that id is incremented. A NULL count stays
     * NULL, since NULL + 1 is NULL in SQL.
     */
    fun incrementCommentCount(fileBucketItemId: String?) {
        val sql = """
            UPDATE app_items_cache
            SET filebucket_comment_count = filebucket_comment_count + 1 
            WHERE filebucket_item_id = ${DatabaseUtils.sqlEscapeString(fileBucketItemId)}
        """
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
        } catch (sqle: SQLException) {
            Log.e("ApplicationProvider", "Failed to update last comment", sqle)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }

    }

    /**
     * A null id drops the WHERE clause, so every app_cache row is flagged. Otherwise the id is
     * spliced in unquoted, so "42" matches applicationId 42 as a number.
     */
    fun markNeedUpdate(applicationId: String?) {
        val sql = """
            UPDATE app_cache 
            SET need_update = 1 
            ${ if (applicationId != null) "WHERE applicationId = $applicationId" else "" }
        """.trimMargin()
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Replaces an application's cached sub-items. Old reminders are cancelled, the old rows are
     * deleted, and only then is the new batch handled. Insert failures are logged and reported to
     * CrashReporter rather than thrown.
     */
    fun serializeAppItems(appSubItems: List<AppSubItem>?, applicationId: Long, subItemUrl: String) {
        // Must run before deleteSubItems, because it reads the stored rows to know which reminders
        // to cancel.
        scheduleReminders(applicationId, subItemUrl)
        deleteSubItems(applicationId)
        val app = AppDatabase.shared().applicationModel().getApplicationByApplicationId(applicationId)
        // A null or empty list, or an id with no application row, stops here with the old
        // sub-items already gone.
        if (appSubItems != null && !appSubItems.isEmpty() && app != null) {
            Logger.d("${appSubItems.size} AppSubItems to insert in serializeAppItems")
           val appSubItemModel = AppDatabase.shared().appSubItemModel()
            ReminderUtils.scheduleSpotAppReminders(appSubItems)
            // Mutates the caller's objects so each row carries the owning application's id, type
            // and group before insertion.
            for (item in appSubItems) {
                item.applicationId = applicationId
                item.application_type = app.type
                item.groupId = app.groupId
            }
            try {
                ReadWriteLocks.getInstance().lockRead()
                appSubItemModel.insert(appSubItems)
                Logger.d("${appSubItems.size} AppSubItems inserted successfully")
            } catch (sqle: SQLException) {
                Log.e("ApplicationProvider", "Failed to insert data for table [app_items_cache]", sqle)
                Logger.e(sqle, "SQLException in serializeAppItems")
                CrashReporter.logError("SQLException in serializeAppItems", sqle)
            } finally {
                ReadWriteLocks.getInstance().unlockRead()
            }
        }
    }

    /**
     * Fills in contactId and a fallback photo URL on comments whose poster is a member of the
     * group. Comments by members with no photo row holding a non-null photoUrl match no row and
     * stay unchanged.
     */
    fun populateCommentPosters(comments: List<ContactProfile>, groupId: Long) {
        if (comments.isEmpty()) {
            return
        }
        val posterToComments = HashMap<String, MutableList<Int>>() // one poster may have written several comments
        val posterIds = ArrayList<String>(comments.size)
        // Builds the poster-to-index map. With posters A, B, A, the map is A→[0, 2] and B→[1].
        // posterIds keeps one entry per comment, so duplicates reach the IN list, which only
        // repeats a value.
        var idx = 0
        while (idx < comments.size) {
            val c = comments[idx]
            if (posterToComments[c.posted_by_id] == null) {
                posterToComments[c.posted_by_id] = ArrayList()
            }
            posterToComments[c.posted_by_id]!!.add(idx)
            posterIds.add(c.posted_by_id)
            idx++
        }
        // The subquery keeps one photo row per contact, so each member yields at most one row
        // here. Each extUserId is escaped before formatList joins the ids.
        val sql = """
            SELECT groupmember.extUserId, groupmember.contactId, photo.photoUrl
            FROM groupmember
                JOIN (SELECT * FROM photo WHERE photoUrl IS NOT NULL GROUP BY contactId)
            photo ON groupmember.contactId = photo.contactId
            WHERE groupmember.groupId = $groupId
            AND extUserId IN ${formatList(posterIds.map { DatabaseUtils.sqlEscapeString(it) })}
        """
        var cursor: Cursor? = null
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(sql)
            while (cursor != null && cursor.moveToNext()) {
                val extUserId = cursor.getString(0)
                val contactId = cursor.getLong(1)
                val photoUrl = cursor.getString(2)
                // Skips rows whose extUserId is not a key in the map.
                if (posterToComments[extUserId] == null) {
                    continue
                }
                // One result row updates every comment written by that poster, for example
                // comments 0 and 2 for A.
                for (idx2 in posterToComments[extUserId]!!) {
                    comments[idx2].setContactId(contactId)
                    comments[idx2].setFallbackPhotoUrl(photoUrl)
                }
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Overwrites the count outright, unlike incrementCommentCount, for every row with that
     * file-bucket id.
     */
    fun setCommentCount(filebucket_item_id: String, count: Int) {
        val sql = """
            UPDATE app_items_cache 
            SET filebucket_comment_count = $count
            WHERE filebucket_item_id = ${DatabaseUtils.sqlEscapeString(filebucket_item_id)}
        """
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
        } catch (sqle: SQLException) {
            Log.e("ApplicationProvider", "Failed to update last comment", sqle)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Renames the id on every row that carries the old one. Both values are escaped as string
     * literals.
     */
    fun updateFileBucketItemId(oldFileBucketItemId: String, fileBucketItemId: String) {
        val sql = """
            UPDATE app_items_cache
            SET filebucket_item_id = ${DatabaseUtils.sqlEscapeString(fileBucketItemId)}
            WHERE filebucket_item_id = ${DatabaseUtils.sqlEscapeString(oldFileBucketItemId)}
        """
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
        } catch (sqle: SQLException) {
            Log.e("ApplicationProvider", "Failed to update last comment", sqle)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * A null lastComment writes SQL NULL rather than any text, via the ?: fallback.
     */
    fun setLastComment(filebucket_item_id: String, lastComment: String?) {
        val sql = """
            UPDATE app_items_cache 
            SET filebucket_last_comment = ${lastComment?.let { DatabaseUtils.sqlEscapeString(it) } ?: "NULL"} 
            WHERE filebucket_item_id = ${DatabaseUtils.sqlEscapeString(filebucket_item_id)} 
        """
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
        } catch (sqle: SQLException) {
            Log.e("ApplicationProvider", "Failed to update last comment", sqle)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }
    }

    /**
     * Adds or removes the contact's like on a file-bucket item and returns the name form used,
     * which is never null. The contact lookup runs under its own lock before the update takes the
     * lock again.
     */
    fun updateLikes(filebucket_item_id: String, contactId: Long, plus: Boolean): String? {
        val query = """
            SELECT firstName, lastName 
            FROM contact 
            WHERE contactId = $contactId
        """
        var cursor: Cursor? = null
        var firstName: String?
        var lastName: String?
        try {
            ReadWriteLocks.getInstance().lockRead()
            cursor = database.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                    firstName = cursor.getString(0)
                    lastName = cursor.getString(1)
            } else {
                firstName = null
                lastName = null
            }
        } finally {
            cursor?.close()
            ReadWriteLocks.getInstance().unlockRead()
        }
        // With lastName "L" and firstName "F", likeName is "L, F" and likeNamePlus is "L, F; ". If
        // either part is missing, both are empty strings.
        val likeName = if (lastName != null && firstName != null) "$lastName, $firstName" else ""
                val likeNamePlus = if (likeName.isNotEmpty()) likeName + "; " else ""
        val itemId = DatabaseUtils.sqlEscapeString(filebucket_item_id)

        // A like increments the counter, sets the i_like flag and prepends "L, F; " to the
        // existing names, with NULL treated as ''. An unlike decrements the counter, clears the
        // flag and removes "L, F; " wherever it occurs.
        val sql = if (plus) { """
                UPDATE app_items_cache
                SET filebucket_likes = filebucket_likes + 1,
                filebucket_i_like = 1,
                filebucket_like_names = ${DatabaseUtils.sqlEscapeString(likeNamePlus)}|| IfNull(filebucket_like_names,'') 
                WHERE filebucket_item_id = $itemId
        """ } else { """
                UPDATE app_items_cache
                SET filebucket_likes = filebucket_likes - 1,
                filebucket_i_like = 0,
                filebucket_like_names = REPLACE( IfNull(filebucket_like_names,''), ${DatabaseUtils.sqlEscapeString("$likeName; ")}, '')
                WHERE filebucket_item_id = $itemId
        """ }
        try {
            ReadWriteLocks.getInstance().lockRead()
            database.execSQL(sql)
            // Because likes are always prepended with "; ", stored names normally end in "; ".
            // These two passes then remove "L, F;" and bare "L, F" when the name appears in a form
            // the first REPLACE did not match.
            if (!plus) {
                // cleanup if first or last
                val sql2 = """
                    UPDATE app_items_cache 
                    SET 
                    filebucket_like_names = REPLACE( IfNull(filebucket_like_names,''), ${DatabaseUtils.sqlEscapeString("$likeName;")}, '') 
                    WHERE filebucket_item_id = $itemId
                """
                database.execSQL(sql2)

                val sql3 = """
                    UPDATE app_items_cache
                    SET 
                    filebucket_like_names = REPLACE( IfNull(filebucket_like_names,''), ${DatabaseUtils.sqlEscapeString(likeName)}, '') 
                    WHERE filebucket_item_id = $itemId
                """
                database.execSQL(sql3)
            }
        } catch (sqle: SQLException) {
            Log.e("ApplicationProvider", "Failed to update last comment", sqle)
        } finally {
            ReadWriteLocks.getInstance().unlockRead()
        }

        // Returns "" when the contact's name was not found, and "L, F" style text otherwise.
        return likeName
    }
}
