/*
 * Base for screens that keep their state in a "state_keeper" fragment across recreation and
 * implement ItemScreen, mostly with empty defaults. onCreate finds or adds the keeper and passes
 * restoreState the stored state when the activity is recreated, or null otherwise; onStop writes
 * currentState back. Fragment states and bundles are stored and taken by name through the same
 * keeper. onActivityResult passes file-picker and comments-screen results to the current adapter,
 * and openSubItem starts the comments screen for an item. NavigationSettings holds two completion
 * flags in memory until commit writes them to preferences.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.filestack.android.FsConstants;
import com.filestack.android.Selection;

import java.util.List;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import app.callbacks.ItemScreen;
import app.items.ContactDao;
import interfaces.ActivityCallbacks;
import interfaces.ConnectivityAware;
import callbacks.FilterListener;
import app.contacts.NamedItem;
import app.request.TaskResult;
import app.task2.TaskFragment;
import app.ui.DialogType;
import state.FragmentState2;
import app.task.BaseTask;
import app.permission.core.PreferencesManager;

public abstract class BaseStateSavingActivity<AT extends NamedItem, FT extends FragmentState2> extends BaseDirectoryHostActivity
		implements ItemScreen
{
	/**
	 * Set in onCreate by attachStateKeeper; the state and task methods below rely on onCreate
	 * having run.
	 */
	protected ConnectivityAware stateKeeper;
	/** The launch intent's extras, read on creation. */
	@Nullable
	protected Bundle launchExtras;
	/**
	 * Starts true and changes only through initFirstLaunch.
	 */
	protected boolean firstLaunch = true;
	@Nullable
	protected ProgressBar progressBar;
	protected Context appContext;
	/** True between onResume and onPause. */
	protected boolean isForeground = false;
	protected final NavigationSettings settings = new NavigationSettings();
	@Nullable
	private AT savedState;
	private boolean inputEnabled = true;
	/** Request code of the comments screen started by openSubItem. */
	private static final int COMMENTS_REQUEST = 8;

	/**
	 * Returns true when the tagged fragment already existed, meaning the activity is recreated;
	 * otherwise it adds a new TaskFragment and returns false.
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
			stateKeeper = (ConnectivityAware) f;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(f.toString() + " should implement ITaskAndStateKeeper intefrace");
		}
		return recreated;
	}

	@Override
	public int indexOfItem(String email)
	{
		return 0;
	}

	@Override
	public String getToken()
	{
		return null;
	}

	@Override
	public FragmentState2 getState(String name)
	{
		// getState leaves the entry in the keeper, while findState below takes it out.
		return stateKeeper.getFragmentState(name);
	}

	@Override
	public FragmentState2 findState(String name)
	{
		return stateKeeper.removeFragmentState(name);
	}

	@Override
	public void putState(String name, FragmentState2 state)
	{
		stateKeeper.putFragmentState(state, name);
	}

	protected void saveState()
	{
		stateKeeper.setActivityState(currentState());
	}

	public Bundle getExtraBundle(String name)
	{
		// Takes the named bundle out of the keeper rather than just reading it.
		return stateKeeper.removeBundle(name);
	}

	@Override
	public void setPosition(int position)
	{

	}

	@Override
	public void setError(@Nullable String error)
	{

	}

	public void setHeading(String title)
	{

	}

	@Override
	public void setLabel(String title)
	{

	}

	@Override
	public void setLoading(boolean value)
	{

	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		// Read before the keeper is attached, so restoreState can already use launchExtras.
		launchExtras = getIntent().getExtras();
		if (attachStateKeeper())
		{
			// Unchecked cast: the stored object must be the type currentState produced.
			savedState = (AT) stateKeeper.takeActivityState();
			restoreState(savedState);
		}
		else
		{
			restoreState(null);
		}
	}

	protected abstract void restoreState(AT state);

	/** Sets up the screen from the restored state (null on a fresh launch). */
	protected void initActivity(@Nullable AT state)
	{
	}

	/** Runs after initActivity with the state in use. */
	protected void mOnCreate(AT state)
	{
	}

	protected void subscribeToPermissions()
	{
	}

	protected void initFirstLaunch(boolean firstLaunch)
	{
		this.firstLaunch = firstLaunch;
	}

	/** The state restored on creation, or a new one: the object the current state is written to. */
	protected NamedItem getSavedState()
	{
		// Created on the first call when nothing was restored and kept, so later calls return the
		// same object.
		if (savedState == null)
		{
			savedState = createState();
		}
		return savedState;
	}

	public boolean isInputEnabled()
	{
		return inputEnabled;
	}

	public void setInputEnabled(boolean enabled)
	{
		inputEnabled = enabled;
	}

	public void showDialog(DialogFragment dialog)
	{
		// Skipped once the activity is finishing or destroyed; the dialog's simple class name
		// serves as its fragment tag.
		if (!isFinishing() && !isDestroyed())
		{
			dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
		}
	}

	public Context getActivityContext()
	{
		return this;
	}

	/** Signs the user out; the main screen does it. */
	protected void logout()
	{
	}

	/** Reloads the user's data from the server; the main screen does it. */
	protected void refresh()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Routed through onOptionsItemClicked so subclasses can override it; the default falls
		// back to the standard handling.
		return onOptionsItemClicked(item);
	}

	protected boolean onOptionsItemClicked(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause()
	{
		isForeground = false;
		super.onPause();
	}

	/**
	 * The main screen's stored flags: whether the full sync and the update have been done. A
	 * "sync-reload" launch clears both so they run again.
	 */
	protected static class NavigationSettings
	{
		private final PreferencesManager preferences = new PreferencesManager();
		/**
		 * Null until the matching setter runs, and commit writes only flags that were set. Values
		 * are not reset after commit, so a later commit writes them again.
		 */
		@Nullable
		private Boolean syncDone;
		@Nullable
		private Boolean updateDone;

		/** The app names its own theme for the main screen. */
		public boolean hasCustomTheme()
		{
			// A theme resource id of 0 means the app names no theme.
			return DCApplication.getInstance().getThemeResId() != 0;
		}

		public void setSyncDone(Context context, boolean done)
		{
			// The context is not used; the value waits in memory until commit.
			syncDone = done;
		}

		public void setUpdateDone(Context context, boolean done)
		{
			updateDone = done;
		}

		public void commit()
		{
			if (syncDone != null)
			{
				// syncDone goes to the full-sync flag and updateDone to the zero-full-sync flag.
				preferences.setFullSyncCompleted(syncDone);
			}
			if (updateDone != null)
			{
				preferences.setZeroFullSyncCompleted(updateDone);
			}
		}
	}

	@Override
	public void setResult2(ActivityCallbacks taker)
	{

	}

	@Override
	public void setAdapter(ActivityCallbacks taker)
	{

	}

	@Override
	public ActivityCallbacks getAdapter()
	{
		return null;
	}

	@Override
	public FilterListener getState2()
	{
		return null;
	}


	@Override
	public void clearSelection()
	{
	}

	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
	}

	@Override
	public void onRefresh()
	{
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The file picker's choice goes to the screen that asked for it.
		if (requestCode == FILE_PICKER_REQUEST && resultCode == RESULT_OK && data != null && getAdapter() != null)
		{
			// Only the first selection is passed on; an absent or empty list passes nothing.
			List<Selection> picked = (List<Selection>) data.getSerializableExtra(FsConstants.EXTRA_SELECTION_LIST);
			if (picked != null && !picked.isEmpty())
			{
				getAdapter().onFilePickerResult(picked.get(0));
			}
		}
		// The comments screen's count and last comment go to the screen that opened it.
		if (requestCode == COMMENTS_REQUEST && resultCode == RESULT_OK && data != null && getAdapter() != null)
		{
			// A missing "howMany" reads as 0, and a feed refresh is requested only when
			// "refresh_feed" is true.
			getAdapter().onLastComment(data.getIntExtra("howMany", 0), data.getStringExtra("lastComment"),
					data.getStringExtra("old_filebucket_item_id"), data.getStringExtra("filebucket_item_id"));
			if (data.getBooleanExtra("refresh_feed", false))
			{
				getAdapter().onRefreshFeed(data.getStringExtra("block_user_id"));
			}
		}
	}

	@Override
	public void reload()
	{

	}

	@Override
	public void removeListener(BaseTask t)
	{
		stateKeeper.startTask(t);
	}

	@Override
	public void addListener(BaseTask t)
	{
		stateKeeper.startTask(t);
	}

	@Override
	public void clearItems()
	{

	}

	@Override
	public void updateFilters(String name, String email, String place, String school, String phone, DialogType type)
	{

	}

	@Override
	public void onHide()
	{

	}

	@Override
	public void onShow()
	{

	}

	protected abstract AT currentState();

	@Override
	protected void onStop()
	{
		// Saved at onStop rather than onPause, so changes made between the two are included.
		saveState();
		super.onStop();
	}

	@Override
	public boolean checkPermission(final TaskResult taskResult)
	{
		return true;
	}

	@Override
	public void showMessage(String title, String msg)
	{

	}

	@Override
	public void setRefreshing(boolean value)
	{

	}

	@NonNull
	protected abstract AT createState();

	@Override
	public String getSubtitle()
	{
		return null;
	}

	@Override
	public Long getMyContactId()
	{
		return null;
	}

	@Override
	public String getName()
	{
		// The fully qualified class name, so every instance of one class shares this name as a
		// task receiver.
		return this.getClass().getName();
	}

	public void setContentVisible(boolean value)
	{

	}

	@Override
	public String getLabel()
	{
		return null;
	}

	@Override
	public AppCompatActivity getActivity()
	{
		return this;
	}

	@Override
	public void showError(String errorMessage, int errorCode)
	{

	}

	@Override
	public void replaceFragment(Fragment f, String tag)
	{

	}

	@Override
	public void showFragment(Fragment f)
	{

	}

	@Override
	public void goBack()
	{

	}

	@Override
	public void finishScreen()
	{

	}

	/**
	 * Opens the item's comments; the count and last comment come back in onActivityResult. token is
	 * the member's id in the feed's group, when the feed has one.
	 */
	@Override
	public void openSubItem(AppSubItem item, String token)
	{
		// The application row is looked up by the item's application id.
		RApplication app = AppDatabase.shared().applicationModel().getApplicationByApplicationId(item.getApplicationId());
		// A given token is used as the uid; otherwise the member's external id is looked up for
		// the application's group.
		String uid = token != null ? token : new ContactDao().getExtUserId(getMyContactId(), app.getGroupId());
		Intent intent = new Intent(this, CommentsHostActivity.class).putExtra("appId", String.valueOf(item.getApplicationId()))
				.putExtra("uid", uid).putExtra("groupName", item.getGroupName()).putExtra("filebucket_item_id", item.getFilebucket_item_id())
				.putExtra("appModel", app).putExtra("myContactId", getMyContactId().longValue()).putExtra("token", getToken())
				.putExtra("firstName", getUserFirstName()).putExtra("lastName", getUserLastName());
		// The result comes back through onActivityResult under COMMENTS_REQUEST.
		startActivityForResult(intent, COMMENTS_REQUEST);
	}

	@Override
	protected void onAccountIntent(Intent intent)
	{

	}
}
