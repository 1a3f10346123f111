/*
 * Gives every raw-SQL helper subclass one database, fixed at construction, which it reaches
 * through getDatabase().
 */
package app.items;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

/**
 * Base of the raw-SQL helpers: the database they query.
 */
public abstract class AttributeStore {

    private final SupportSQLiteDatabase database;

    protected AttributeStore() {
        // The no-argument form uses the writable database of the shared AppDatabase's open helper.
        this(AppDatabase.shared().getOpenHelper().getWritableDatabase());
    }

    protected AttributeStore(SupportSQLiteDatabase database) {
        this.database = database;
    }

    public SupportSQLiteDatabase getDatabase() {
        return database;
    }
}
