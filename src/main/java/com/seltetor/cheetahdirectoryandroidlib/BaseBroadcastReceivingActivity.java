/*
 * Routes SyncHelper's sync broadcasts to abstract hooks while the activity is visible. The
 * receiver is registered in onStart and unregistered in onStop, so broadcasts sent while the
 * activity is stopped never reach the hooks. Each of the four actions goes to exactly one hook,
 * and a finished sync goes to dispatchIntentToUi. onCreate reads the launch extras before any
 * receiver is registered.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Receives the sync broadcasts (SyncHelper's started, step, finished and error actions) while the
 * activity is started and hands each to its hook. The launch extras and the signed-in contact id
 * are kept for the subclasses.
 */
public abstract class BaseBroadcastReceivingActivity extends BaseCheetahHostActivity
{
	@Nullable
	protected Bundle extras;
	@Nullable
	protected View progressView;

	/**
	 * One receiver instance is kept for the activity's life because unregisterReceiver must be
	 * given the same object that registerReceiver got.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DCApplication app = DCApplication.getInstance();
			String action = intent.getAction();
			// The known action string is the receiver of equals, so an intent with a null action
			// matches no branch and is ignored.
			if (app.getSyncErrorAction().equals(action))
			{
				handleErrorIntent(intent);
			}
			else if (app.getSyncStartedAction().equals(action))
			{
				onSyncStarted(intent);
			}
			else if (app.getSyncStepAction().equals(action))
			{
				onSyncStep(intent);
			}
			else if (app.getSyncFinishedAction().equals(action))
			{
				dispatchIntentToUi(intent);
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		if (extras != null)
		{
			// The current myContactId is the default, so a launch without the extra keeps the
			// value already held.
			myContactId = extras.getLong("myContactId", myContactId);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DCApplication app = DCApplication.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(app.getSyncErrorAction());
		filter.addAction(app.getSyncStartedAction());
		filter.addAction(app.getSyncStepAction());
		filter.addAction(app.getSyncFinishedAction());
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it; older versions take no such flag.
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(syncReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		// This call pairs with the registration in onStart, and unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(syncReceiver);
		super.onStop();
	}

	protected abstract void handleErrorIntent(Intent intent);

	protected abstract void dispatchIntentToUi(Intent intent);

	protected abstract void onSyncStarted(Intent intent);

	protected abstract void onSyncStep(Intent intent);
}
