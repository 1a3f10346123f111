/*
 * Records directory synchronization runs as SyncStats rows and treats the most recent row as the
 * current run. A run counts as incomplete when no row exists or its end stamp is 0.
 */
package app.helpers;

import android.util.Log;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

public final class SyncStatsHelper { 

	public static final SyncStats getLastSyncStats2(){

		return AppDatabase.shared().syncStatsModel().getLastSyncStats();
	}
	
	public static final boolean isSyncIncomplete() throws DCDirectoryException{
		   
		SyncStats lastSyncStats = SyncStatsHelper.getLastSyncStats2();

		// Example: a last row with end stamp 0, meaning it started but never finished, returns
		// true.
		if(lastSyncStats == null || lastSyncStats.getEndStamp() == 0){
			return true;
		}				
		return false;		 
	}
	
	public static final void saveSyncStats(SyncStats stats) throws DCDirectoryException{
		
		SyncStats lastSyncStats = SyncStatsHelper.getLastSyncStats2();

		// Every branch inserts the given stats; the checks only decide which message is logged.
		if(lastSyncStats == null){
			Log.v("SyncStatsProviderHelper", "Current synchronization entry deleted from table");
			AppDatabase.shared().syncStatsModel().insert(stats);
		}
		else{
			
			// Check if synchronization not already completed. 
			if(lastSyncStats.getEndStamp() != 0) {
				Log.v("SyncStatsProviderHelper", "Directory synchronization already completed");
				AppDatabase.shared().syncStatsModel().insert(stats);
				return;
			}
		
			AppDatabase.shared().syncStatsModel().insert(stats);
		}
	}
	

	// Start synchronization.
	public static final void startSync(long timeStamp) throws DCDirectoryException{
		
		// Check if previous synchronization is completed.
		SyncStats lastSyncStats = SyncStatsHelper.getLastSyncStats2();
				
		// Only logs a warning; the new run is inserted either way.
		if(lastSyncStats != null && lastSyncStats.getEndStamp() == 0){   // consistency check
			Log.w("SyncStatsProviderHelper", "Warning: previous synchronization did not complete successfully");
		}
		
		SyncStats stats = new SyncStats();
		stats.setStartStamp(timeStamp);

		AppDatabase.shared().syncStatsModel().insert(stats);
	}

}
