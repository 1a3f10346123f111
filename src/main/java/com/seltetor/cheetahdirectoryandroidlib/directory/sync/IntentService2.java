package com.seltetor.cheetahdirectoryandroidlib.directory.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.LifecycleService;

/**
 * An IntentService that is also a LifecycleOwner (its subclasses observe LiveData). Intents are
 * handled one at a time by doWork on a worker thread; the service may queue more itself through
 * enqueueIntent. Unlike IntentService it does not stop when the queue is empty: the subclass calls
 * stopSelf when its work is over.
 */
public abstract class IntentService2 extends LifecycleService {
    private final String name;
    private HandlerThread thread;
    private Handler workHandler;

    public IntentService2(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("IntentService2[" + name + "]");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        enqueueIntent(intent, startId);
        return START_NOT_STICKY;
    }

    /**
     * Queues intent for doWork on the worker thread.
     */
    public void enqueueIntent(final Intent intent, int startId) {
        workHandler.post(() -> doWork(intent));
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    protected abstract void doWork(Intent intent);
}
