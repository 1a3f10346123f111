package app.items;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import model.CachedItem;

/**
 * Raw-SQL lookups on contacts, groups and the groups the user may join.
 */
public class ContactDao extends AttributeStore {

    public ContactDao() {
        super();
    }

    public ContactDao(SupportSQLiteDatabase database) {
        super(database);
    }

    /**
     * The contact's external user id in the group (its groupmember row); null when it is not a
     * member.
     */
    public String getExtUserId(Long contactId, Long groupId) {
        Cursor cursor = getDatabase().query("SELECT extUserId FROM groupmember WHERE contactId = ? AND groupId = ? LIMIT 1",
                new Object[]{contactId, groupId});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean contactExists(Long contactId) {
        return exists("SELECT 1 FROM contact WHERE contactId = ? LIMIT 1", contactId);
    }

    public boolean groupExists(Long groupId) {
        return exists("SELECT 1 FROM groups WHERE groupId = ? LIMIT 1", groupId);
    }

    private boolean exists(String sql, Long id) {
        if (id == null) return false;
        Cursor cursor = getDatabase().query(sql, new Object[]{id});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The groups the user may join (new_spots), by group name.
     */
    public List<CachedItem> getAll() {
        List<CachedItem> items = new ArrayList<>();
        Cursor cursor = getDatabase().query("SELECT groupId, name, contactId, contactName FROM new_spots ORDER BY name");
        try {
            while (cursor.moveToNext()) {
                CachedItem item = new CachedItem();
                item.id = cursor.getLong(0);
                item.spotId = cursor.getLong(0);
                item.groupName = cursor.getString(1);
                item.spotKey = cursor.getLong(2);
                item.contactName = cursor.getString(3);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Removes a group the user may join (by its group id).
     */
    public void delete(Long id) {
        getDatabase().execSQL("DELETE FROM new_spots WHERE groupId = ?", new Object[]{id});
    }
}
