/*
 * Holds process-wide static sync switches and the time of the last recorded sync. Some setters
 * write under the shared LOCK and others do not, and isSyncEnabled reads without taking it.
 */
package app.directory;

import java.util.Date;

public class SyncFlags {
    /**
     * Background, foreground and sync switches start on, while initialSyncDone, stopped and
     * pendingSync start off.
     */
    private static boolean backgroundEnabled = true;
    private static boolean initialSyncDone = false;
    /**
     * Stays null until recordSyncTime is first called.
     */
    private static Date lastSyncTime = null;
    public static final Object LOCK = new Object();
    private static boolean foregroundEnabled = true;
    private static boolean syncEnabled = true;
    private static boolean stopped = false;
    private static boolean pendingSync = false;

    public static void setBackgroundEnabled(boolean value){
        backgroundEnabled = value;
    }

    public static void setInitialSyncDone(boolean value){
        synchronized (LOCK) {
            initialSyncDone = value;
        }
    }

    /**
     * Stamps the current wall-clock time.
     */
    public static void recordSyncTime(){
        lastSyncTime = new Date();
    }

    public static void setStopped(boolean value){
        synchronized (LOCK) {
            stopped = value;
        }
    }

    public static void setPendingSync(boolean value){
        pendingSync = value;
    }

    public static void setSyncEnabled(boolean value){
        synchronized (LOCK) {
            syncEnabled = value;
        }
    }

    public static boolean isSyncEnabled(){
        return syncEnabled;
    }

    public static void setForegroundEnabled(boolean value){
        synchronized (LOCK) {
            foregroundEnabled = value;
        }
    }
}
