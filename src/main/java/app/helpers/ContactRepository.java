/*
 * Reads and writes contact, favorite and position data in the local database. Most reads take the
 * shared read lock from ReadWriteLocks and release it in a finally block, so it is released even
 * when the query throws. The favorite writes call the data access objects directly, without that
 * lock. getPositions builds a raw SQL query and folds its rows into a nested map of group,
 * position type and titles.
 */
package app.helpers;

import android.database.Cursor;
import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.ReadWriteLocks;
import app.permission.core.DatabaseHolder;

public final class ContactRepository {

    private static final String[] alphabetSections = {" ", "A", "B", "C",
            "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z"};

    /**
     * Stores linkedUser as the favorite contact id and vendor as the favorite id of the new
     * record.
     */
    public static final void addFavorite(Long contactId, Long linkedUser, Long vendor) {
        Favorite favorite = new Favorite();
        favorite.setContactId(contactId);
        favorite.setFavoriteContactId(linkedUser);
        favorite.setFavoriteId(vendor);
        AppDatabase.shared().favoriteDao().insert(favorite);
    }

    public static Favorite getFavorite2(Long contactId, Long currentUserId) {
        try {
            ReadWriteLocks.getInstance().lockRead();
            // The return happens inside try, so the finally block unlocks only after the query has
            // completed.
            return AppDatabase.shared().favoriteDao().getFavorite(contactId, currentUserId);
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    public static final ComplexContact getComplexContact2(Long contactId) {
        try {
            ReadWriteLocks.getInstance().lockRead();
            return AppDatabase.shared().complexContactModel().getComplexContact(contactId);
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
    }

    public static final Contact getContact(Long contactId) {
        Contact contact;
        try {
            ReadWriteLocks.getInstance().lockRead();
            contact = AppDatabase.shared().contactModel().getContactByContactId(contactId);
            List<Photo> photos = AppDatabase.shared().photoModel().getPhotosByContactId(contactId);
            // The first photo returned becomes the representative one: both its full URL and its
            // thumbnail URL are copied onto the contact, which is otherwise left as loaded.
            if (photos.size() > 0) {
                Photo representativePhoto = photos.get(0);
                contact.setPhotoUrl(representativePhoto.getPhotoUrl());
                contact.setThumbnailUrl(representativePhoto.getThumbnailUrl());
            }
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }
        return contact;
    }

    /**
     * Returns active positions of contact resolveId as a map from "groupName##groupId" to a map
     * from position type name to position titles. Example: a row (Sales, 12, Regional, Manager)
     * adds "Regional" to result["Sales##12"]["Manager"]. A null group name or type name appears as
     * the text "null", because it is concatenated onto a string.
     */
    public static final Map<String, Map<String, List<String>>> getPositions(Long resolveId, Long searchAreaId) throws DCDirectoryException {
        Map<String, Map<String, List<String>>> retval = new HashMap<>();
        // A position counts as active when its start date is null or not after today and its end
        // date is null or not before today, compared as text against the date strftime formats.
        String sql = "SELECT DISTINCT " +
                " groups.name, " +
                " position_group.groupId, " +
                " position_group.name, " +
                " position_type.name " +
                " FROM position " +
                " LEFT JOIN position_type " +
                " ON position.positionTypeId = position_type.positionTypeId " +
                " LEFT JOIN position_mapping " +
                " ON position_type.positionTypeId = position_mapping.positionTypeId " +
                " LEFT JOIN position_group " +
                " ON position_group.positionGroupId = position_mapping.positionGroupId " +
                " LEFT JOIN groups ON position_group.groupId = groups.groupId " +
                " WHERE position.contactId = " + resolveId +
                " AND (position.startDate IS NULL OR position.startDate <= strftime('%Y:%m:%d', 'now') ) " +
                " AND (position.endDate IS NULL OR position.endDate >= strftime('%Y:%m:%d', 'now') ) ";
        // With a search area, only position types belonging to that group or to its top-level
        // group are kept.
        if (searchAreaId != null) {
            sql += " AND (  position_type.groupId = " + searchAreaId +
                    "  OR position_type.groupId IN   (SELECT groups.topLevelGroupId " +
                    "   FROM groups WHERE groupId = " + searchAreaId +
                    "   ) )";
        }
        // Rows come ordered by type name, then group name. The LinkedList of titles keeps that
        // order within each type, while the outer HashMaps keep no order.
        sql += " ORDER BY position_type.name, position_group.name ";

        Cursor cursor = null;
        try {
            ReadWriteLocks.getInstance().lockRead();
            cursor = DatabaseHolder.getInstance().runQuery(sql);
            if (cursor == null) {
                throw new DCDirectoryException("Failed to retrieve positions");
            }
            while (cursor.moveToNext()) {
                String groupKey = "" + cursor.getString(0);
                groupKey += "##" + cursor.getString(1);
                String positionTitle = cursor.getString(2);
                String positionTypeName = "" + cursor.getString(3);
                // Creates the inner map and the title list the first time a group key or type name
                // is seen.
                if (!retval.containsKey(groupKey)) {
                    retval.put(groupKey, new HashMap<String, List<String>>());
                }
                if (!retval.get(groupKey).containsKey(positionTypeName)) {
                    retval.get(groupKey).put(positionTypeName, new LinkedList<String>());
                }
                retval.get(groupKey).get(positionTypeName).add(positionTitle);
            }

        } catch (Exception e) {
            // Any failure, including the null-cursor exception above, is logged and passed to the
            // caller as a DCDirectoryException.
            Log.e("getpositions", e.getMessage());
            if (e instanceof DCDirectoryException) {
                throw (DCDirectoryException) e;
            }
            throw new DCDirectoryException("Failed to retrieve positions: " + e.getMessage());
        } finally {
            // The cursor is closed before the read lock is released.
            if (cursor != null) {
                cursor.close();
            }
            ReadWriteLocks.getInstance().unlockRead();
        }
        return retval;
    }

    public static final void removeFavorite(final Long contactId, final Long linkedUser) {
        AppDatabase.shared().favoriteDao().removeByContactId(contactId, linkedUser);
    }

    /**
     * Null ids leave the matching default unchanged, and an unknown favorite id makes the call do
     * nothing. The updated favorite is written back with the same insert call used by addFavorite.
     */
    public static void updateFavoriteDefaults(Long fvId, Long emailAttributeId, Long smsAttributeId, Long phoneAttributeId) {
        Favorite favorite = AppDatabase.shared().favoriteDao().getFavoriteByFavoriteId(fvId);
        if (favorite == null) {
            return;
        }
        if (emailAttributeId != null) {
            favorite.setDefaultEmailAttributeId(emailAttributeId);
        }
        if (phoneAttributeId != null) {
            favorite.setDefaultPhoneAttributeId(phoneAttributeId);
        }
        if (smsAttributeId != null) {
            favorite.setDefaultSMSAttributeId(smsAttributeId);
        }
        AppDatabase.shared().favoriteDao().insert(favorite);
    }
}
