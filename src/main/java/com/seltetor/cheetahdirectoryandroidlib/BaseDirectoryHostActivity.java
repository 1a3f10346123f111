/*
 * Hosts the directory screens and turns broadcast intents into work on the UI thread. Account
 * intents go to the subclass's onAccountIntent, a sync start shows the progress view, a groups
 * sync step calls onGroupsRefresh, and error intents become an info dialog. onStart chooses
 * between a reload and an account refresh, using syncReloadRequested, SyncFlags.LOCK and the
 * static BaseCheetahHostActivity.skipAccountRefresh. It then matches the progress view to whether
 * SyncHelper reports a running sync. updateSyncState records the sync flags and may queue a
 * check-in sync.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.NavigationActivityViewModel;

import app.callbacks.SessionExtras;
import dialogs.GuestDialogFragment;
import dialogs.MemberDialogFragment;
import app.directory.SyncFlags;
import app.core.AppUtils;
import app.core.CrashlyticsUtils;

import java.util.Date;

public abstract class BaseDirectoryHostActivity extends BaseBroadcastReceivingActivity implements SessionExtras
{
	protected boolean dataLoaded = false;
	/**
	 * When true, the back key finishes the activity at once instead of going through the default
	 * key handling.
	 */
	protected boolean finishOnBack = false;
	/**
	 * When set, the next onStart runs onReloadRequired and skips the account refresh; onStart
	 * clears it once both checks have read it.
	 */
	protected boolean syncReloadRequested = false;
	protected boolean paused = false;

	protected NavigationActivityViewModel viewModel;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 with RESULT_OK re-runs the account handling with no intent, the same call
		// onStart makes for a refresh.
		if (requestCode == 5 && resultCode == RESULT_OK)
		{
			onAccountIntent(null);
		}
	}

	@Override
	protected void handleErrorIntent(final Intent intent)
	{
		// Integer.MIN_VALUE marks an intent without an error code, and such an intent is ignored
		// rather than shown.
		int errorCode = intent.getIntExtra("error_code", Integer.MIN_VALUE);
		
		if (errorCode == Integer.MIN_VALUE)
		{
			return;
		}
		
		postErrorCode(errorCode);
	}
	
	@Override
	protected void dispatchIntentToUi(final Intent intent)
	{
		// runOnUiThread makes the subclass handler run on the UI thread, whatever thread delivered
		// the broadcast.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onAccountIntent(intent);
			}
		});
	}
	
	protected abstract void onAccountIntent(Intent intent);
	
	@Override
	protected void onSyncStarted(Intent intent)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showProgress();
			}
		});
	}

	@Override
	protected void onSyncStep(Intent intent)
	{
		// Only the step named "sync_step_groups" triggers a refresh; every other step is ignored
		// here.
		if (intent.hasExtra("sync_step_name")
				&& "sync_step_groups".equals(intent.getStringExtra("sync_step_name")))
		{
			requestGroupsRefresh();
		}
	}

	/**
	 * With true, marks the initial sync done, sets the stopped flag to the inverse of the sync
	 * setting and may queue a check-in sync. With false, shows the progress view while sync is
	 * disabled and hides it once sync is enabled.
	 */
	protected void updateSyncState(boolean needsToReload)
	{
		if (needsToReload)
		{
			SyncFlags.setInitialSyncDone(true);
			SyncFlags.setStopped(!AppSettings.isSyncActive());

			// A launch whose extras carry "sync-reload" never queues a check-in here.
			if (extras == null || !extras.getBoolean("sync-reload"))
			{
				if (AppSettings.isCheckInSyncDue())
				{
					// The time is stamped before the request, so a second call does not queue
					// another check-in until one is due again.
					AppSettings.setLastCheckInSync(new Date());

					Bundle data = new Bundle();
					data.putLong("myContactId", getMyContactId());
					data.putString("token", getToken());
					
					SyncHelper.requestCheckInSync(this, data);

				}
			}
		}
		else
		{
			synchronized (SyncFlags.LOCK)
			{
				if (!SyncFlags.isSyncEnabled())
				{
					setProgressVisible(true);
				}
				else
				{
					setProgressVisible(false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		viewModel = new ViewModelProvider(this).get(NavigationActivityViewModel.class);
		CrashlyticsUtils.setCrashlyticsUser(AppSettings.getUserIdentifier());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && finishOnBack)
		{
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (syncReloadRequested || AppSettings.isReloadRequired())
		{
			// A reload clears the skip flag, so the account refresh below still runs unless
			// syncReloadRequested was what triggered the reload.
			BaseCheetahHostActivity.skipAccountRefresh = false;
			onReloadRequired();
		}

		// Refresh the account view only when no reload is pending or already handled
		synchronized (SyncFlags.LOCK)
		{
			if (SyncFlags.isSyncEnabled() && !syncReloadRequested && !BaseCheetahHostActivity.skipAccountRefresh)
			{
				onAccountIntent(null);
			}
		}

		syncReloadRequested = false;

		if(SyncHelper.isSyncRunning(this))
		{
			setProgressVisible(true);
		}
		
		else
		{
			setProgressVisible(false);
		}
	}

	public void requestGroupsRefresh()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onGroupsRefresh();
			}
		});
	}

	/**
	 * Empty hook for subclasses; requestGroupsRefresh always calls it on the UI thread.
	 */
	protected void onGroupsRefresh()
	{

		
	}

	public void postErrorCode(final int errorCode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showErrorCode(errorCode);
			}
		});
	}
	
	protected void showErrorCode(int errorCode)
	{
		// Without a network the connection message is shown whatever the code. With a network,
		// only -117, -116 and -115 get a dialog, and any other code just hides the progress.
		if (!AppUtils.isNetworkAvailable())
		{
			showInfoDialog(MemberDialogFragment.newInstance(getString(R.string.error_check_connection)));
		}
		else
		{
			switch (errorCode)
			{
				case -117:
					// Code -117 shows the message stored from the server.
					showInfoDialog(GuestDialogFragment.newInstance(AppSettings.getServerMessage()));
					break;
				case -116:
					showInfoDialog(MemberDialogFragment.newInstance(getString(R.string.error_check_connection)));
					break;
				case -115:
					showInfoDialog(GuestDialogFragment.newInstance(getString(R.string.apache_down_msg)));
					break;
			}
		}

		// Progress is hidden even when no dialog was shown.
		setProgressVisible(false);
	}

	protected void showProgress()
	{
		synchronized (SyncFlags.LOCK)
		{
			setProgressVisible(true);
		}
	}

	public void setProgressVisible(boolean v)
	{
		if (progressView != null)
		{
			if(v)
			{
				progressView.setVisibility(View.VISIBLE);
			}
			else
			{
				progressView.setVisibility(View.GONE);
			}
		}
	}

	protected void showInfoDialog(DialogFragment d)
	{
		// Nothing is shown while the activity is finishing or destroyed, or while an "infoDialog"
		// is attached. At most one such dialog is shown, and a newer message is dropped rather
		// than replacing it.
		if (!isFinishing())
		{
			if (isDestroyed())
			{
				return;
			}
			Fragment prev = getSupportFragmentManager().findFragmentByTag("infoDialog");

			if (prev != null)
			{
				return;
			}

			d.setCancelable(false);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(d, "infoDialog");
			// commitAllowingStateLoss lets the dialog be added after onSaveInstanceState, where
			// commit would throw, at the cost of the dialog possibly being lost.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Empty hook that onStart runs when a reload is requested or required; subclasses override it.
	 */
	public void onReloadRequired()
	{
		
	}
}
