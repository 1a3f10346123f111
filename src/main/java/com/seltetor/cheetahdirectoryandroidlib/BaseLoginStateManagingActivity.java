/*
 * Keeps a login screen's state across recreation in a fragment tagged "state_keeper". onCreate
 * finds or adds that fragment and hands restoreState the stored state, or null on a fresh start.
 * onPause writes currentState back. resumed is true only between onPostResume and onPause.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seltetor.cheetahdirectoryandroidlib.activity.BaseCheetahLoginActivity;

import interfaces.ConnectivityAware;
import app.contacts.NamedItem;
import app.task2.TaskFragment;
import state.FragmentState2;

public abstract class BaseLoginStateManagingActivity<AT extends NamedItem, FT extends FragmentState2> extends BaseCheetahLoginActivity
{
	protected ConnectivityAware taskStateKeeper;
	protected boolean resumed = false;

	public BaseLoginStateManagingActivity()
	{
		super();
	}

	public boolean isActivityResumed()
	{
		return resumed;
	}

	/**
	 * Returns true when the tagged fragment already existed, meaning a stored state can be taken;
	 * otherwise a new TaskFragment is added and false is returned.
	 */
	private boolean attachStateKeeper()
	{
		boolean recreated = true;
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("state_keeper");

		if (f == null)
		{
			recreated = false;
			f = new TaskFragment();
			fm.beginTransaction().add(f, "state_keeper").commit();
		}

		try
		{
			taskStateKeeper = (ConnectivityAware) f;
		}
		catch (ClassCastException e)
		{
			// A fragment under that tag that is not a ConnectivityAware fails here with a
			// ClassCastException naming it.
			throw new ClassCastException(f.toString() + " should implement ITaskAndStateKeeper intefrace");
		}
		return recreated;
	}

	protected abstract void restoreState(AT state);

	protected void saveState()
	{
		taskStateKeeper.setActivityState(currentState());
	}

	protected abstract AT currentState();

	@NonNull
	protected abstract AT createState();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (attachStateKeeper())
		{
			// Unchecked cast: the stored object must be the type currentState produced.
			restoreState((AT) taskStateKeeper.takeActivityState());
		}
		else
		{
			restoreState(null);
		}
	}

	@Override
	protected void onPause()
	{
		resumed = false;
		// Saving on every pause means the keeper holds the latest state whenever the activity is
		// recreated.
		saveState();
		super.onPause();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		resumed = true;
	}
}
