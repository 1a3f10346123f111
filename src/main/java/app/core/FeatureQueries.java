/*
 * Reads group upload permissions and per-group feature flags from the local cache database. Each
 * query runs under the shared read lock from ReadWriteLocks. Each method closes the cursor and
 * releases the lock on the way out, including when the query throws, and then rethrows. Ids are
 * joined straight into the SQL text, while feature names have their single quotes doubled. When no
 * rows match, results default to false or empty.
 */
package app.core;

import android.database.Cursor;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.database.CacheDatabase;
import app.permission.core.DatabaseHolder;

public class FeatureQueries {

    /**
     * Returns a two-element list, [canUploadPhoto, canUploadFile], for one membership. Any
     * positive column value counts as true. No matching row gives [false, false], and a null id
     * becomes "= null" in the SQL, which matches no row.
     */
    public static List<Boolean> getUploadPermissions(Long groupId, Long contactId) {
        String query = "SELECT canUploadPhoto, canUploadFile" + " FROM groupmember " + " WHERE groupmember.groupId = " + groupId + " AND groupmember.contactId = " + contactId;
        CacheDatabase database = DatabaseHolder.getDatabase();
        Cursor cursor = null;
        List<Boolean> arrayList = new ArrayList<>();
        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = database.runQuery(query);
            // Starts as false and is added twice when no row is found.
            Boolean canUploadFile = false;
            if (cursor != null && cursor.moveToNext()) {
                Boolean canUploadPhoto;
                if (cursor.getInt(0) > 0) {
                    canUploadPhoto = Boolean.valueOf(true);
                } else {
                    canUploadPhoto = Boolean.FALSE;
                }
                if (cursor.getInt(1) > 0) {
                    canUploadFile = Boolean.valueOf(true);
                }
                arrayList.add(canUploadPhoto);
                arrayList.add(canUploadFile);
            } else {
                arrayList.add(canUploadFile);
                arrayList.add(canUploadFile);
            }
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed and the read lock released before returning; the catch below
            // does the same, so the lock is freed on both paths.
            ReadWriteLocks.getInstance().unlockRead();
            return arrayList;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            throw e;
        }
    }

    /**
     * Looks at the contact's memberships in any group but reads only the first row the cursor
     * returns. When the contact belongs to several groups, the result depends on row order.
     */
    public static boolean canUploadPhoto(Long contactId) {
        String query = "SELECT canUploadPhoto FROM groupmember WHERE groupmember.contactId = " + contactId;
        CacheDatabase database = DatabaseHolder.getDatabase();
        Cursor cursor = null;
        boolean canUpload = false;
        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = database.runQuery(query);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    canUpload = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
                ReadWriteLocks.getInstance().unlockRead();
                return canUpload;
            } else if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            return false;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            throw e;
        }
    }

    public static Set<String> getShowPositionGroupIds() {
        return getEnabledGroupIds("contactsshowpositions");
    }

    /**
     * Collects the distinct topLevelGroupId values, read as strings, for which the named feature
     * is enabled. Gives an empty set when none are.
     */
    public static Set<String> getEnabledGroupIds(String featureName) {
        // Single quotes are doubled so the name stays inside the SQL string literal
        String query = "SELECT my_features.topLevelGroupId" + " FROM my_features " + " WHERE my_features.feature_name = '" + String.valueOf(featureName).replace("'", "''") + "' " + " AND my_features.enabled = 1";
        Set<String> hashSet = new HashSet<>();
        Cursor cursor = null;
        CacheDatabase database = DatabaseHolder.getDatabase();
        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = database.runQuery(query);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    hashSet.add(cursor.getString(0));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            return hashSet;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            throw e;
        }
    }

    public static boolean isContactsFilterEnabled(Long groupId) {
        return isFeatureEnabled("contactsfilterpositions", groupId);
    }

    /**
     * A row counts either when it is keyed by groupId itself or when it is keyed by the top-level
     * group of groupId. Only the first matching row's enabled value is read, so it decides the
     * result.
     */
    public static boolean isFeatureEnabled(String featureName, Long groupId) {
        // Single quotes are doubled so the name stays inside the SQL string literal
        String query = "SELECT my_features.enabled FROM my_features WHERE my_features.feature_name = '" + String.valueOf(featureName).replace("'", "''") + "' " + "AND ( my_features.topLevelGroupId = '" + groupId + "' OR " +
                " my_features.topLevelGroupId IN ( SELECT groups.topLevelGroupId FROM groups WHERE groups.groupId = " + groupId + ") )";
        CacheDatabase database = DatabaseHolder.getDatabase();
        Cursor cursor = null;
        boolean enabled = false;
        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = database.runQuery(query);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    enabled = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
                ReadWriteLocks.getInstance().unlockRead();
                return enabled;
            } else if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            return false;
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
            throw e;
        }
    }

    /**
     * Scans every feature whose name contains "feed". The outer join keeps features with no
     * matching group, and the isGroupOn test drops groups that are switched off. The first part of
     * the pair is all enabled feed names; the second maps each top-level group to its enabled
     * names. Example: rows (5, feed_a, 1), (5, feed_b, 0) and (7, feed_a, 1) give {feed_a} and {5:
     * {feed_a}, 7: {feed_a}}.
     */
    public static Pair<Set<String>, Map<Long, Set<String>>> getFeedFeatureMap() {
        CacheDatabase database = DatabaseHolder.getDatabase();
        Cursor cursor = null;
        Map<Long, Set<String>> hashMap = new HashMap<>();
        Set<String> hashSet = new HashSet<>();

        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = database.runQuery(
                    "  SELECT my_features.topLevelGroupId, " +
                            " my_features.feature_name, my_features.enabled " +
                            " FROM my_features " +
                            " LEFT OUTER JOIN groups " +
                            " ON my_features.topLevelGroupId = groups.groupId " +
                            " WHERE my_features.feature_name LIKE '%feed%' " +
                            " AND ( groups.isGroupOn is NULL" +
                            " or groups.isGroupOn = 1 ) ");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A group whose feed features are all disabled still gets an empty set in the
                    // map.
                    if (!hashMap.containsKey(Long.valueOf(cursor.getLong(0)))) {
                        hashMap.put(Long.valueOf(cursor.getLong(0)), new HashSet<>());
                    }
                    if (cursor.getInt(2) > 0) {
                        hashMap.get(Long.valueOf(cursor.getLong(0))).add(cursor.getString(1));
                        hashSet.add(cursor.getString(1));
                    }
                }
            }
        } finally {
            // The finally block releases the lock even if runQuery throws, and any exception then
            // passes through unchanged.
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
        }
        return Pair.create(hashSet, hashMap);
    }
}
