/*
 * Shows the comments for one item in a CommentsFragment and reports back to the screen that opened
 * it. Intent extras from openSubItem supply the app id, uid, group name, item id, application,
 * contact id, token and names. restoreState, run inside super.onCreate, brings back refreshOnStart
 * and the two item ids. onStart loads the fragment while refreshOnStart holds; setResult2 clears
 * it when the fragment registers and hands the fragment the launch values. onCommentsLoaded
 * finishes with a result carrying the count, last comment, both item ids and any feed-refresh
 * request.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.fragment.CommentsFragment;

import interfaces.ActivityCallbacks;
import arguments.ArgumentSetter;
import callbacks.FilterListener;
import app.contacts.FlaggedItem;
import app.listing.ListAdapters;
import app.request.TaskResult;
import app.ui.DialogType;
import state.FragmentState2;
import app.task.BaseTask;

public class CommentsHostActivity extends BaseStateSavingActivity<FlaggedItem, FragmentState2> implements CommentsFragment.CommentsHost
{
	private String uid;
	private String appId;
	private RApplication application;
	private String groupName;
	private String fileBucketItemId;
	private String oldFileBucketItemId;
	/**
	 * True until a fragment registers through setResult2. It is saved with the state, so a
	 * recreated activity whose fragment had registered does not load another.
	 */
	private boolean refreshOnStart = true;
	private ActivityCallbacks actionTaker;
	
	/**
	 * Set by setError; tells the opener to refresh its feed.
	 */
	private boolean refreshFeed = false;
	private String blockUserId = null;

	private String firstName;
	private String lastName;
	
	/**
	 * Each call builds a new FlaggedItem, so currentState never shares an object with an earlier
	 * save.
	 */
	protected FlaggedItem createInitialState()
	{
		return new FlaggedItem();
	}

	@Override
	protected void restoreState(FlaggedItem state)
	{
		// restoreState runs inside super.onCreate, before the intent extras below are read. A
		// restored fileBucketItemId is kept, and the intent value is used only when none was
		// restored.
		setContentView(R.layout.activity_comments_host);
		setSupportActionBar(null);
		if (state != null)
		{
			refreshOnStart = state.enabled;
			fileBucketItemId = state.label;
			oldFileBucketItemId = state.description;
		}

		// Makes this activity the keeper's controller.
		stateKeeper.setController(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appId = getIntent().getStringExtra("appId");
		uid = getIntent().getStringExtra("uid");
		groupName = getIntent().getStringExtra("groupName");
		// The intent's item id is used only when restoreState brought none back.
		if (fileBucketItemId == null)
		{
			fileBucketItemId = getIntent().getStringExtra("filebucket_item_id");
		}
		application = getIntent().getParcelableExtra("appModel");
		myContactId = getIntent().getLongExtra("myContactId", -1L);
		// Written to the static BaseCheetahHostActivity.token, which replaces any earlier value
		// held there.
		BaseCheetahHostActivity.token = getIntent().getStringExtra("token");
		firstName = getIntent().getStringExtra("firstName");
		lastName = getIntent().getStringExtra("lastName");
	}

	@Override
	protected FlaggedItem currentState()
	{
		// Only refreshOnStart, fileBucketItemId and oldFileBucketItemId are written to the saved state.
		FlaggedItem result = createInitialState();
		result.enabled = refreshOnStart;
		result.label = fileBucketItemId;
		result.description = oldFileBucketItemId;
		return result;
	}

	@NonNull
	@Override
	protected FlaggedItem createState()
	{
		throw new AbstractMethodError();
	}

	@Override
	protected void onAccountIntent(Intent intent)
	{

	}

	@Override
	public void postErrorCode(int errorCode)
	{

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Skipped once a fragment has registered, since setResult2 cleared the flag.
		if(refreshOnStart)
		{
			loadRunnable.run();
		}
	}

	private Runnable loadRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// The fragment is built from the current field values and added under the tag "tag".
			ListAdapters.replaceFragment(CommentsFragment.newInstance(myContactId, BaseCheetahHostActivity.token, appId, uid, groupName, fileBucketItemId, application), getSupportFragmentManager(), "tag", actionTaker);
		}
	};
	
	@Override
	public void onCommentsLoaded(String authKey, int howMany)
	{
		// A null authKey finishes without setting a result, so the opener receives the default
		// canceled result and its RESULT_OK checks skip it.
		if(authKey != null)
		{
			Intent result = new Intent();
			result.putExtra("howMany", howMany);
			result.putExtra("lastComment", authKey);
			result.putExtra("filebucket_item_id", fileBucketItemId);
			result.putExtra("old_filebucket_item_id", oldFileBucketItemId);
			result.putExtra("refresh_feed", refreshFeed);

			if(blockUserId != null)
			{
				result.putExtra("block_user_id", blockUserId);
			}
			setResult(AppCompatActivity.RESULT_OK, result);
		}
		finish();
	}

	@Override
	public String getSubtitle()
	{
		// The subtitle and label carry the first and last names from the launch intent.
		return firstName;
	}

	@Override
	public void goBack()
	{
		onBackPressed();
	}

	@Override
	public String getLabel()
	{
		return lastName;
	}

	@Override
	public void setError(@Nullable String error)
	{
		// The error string is kept as the id of the user to block, and it marks the feed for
		// refresh in the result.
		refreshFeed = true;
		blockUserId = error;
	}

	@Override
	protected void saveState()
	{
		super.saveState();
		if (actionTaker != null)
		{
			stateKeeper.putFragmentState(actionTaker.packState(), actionTaker.getName());
		}
	}

	@Override
	public void onTokenUpdated(String fileBucketItemId)
	{
		// Only a real change shifts ids. For example, with current A, a call with B gives old A
		// and current B; a later call with B changes nothing.
		if(!TextUtils.equals(this.fileBucketItemId, fileBucketItemId))
		{
			this.oldFileBucketItemId = this.fileBucketItemId;
			this.fileBucketItemId = fileBucketItemId;
		}		
	}

	@Override
	public boolean checkPermission(final TaskResult taskResult)
	{
		// Any task result goes to the registered fragment, whatever its receiver; false is
		// returned when none is registered.
		if (actionTaker != null)
		{
			actionTaker.onTaskCompleted(taskResult);
			return true;
		}
		return false;
	}

	@Override
	public Bundle getExtras()
	{
		return extras;
	}

	@Override
	public String getToken()
	{
		// Returns null while the inherited extras bundle is null.
		if (extras != null)
		{
			return extras.getString("token");
		}
		return null;
	}

	@Override
	public Long getMyContactId()
	{
		if (extras != null)
		{
			// Bundle.getLong gives 0 for a missing key, so when extras exist the result is never
			// null.
			return extras.getLong("myContactId");
		}
		return null;
	}

	@Override
	public void setResult2(ActivityCallbacks taker)
	{
		refreshOnStart = false;
		// A taker that is not an ArgumentSetter throws a ClassCastException here.
		ArgumentSetter callbacks = (ArgumentSetter) taker;
		actionTaker = taker;
		callbacks.setAppId(appId);
		callbacks.setUid(uid);
		callbacks.setGroupName(groupName);
		callbacks.setFileBucketItemId(fileBucketItemId);
		callbacks.setApplication(application);
		callbacks.setMyContactId(myContactId);
		callbacks.setToken(BaseCheetahHostActivity.token);
	}

	@Override
	public void setAdapter(ActivityCallbacks taker)
	{
		// Only the registered taker can clear itself.
		if (actionTaker == taker)
		{
			actionTaker = null;
		}
	}

	@Override
	public ActivityCallbacks getAdapter()
	{
		return actionTaker;
	}

	@Override
	public void removeListener(BaseTask task)
	{
		if (stateKeeper != null)
		{
			stateKeeper.startTask(task);
		}
	}

	@Override
	public FragmentState2 findState(String name)
	{
		return stateKeeper.removeFragmentState(name);
	}

	@Override
	public FragmentState2 getState(String name)
	{
		return stateKeeper.getFragmentState(name);
	}

	@Override
	public void putState(String name, FragmentState2 state)
	{

	}

	@Override
	public int indexOfItem(String email)
	{
		return -1;
	}

	@Override
	public void onShow()
	{
		
	}

	@Override
	public void onHide()
	{
		
	}

	@Override
	public void setPosition(int position)
	{

	}

	@Override
	public void setLabel(String title)
	{

	}

	@Override
	public void setHeading(String title)
	{

	}

	@Override
	public void showError(String errorMessage, int errorCode)
	{

	}

	@Override
	public void showFragment(Fragment f)
	{

	}

	@Override
	public void showMessage(String title, String msg)
	{

	}

	@Override
	public void reload()
	{

	}

	@Override
	public void replaceFragment(Fragment f, String tag)
	{

	}

	@Override
	public void openSubItem(AppSubItem item, @Nullable String token)
	{

	}

	@Override
	public void clearItems()
	{

	}

	@Override
	public AppCompatActivity getActivity()
	{
		return this;
	}

	@Override
	public void finishScreen()
	{

	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void setLoading(boolean value)
	{

	}

	@Override
	public void setContentVisible(boolean value)
	{

	}

	@Override
	public FilterListener getState2()
	{
		return null;
	}

	@Override
	public void updateFilters(String name, String email, String place, String school, String phone, DialogType type)
	{

	}

	@Override
	public void setRefreshing(boolean value)
	{

	}
}
