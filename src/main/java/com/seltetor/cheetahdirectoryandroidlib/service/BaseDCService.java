/*
 * Minimal started-only service: binding returns null, and each start command goes to the
 * subclass's handleStart and is answered with START_STICKY, so the system may restart the service
 * after killing it.
 */
package com.seltetor.cheetahdirectoryandroidlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public abstract class BaseDCService extends Service {

    protected abstract void handleStart(Intent intent);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        return START_STICKY;
    }
}
