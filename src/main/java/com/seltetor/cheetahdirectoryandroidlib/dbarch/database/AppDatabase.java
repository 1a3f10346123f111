/*
 * Declares the Room database of every entity table, hands out one DAO per table, and keeps a
 * single process-wide instance opened lazily by getDatabase or shared. A Room callback creates the
 * raw-only tables on every open and records whether the file was just created or rebuilt by
 * destructive migration; getMode reports that state. The CacheDatabase methods run raw SQL through
 * Room's open helper, so they use the same database as the DAOs and see each other's writes.
 * removeAllData empties every table, while clearData empties the tables of one kind of data.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.AccessTypeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.AppSubItemDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.AttributeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.AttributeGroupDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.AttributeTypeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.CheckInItemDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.ComplexAttributeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.ComplexContactDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.ContactModelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.FavoriteDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.FeatureDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.GroupDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.GroupMemberDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.NewSpotDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.NotificationChannelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.PhotoDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.PositionDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.PositionGroupDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.PositionMappingDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.PositionTypeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.RApplicationDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.RecruitDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.RelationshipDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.RelationshipTypeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.StatusDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.StatusTypeDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.SyncStatsDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.SyncedModelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.UserAccountDataDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AccessType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Attribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Photo;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Position;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionGroup;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionMapping;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.PositionType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Relationship;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RelationshipType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.StatusType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncedModel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;

import java.util.HashSet;
import java.util.Set;

import app.database.CacheDatabase;

/**
 * The local copy of the directory. Room keeps the entity tables; the two tables read only by raw
 * SQL (my_features, app_cache) are created beside them. The same database answers the raw-SQL
 * CacheDatabase calls.
 */
