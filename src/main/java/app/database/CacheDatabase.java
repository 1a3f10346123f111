package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Set;

/**
 * Access point for the local cache database. Read connections obtained from getReadableDatabase
 * are meant to be handed back through close().
 */
public interface CacheDatabase {

	/**
	 * Categories of cached data that clearData can wipe. Not every category maps to a single
	 * DbTable.
	 */
	enum DataKind {
		CONTACT, RECRUIT, FEATURE, FAVORITE, STATUS, ATTR_TYPE, GROUP, NEW_GROUPS, NOTIFICATION_CHANNELS
	};

	/**
	 * The mode of the upgrade that was performed
	 * 
	 * 
	 */
	enum UpgradeStatus {
		/**
		 * The database was newly created
		 */
		CREATED,
		/**
		 * The database was upgraded to a newer version
		 */
		UPGRADED,
		/**
		 * The database was downgraded to a older version
		 */
		DOWNGRADED,
		/**
		 * The database was not changed because it was the same version as the
		 * latest script
		 */
		UNCHANGED
	}

	/**
	 * Execute a raw query against the database
	 * 
	 * @param query
	 *            Query to run
	 */
	void	executeWritableQuery(String query);

	/**
	 * Invoke at the end of an 'init' activity to commit any temporary data.
	 */
	void	finalizeUpdate();

	/**
	 * Clear the stored data of the given kind.
	 */
	void	clearData(DataKind dataKind);

	/**
	 * Delete elements from the database.
	 * 
	 * @param table
	 *            Table name
	 * @param whereClause
	 *            Where statement
	 * @param whereArgs
	 *            Where bindings
	 * @return Deleted rows count
	 */
	int		delete(String table, String whereClause, String[] whereArgs);

	/**
	 * Get the cached performed mode
	 * 
	 * @return the mode that the database was upgraded with
	 */
	UpgradeStatus getMode();

    /**
     * Get a list of group ids retrieved during the last off-top sync
     */
    Set<Long> getOffTopGroups();

	/**
	 * Get a readable database. All resources obtained with this method should
	 * be returned via {@link #close()}.
	 * 
	 * @return A readable database connection
	 */
	SupportSQLiteDatabase getReadableDatabase();

	/**
	 * Get a raw writable database connection.
	 * 
	 * @return A writable database connection
	 */
	SupportSQLiteDatabase getRawDatabase();

	/**
	 * Insert data into the database.
	 * 
	 * @param value
	 *            Values to store
	 * @param tableName
	 *            Table name
	 */
	long insertData(ContentValues value, final String tableName);

	/**
	 * Run a given query and get the results
	 * 
	 * @param query
	 *            Query string
	 * @return List of values returned by the query
	 */
	Cursor runQuery(final String query);

	/**
	 * Call after the queries have been processed.
	 */
	void close();

	/**
	 * Queries one table with a column list, a selection whose placeholders are bound from
	 * selectionArgs, and a sort order. The Cursor is returned as is.
	 */
	Cursor getResultList(final String table, final String[] select_All, final String selection, final String[] selectionArgs, final String sortOrder);

	/**
	 * Update database column values
	 * 
	 * @param table
	 *            Table that a row will be updated in
	 * @param contentValues
	 *            Column values to set
	 * @param selection
	 *            Optional selection params
	 * @param selectionArgs
	 *            Selection values
	 * @return Updated row count
	 */
	int update(String table, ContentValues contentValues, String selection, final String[] selectionArgs);

}
