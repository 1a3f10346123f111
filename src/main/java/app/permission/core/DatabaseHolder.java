package app.permission.core;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import app.database.CacheDatabase;

/**
 * Static access to the local database for the raw-SQL code, and the flag telling whether a sync
 * is writing to it.
 */
public final class DatabaseHolder {

    private static volatile boolean syncRunning;

    private DatabaseHolder() {
    }

    public static CacheDatabase getInstance() {
        return AppDatabase.shared();
    }

    public static CacheDatabase getDatabase() {
        return AppDatabase.shared();
    }

    public static CacheDatabase getCacheDatabase() {
        return AppDatabase.shared();
    }

    public static SupportSQLiteOpenHelper getOpenHelper() {
        return AppDatabase.shared().getOpenHelper();
    }

    public static void setSyncRunning(boolean running) {
        syncRunning = running;
    }

    public static boolean isSyncRunning() {
        return syncRunning;
    }
}
