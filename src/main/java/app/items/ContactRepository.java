package app.items;

import android.database.Cursor;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces.IContact;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the posters and groups an item list names by external id to the local contacts and
 * groups.
 */
public class ContactRepository extends AttributeStore {

    /**
     * The local contact with this id; null when the contact is not in the directory.
     */
    public IContact createContact(Long contactId, String extUserId, Long groupId) {
        return updateContact(contactId, extUserId, groupId);
    }

    /**
     * The local contact with this id; null when the contact is not in the directory.
     */
    public IContact updateContact(Long contactId, String extUserId, Long groupId) {
        if (contactId == null) return null;
        return AppDatabase.shared().complexContactModel().getComplexContact(contactId);
    }

    /**
     * The contact whose membership in the group (or in its top-level group) has this external
     * user id; null when none has.
     */
    public Long findContactId(String extUserId, Long groupId) {
        Cursor cursor = getDatabase().query("SELECT gm.contactId FROM groupmember gm WHERE gm.extUserId = ? "
                + "AND (gm.groupId = ? OR gm.groupId = (SELECT topLevelGroupId FROM groups WHERE groupId = ?)) LIMIT 1",
                new Object[]{extUserId, groupId, groupId});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The name of the group with this id.
     */
    public String getContactName(Long groupId) {
        Cursor cursor = getDatabase().query("SELECT name FROM groups WHERE groupId = ?", new Object[]{groupId});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * External group id → local group id, for the groups of the group's top-level tree.
     */
    public Map<String, Long> getContactIds(Long groupId) {
        Map<String, Long> ids = new HashMap<>();
        Cursor cursor = getDatabase().query("SELECT extGroupId, groupId FROM groups WHERE extGroupId IS NOT NULL AND topLevelGroupId = "
                + "(SELECT topLevelGroupId FROM groups WHERE groupId = ?)", new Object[]{groupId});
        try {
            while (cursor.moveToNext()) {
                ids.put(cursor.getString(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
