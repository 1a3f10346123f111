package com.seltetor.cheetahdirectoryandroidlib.sync

import android.content.Context
import android.content.SyncResult
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import config.SyncConfig
import app.core.DebugLog
import app.permission.core.PreferencesManager

/**
 * Base synchronization helper which provides some common attributes and methods.
 */
@Suppress("IfThenToElvis")
abstract class BaseSyncHelper(mContext: Context) {
    /**
     * Holds the context of caller
     */
    protected var context: Context = mContext

    /**
     * Holds the sync state manager
     */
    @JvmField
    protected var syncState: PreferencesManager = PreferencesManager()

    /**
     * Holds the last sync time
     */
    @JvmField
    protected var lastSyncTime: Long? = null

    /**
     * Holds the sync key
     */
    @JvmField
    protected var syncKey: String? = null

    /**
     * Increments cumulative I/O errors on last sync result.
     *
     * @param result is the result to increment to
     */
    protected fun recordIoException(result: SyncResult?) {
        // A null result is ignored. Repeated calls on the same result keep adding to its I/O
        // exception count.
        if (result?.stats != null) {
            result.stats.numIoExceptions++
        }
    }

    /**
     * The tag is built from SyncHelper, so every subclass logs under that same tag.
     */
    companion object {
        /**
         * Debugging tag
         */
        @JvmField
        protected val TAG: String = DebugLog.tagFor(SyncHelper::class.java)

        /**
         * Gets the default interval.
         *
         * @param context is a context to refer to
         *
         * @return the default interval
         */
        @JvmStatic
        fun getDefaultInterval(context : Context?): Long {
            // The context is not used. Every caller gets the same SyncConfig.DEFAULT_INTERVAL
            // constant.
            return SyncConfig.DEFAULT_INTERVAL
        }

        /**
         * Gets a account type.
         *
         * @return a account type
         */
        @JvmStatic
        fun getSyncAccountType() : String {
            // Read from the application instance on each call rather than cached.
            return DCApplication.instance.accountType
        }
    }
}
