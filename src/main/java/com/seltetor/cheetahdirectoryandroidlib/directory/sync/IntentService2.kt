package com.seltetor.cheetahdirectoryandroidlib.directory.sync

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import androidx.lifecycle.LifecycleService

/**
 * A lifecycle-aware intent service: every start intent (and every intent a subclass enqueues) is
 * handed to [doWork] in turn on one worker thread. Unlike IntentService, it does not stop itself
 * after the queue drains; subclasses call stopSelf when they are done.
 *
 * @param name names the worker thread
 */
abstract class IntentService2(private val name: String?) : LifecycleService() {

    private lateinit var workerThread: HandlerThread
    private lateinit var workerHandler: Handler

    protected abstract fun doWork(intent: Intent)

    override fun onCreate() {
        super.onCreate()
        workerThread = HandlerThread("IntentService2[$name]")
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        enqueueIntent(intent, startId)
        return START_NOT_STICKY
    }

    /** Queues the intent for [doWork] on the worker thread. */
    fun enqueueIntent(intent: Intent, startId: Int) {
        workerHandler.post { doWork(intent) }
    }

    override fun onDestroy() {
        workerThread.quitSafely()
        super.onDestroy()
    }
}
