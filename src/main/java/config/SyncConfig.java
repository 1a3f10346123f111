package config;

/**
 * Sync settings shared by the sync helpers.
 */
public final class SyncConfig {

    /**
     * The default periodic sync interval in seconds (the unit ContentResolver.addPeriodicSync
     * takes): one day, the same span after which SyncHelper lets a periodic request through.
     */
    public static final Long DEFAULT_INTERVAL = 24L * 60L * 60L;

    private SyncConfig() {
    }
}
