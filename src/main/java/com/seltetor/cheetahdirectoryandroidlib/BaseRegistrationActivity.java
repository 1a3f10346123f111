/*
 * Runs the registration and activation flow on the state-keeping login base. restoreState sets the
 * layout and makes this activity the task keeper's controller, and the flow starts in registration
 * mode. The fragment taking actions registers through setResult2 and leaves through setAdapter. It
 * is told before each fragment replacement, its packed state is saved with the activity's, and
 * task results addressed to it reach it first. onResume2 switches to activation, and onDestroy2
 * steps back or restarts registration.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.fragment.ActivationFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.RegistrationFragment;

import app.callbacks.DetailScreen;
import interfaces.ActivityCallbacks;
import interfaces.ContactListState;
import app.contacts.NamedItem;
import app.contacts.RegistrationStep;
import app.listing.ListAdapters;
import app.request.TaskResult;
import state.FragmentState2;
import app.task.BaseTask;

public abstract class BaseRegistrationActivity<AT extends NamedItem, FT extends FragmentState2> extends BaseLoginStateManagingActivity<AT, FT> implements DetailScreen
{
	protected boolean formChanged = false;
	protected ContactListState actionTaker;
	/**
	 * Decides which fragment and tag createInitialFragment and getFlowTag give.
	 */
	protected RegistrationStep flowMode = RegistrationStep.Registration;

	public BaseRegistrationActivity()
	{
		super();
	}

	@Override
	protected void restoreState(AT state)
	{
		setContentView(R.layout.activity_directory_entry_point);
		taskStateKeeper.setController(this);
	}

	protected Fragment createInitialFragment()
	{
		Fragment firstFragment;
		if (flowMode == RegistrationStep.Registration)
		{
			firstFragment = new RegistrationFragment();
		}
		else
		{
			firstFragment = new ActivationFragment();
		}
		return firstFragment;
	}

	protected String getFlowTag()
	{
		if (flowMode == RegistrationStep.Registration)
		{
			return "registration";
		}
		return "activation";
	}

	@Override
	public void onResume2()
	{
		flowMode = RegistrationStep.Activation;
		replaceFragment(new ActivationFragment(), "activation");
	}

	@NonNull
	@Override
	protected AT currentState()
	{
		return (AT) packNonConfigurationData();
	}

	@NonNull
	@Override
	protected AT createState()
	{
		return (AT) createNonConfigurationData();
	}

	@Override
	protected void saveState()
	{
		super.saveState();
		if (actionTaker != null)
		{
			taskStateKeeper.putFragmentState(actionTaker.packState(), actionTaker.getName());
		}
	}

	@Override
	public void setResult2(ActivityCallbacks actionTaker)
	{
		try
		{
			// A callback that is not a ContactListState fails with a ClassCastException naming it.
			this.actionTaker = (ContactListState) actionTaker;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(actionTaker.toString() + " must implement IRegActionTaker");
		}
	}

	/**
	 * Differs from replaceFragment only in the last flag passed to
	 * ListAdapters.replaceFragmentAnimated.
	 */
	public void replaceFragment2(Fragment f, String key)
	{
		if (actionTaker != null)
		{
			// The outgoing action taker is notified before the fragment transaction starts.
			actionTaker.onReplace();
		}
		ListAdapters.replaceFragmentAnimated(f, this.getSupportFragmentManager(), key, false, false);
	}

	@Override
	public void replaceFragment(Fragment f, String key)
	{
		if (actionTaker != null)
		{
			actionTaker.onReplace();
		}
		ListAdapters.replaceFragmentAnimated(f, this.getSupportFragmentManager(), key, false, true);
	}

	@Override
	public void onDestroy2()
	{
		// Clears the status view and returns to registration mode. With more than one back-stack
		// entry it pops one; otherwise it puts a fresh RegistrationFragment in place.
		statusView.clear();
		flowMode = RegistrationStep.Registration;
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 1)
		{
			this.getSupportFragmentManager().popBackStack();
		}
		else
		{
			replaceFragment2(new RegistrationFragment(), "registration");
		}
	}

	@Override
	public void removeListener(BaseTask task)
	{
		// Both listener methods hand the task to the keeper to start.
		taskStateKeeper.startTask(task);
	}

	@Override
	public void addListener(BaseTask task)
	{
		taskStateKeeper.startTask(task);
	}

	public void onBack()
	{
		onDestroy2();
	}

	@Override
	public void goBack()
	{
		onBack();
	}

	@Override
	public Long getMyContactId()
	{
		return contactId;
	}

	@Override
	public String getToken()
	{
		return authToken;
	}

	@Override
	public Bundle getExtras()
	{
		// Never null: gives a new empty Bundle when the launch intent has no extras.
		return getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
	}

	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
	}

	@Override
	public void clearSelection()
	{
	}

	@Override
	public void setGroupId(Long groupId)
	{
	}

	@Override
	public void setGroupName(String groupName)
	{
	}

	@Override
	public void onPause2()
	{
	}

	@Override
	public void setAdapter(ActivityCallbacks actionTaker)
	{
		// Only the registered action taker can unregister itself, so a fragment leaving late
		// cannot drop a newer one.
		if (this.actionTaker == actionTaker)
		{
			this.actionTaker = null;
		}
	}


	@Override
	public void setError(@Nullable String error)
	{

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// If no entry is left after the pop, the activity closes.
		if (this.getSupportFragmentManager().getBackStackEntryCount() < 1)
		{
			finish();
		}
	}


	@Override
	public void setRefreshing(boolean refreshing)
	{

	}

	@Override
	protected void onDestroy()
	{
		// Released before destruction so the keeper no longer points at this activity.
		taskStateKeeper.clearController();
		super.onDestroy();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		// Results are received under the action taker's name while one is registered, otherwise
		// under the activity's.
		if (actionTaker != null)
			taskStateKeeper.dockReceiver(actionTaker.getName());
		else
			taskStateKeeper.dockReceiver(getName());
	}

	@Override
	public boolean checkPermission(final TaskResult taskResult)
	{
		// Returns true only when the action taker consumed the result. A result addressed to the
		// activity goes to handleTaskResult and still returns false, and a receiver matching
		// neither is ignored.
		if (actionTaker != null && actionTaker.getName().equals(taskResult.getReceiver()))
		{
			actionTaker.onTaskCompleted(taskResult);
			return true;
		}
		if (taskResult.getReceiver().equals(getName()))
		{
			handleTaskResult(taskResult);
		}
		return false;
	}

	public abstract void handleTaskResult(TaskResult taskResult);
}