@Database(entities = {
        AccessType.class, AppSubItem.class, Attribute.class, AttributeGroup.class, AttributeType.class,
        CheckInItem.class, ComplexAttribute.class, ComplexContact.class, Contact.class, Favorite.class,
        Feature.class, Group.class, GroupMember.class, NewSpot.class, NotificationChannel.class,
        Photo.class, Position.class, PositionGroup.class, PositionMapping.class, PositionType.class,
        RApplication.class, Recruit.class, Relationship.class, RelationshipType.class, Status.class,
        StatusType.class, SyncStats.class, SyncedModel.class, UserAccountData.class
}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase implements CacheDatabase {

    // The file name passed to Room; changing it opens a new, empty database and leaves the old
    // file behind.
    public static final String DATABASE_NAME = "cheetah_directory.db";

    /** Tables the code reaches only by raw SQL. */
    private static final String[] RAW_TABLES = {
            "CREATE TABLE IF NOT EXISTS my_features (feature_name TEXT NOT NULL, topLevelGroupId INTEGER NOT NULL, "
                    + "enabled INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (feature_name, topLevelGroupId))",
            "CREATE TABLE IF NOT EXISTS app_cache (applicationId INTEGER PRIMARY KEY NOT NULL, need_update INTEGER NOT NULL DEFAULT 0)"
    };

    // Set once under the class lock in getDatabase. It is volatile so that a thread reading it
    // outside the lock sees a fully built database.
    private static volatile AppDatabase instance;

    // Written by RawTablesCallback while Room first opens the file. It stays UNCHANGED when an
    // existing file opens with a matching schema.
    private volatile UpgradeStatus mode = UpgradeStatus.UNCHANGED;

    // Room generates the implementations of these accessors, and repeated calls return the same
    // DAO object.
    public abstract RApplicationDao applicationModel();

    public abstract GroupDao groupModel();

    public abstract GroupMemberDao groupMemberModel();

    public abstract ContactModelDao contactModel();

    public abstract ComplexContactDao complexContactModel();

    public abstract ComplexAttributeDao complexAttributeModel();

    public abstract AttributeDao attributeModel();

    public abstract AttributeTypeDao attributeTypeModel();

    public abstract AttributeGroupDao attributeGroupModel();

    public abstract PhotoDao photoModel();

    public abstract AppSubItemDao appSubItemModel();

    public abstract FeatureDao featureModel();

    public abstract FavoriteDao favoriteDao();

    public abstract PositionDao positionModel();

    public abstract PositionTypeDao positionTypeModel();

    public abstract PositionGroupDao positionGroupModel();

    public abstract PositionMappingDao positionMappingModel();

    public abstract RelationshipDao relationshipModel();

    public abstract RelationshipTypeDao relationshipTypeModel();

    public abstract StatusDao groupStatusModel();

    public abstract StatusTypeDao statusTypeModel();

    public abstract AccessTypeDao accessTypeModel();

    public abstract RecruitDao recruitModel();

    public abstract NotificationChannelDao notificationChannelModel();

    public abstract NewSpotDao newSpotModel();

    public abstract UserAccountDataDao userAccountData();

    public abstract SyncedModelDao syncedModelDao();

    public abstract SyncStatsDao syncStatsModel();

    public abstract CheckInItemDao checkInItemModel();

    /**
     * The app's database, opened on first use with the application context.
     */
    public static AppDatabase getDatabase(Context context) {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the second check inside the lock stops two first callers from both building it.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an activity.
                    // Queries are allowed on the main thread, and a version mismatch without a
                    // migration drops and recreates the tables instead of failing. Room builds
                    // without opening the file, so instance is assigned before any callback runs.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .addCallback(new RawTablesCallback())
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * The app's database. Before any getDatabase(Context) call it is opened with the running
     * application (android.app.ActivityThread.currentApplication()).
     */
    public static AppDatabase shared() {
        // Reads the volatile field once into a local; the fast path returns without locking.
        AppDatabase db = instance;
        if (db != null) return db;
        // Falls back to the running application when no Context has been given yet.
        return getDatabase(currentApplication());
    }

    @SuppressLint("PrivateApi")
    private static Context currentApplication() {
        try {
            // Calls the static ActivityThread.currentApplication() by reflection, hence the null
            // receiver and the PrivateApi suppression.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an IllegalStateException that tells the caller to
            // open the database with a Context first.
            throw new IllegalStateException("AppDatabase.getDatabase(Context) was not called", e);
        }
    }

    private static class RawTablesCallback extends RoomDatabase.Callback {
        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            // instance is assigned before the first open, so the null check passes when Room
            // creates the file.
            if (instance != null) instance.mode = UpgradeStatus.CREATED;
        }

        @Override
        public void onDestructiveMigration(@NonNull SupportSQLiteDatabase db) {
            if (instance != null) instance.mode = UpgradeStatus.UPGRADED;
        }

        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            // Runs on every open rather than only in onCreate, because Room's schema does not
            // include these tables; IF NOT EXISTS makes the repeat a no-op when they already
            // exist.
            for (String sql : RAW_TABLES) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * Empties every table, the raw-SQL ones included.
     */
    public void removeAllData() {
        // clearAllTables empties only the entity tables Room knows about, so the two raw tables
        // are cleared by hand after it.
        clearAllTables();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM my_features");
        db.execSQL("DELETE FROM app_cache");
    }

    // ---- CacheDatabase: raw SQL on the same database

    @Override
    public void executeWritableQuery(String query) {
        // Runs any single statement on the writable database and returns nothing; reads go through
        // runQuery instead.
        getOpenHelper().getWritableDatabase().execSQL(query);
    }

    /**
     * Room writes straight into the tables, so there is no temporary data left to commit.
     */
    @Override
    public void finalizeUpdate() {
    }

    // Each kind deletes its own tables: CONTACT also empties complex_contact, and FEATURE also
    // empties the raw my_features table. A kind with no case deletes nothing.
    @Override
    public void clearData(DataKind dataKind) {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        switch (dataKind) {
            case CONTACT:
                db.execSQL("DELETE FROM contact");
                db.execSQL("DELETE FROM complex_contact");
                break;
            case RECRUIT:
                db.execSQL("DELETE FROM recruit");
                break;
            case FEATURE:
                db.execSQL("DELETE FROM feature");
                db.execSQL("DELETE FROM my_features");
                break;
            case FAVORITE:
                db.execSQL("DELETE FROM favorite");
                break;
            case STATUS:
                db.execSQL("DELETE FROM status");
                break;
            case ATTR_TYPE:
                db.execSQL("DELETE FROM attributetype");
                break;
            case GROUP:
                db.execSQL("DELETE FROM groups");
                break;
            case NEW_GROUPS:
                db.execSQL("DELETE FROM new_spots");
                break;
            case NOTIFICATION_CHANNELS:
                db.execSQL("DELETE FROM notification_channels");
                break;
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of deleted rows.
        return getOpenHelper().getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    @Override
    public UpgradeStatus getMode() {
        // Opening the writable database first makes Room run its create or migration callbacks, so
        // mode is settled before it is read.
        getOpenHelper().getWritableDatabase();
        return mode;
    }

    /**
     * The top-level groups the user switched off.
     */
    @Override
    public Set<Long> getOffTopGroups() {
        Set<Long> ids = new HashSet<>();
        // Top-level groups are rows whose groupId equals topLevelGroupId, and isGroupOn = 0 marks
        // them as switched off.
        Cursor cursor = runQuery("SELECT groupId FROM groups WHERE groupId = topLevelGroupId AND isGroupOn = 0");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            // The cursor is closed even when reading fails; callers of runQuery own the cursor
            // they get.
            cursor.close();
        }
        return ids;
    }

    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        return getOpenHelper().getReadableDatabase();
    }

    @Override
    public SupportSQLiteDatabase getRawDatabase() {
        return getOpenHelper().getWritableDatabase();
    }

    @Override
    public long insertData(ContentValues value, String tableName) {
        // CONFLICT_REPLACE overwrites a row with the same key; returns the new row id, or -1 when
        // the insert fails.
        return getOpenHelper().getWritableDatabase().insert(tableName, SQLiteDatabase.CONFLICT_REPLACE, value);
    }

    @Override
    public Cursor runQuery(String query) {
        // The caller must close the returned cursor.
        return getOpenHelper().getReadableDatabase().query(query);
    }

    @Override
    public Cursor getResultList(String table, String[] select_All, String selection, String[] selectionArgs, String sortOrder) {
        // Builds SELECT columns FROM table WHERE selection ORDER BY sortOrder, binding
        // selectionArgs to the ? placeholders.
        return getOpenHelper().getReadableDatabase().query(SupportSQLiteQueryBuilder.builder(table)
                .columns(select_All)
                .selection(selection, selectionArgs)
                .orderBy(sortOrder)
                .create());
    }

    @Override
    public int update(String table, ContentValues contentValues, String selection, String[] selectionArgs) {
        // On a constraint conflict the conflicting row is replaced; returns the number of rows
        // changed.
        return getOpenHelper().getWritableDatabase().update(table, SQLiteDatabase.CONFLICT_REPLACE, contentValues, selection, selectionArgs);
    }
}
