/*
 * Hosts the sync adapter for the sync framework: one SyncAdapter, created once under LOCK and kept
 * in a static field, serves every instance, and onBind hands out its binder.
 */
package com.seltetor.cheetahdirectoryandroidlib.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.network.SyncAdapter;

public class SyncService extends Service
{

	private static SyncAdapter syncAdapter = null;
	private static final Object LOCK = new Object();

	@Override
	public IBinder onBind(final Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate()
	{
		synchronized (LOCK)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext(), false);
			}
		}
	}
}
