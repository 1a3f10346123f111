/*
 * Loads CachedItem rows through ContactDao on a readable database and deletes items by id.
 */
package app.helpers;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.items.ContactDao;
import model.CachedItem;
import app.permission.core.DatabaseHolder;

import java.util.List;

public class DataListCache {

    private static List<CachedItem> cache;

    public static void refresh (){
        // Replaces the whole static list. loadAll on its own returns a fresh list and leaves the
        // cache untouched.
        cache = loadAll();
    }

    public static void deleteItem(CachedItem item) {
        new ContactDao().delete(item.id);
    }

    public static List<CachedItem> loadAll(){
        SupportSQLiteDatabase readable = DatabaseHolder.getOpenHelper().getReadableDatabase();
        ContactDao c = new ContactDao(readable);
        return c.getAll();
    }
}
