/*
 * Schedules and runs the app's account syncs through the Android sync framework. The static
 * request methods put the contact id, token and a sync_type code on a manual, expedited sync
 * request. On the sync side, performSync2 reads that code back and maps it to a fixed list of
 * steps. It runs each step's syncer with the same extras Bundle and broadcasts start and finish
 * intents around the run. A request without extras is throttled by the last periodic finish time
 * in syncState, which every completed run updates.
 */
package com.seltetor.cheetahdirectoryandroidlib.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.logger.Logger;

import accounts.AccountUtils;
import app.core.CrashReporter;
import app.core.DebugLog;
import app.directory.SyncFlags;
import app.permission.core.PreferencesManager;
import app.callbacks.ItemScreen;
import app.sync.CalendarSyncer;
import app.sync.CheckInSyncer;
import app.sync.ContactSyncer;
import app.sync.FeedSyncer;
import app.sync.SyncRunner;

import java.util.Date;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractInstant;

public class SyncHelper extends BaseSyncHelper
{
	/**
	 * Marks the account not syncable and removes the periodic sync registered with empty extras.
	 * ContentResolver matches periodic syncs by their extras, so ones added with other extras
	 * stay.
	 */
	public static void cancelSync(Context context)
	{
		final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");

		if (account != null)
		{
			ContentResolver.setIsSyncable(account, getSyncAccountType(), 0);
			ContentResolver.removePeriodicSync(account, getSyncAccountType(), new Bundle());
		} else
		{
			DebugLog.debug(TAG, "Can't cancel sync -- no chosen account.");
		}	
	}
	
	public enum SyncType
	{
		/**
		 * These codes travel in the sync_type extra and in broadcasts; they are numbered
		 * separately from the step constants below.
		 */
		Everything(0), FeedOnly(1), CalendarOnly(2), CheckInOnly(3), Periodic(4), AppSubItemsAndCheckInItems(5), ProfileVMSUpdate(6);
		
		private int code;

		SyncType(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Negative codes give null, and unknown non-negative codes fall back to Everything. For
		 * example, fromCode(9) is Everything, while fromCode(-1) is null, which performSync2 also
		 * turns into Everything.
		 */
		public static SyncType fromCode(int code)
		{
			if (code < 0)
				return null;
			for (SyncType type : values())
			{
				if (type.getCode() == code)
					return type;
			}
			return Everything;
		}
	}

	/**
	 * Step codes for performSync2's switch: 0 runs SyncRunner, 1 the feed, 2 the calendar, 3
	 * check-in and 4 ContactSyncer.
	 */
	private final int typeEverything = 0;
	private final int typeFeedOnly = 1;
	private final int typeCalendarOnly = 2;
	private final int typeCheckInOnly = 3;
	private final int typePeriodic = 4;
	
	/**
	 * Everything runs the full SyncRunner and then the feed, calendar and check-in steps, in that
	 * order.
	 */
	private final int []allSteps = new int[] {
			typeEverything,
			typeFeedOnly,
			typeCalendarOnly,
			typeCheckInOnly
	};

	/**
	 * SyncType.Periodic runs the same full SyncRunner step as Everything, without the extra steps.
	 */
	private final int []periodicSteps = new int[] {
			typeEverything
	};

	private final int []appSubItemsSteps = new int[] {
			typeCalendarOnly,
			typeCheckInOnly,
			typeFeedOnly
	};

	private final int []feedSteps = new int[] {
			typeFeedOnly
	};

	private final int []calendarSteps = new int[] {
			typeCalendarOnly,
			typeCheckInOnly
	};

	/**
	 * Check-in runs first, then calendar; the first step removes appIds from the extras, so the
	 * second runs without them.
	 */
	private final int []checkInSteps = new int[] {
			typeCheckInOnly,
			typeCalendarOnly
	};

	/**
	 * ProfileVMSUpdate runs only the typePeriodic step, which is ContactSyncer.
	 */
	private final int []profileSteps = new int[] {
			typePeriodic
	};

	private int[] stepsFor(SyncType syncType)
	{
		switch (syncType) {
			case Everything:
				return allSteps;
			case Periodic:
				return periodicSteps;
			case FeedOnly:
				return feedSteps;
			case CalendarOnly:
				return calendarSteps;
			case CheckInOnly:
				return checkInSteps;
			case AppSubItemsAndCheckInItems:
				return appSubItemsSteps;
			case ProfileVMSUpdate:
				return profileSteps;
		}
		// Reached only for a value with no case; every current SyncType returns above.
		return periodicSteps;
	}

	public static boolean isSyncRunning(final Context context)
	{
		// A null context is treated as a running sync. Otherwise the result is whether a sync is
		// active; a pending one is only logged.
		if (context == null)
			return true;
    	final Account account = AccountUtils.getSyncAccount(context);
        if (ContentResolver.isSyncPending(account, BaseSyncHelper.getSyncAccountType()))
        	DebugLog.debug(TAG, "Warning: sync is PENDING.");
        boolean syncActive = ContentResolver.isSyncActive(account, BaseSyncHelper.getSyncAccountType());
        if (syncActive) 
        	DebugLog.debug(TAG, "Warning: sync is PENDING.");
        
        return syncActive;
	}

	/**
	 * Empty account data counts as not prospective, so the step guards in performSync2 let the
	 * syncers run.
	 */
	private static boolean isProspectiveUser()
	{
		UserAccountData userData = UserAccountData.instance();
		if (userData.isEmpty())
			return false;
		return userData.getOverallStatus() == UserAccountData.ProspectiveStatus.Prospective;
	}

	public static void requestCalendarSync(Context context, final Bundle options)
	{
		final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
		requestSyncWithType(account, options, SyncType.CalendarOnly);
	}
    
	public static void requestCheckInSync(Context context, final Bundle options)
	{
		final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
		requestSyncWithType(account, options, SyncType.CheckInOnly);
	}
    
	public static void requestFullSync(Context context, Bundle options)
	{
		final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual data refresh.");
		requestSyncWithType(account, options, SyncType.Everything);
	}
	
	public static void requestFeedSync(Context context, final Bundle options)
	{
		final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
		requestSyncWithType(account, options, SyncType.FeedOnly);
	}

	public static void requestFeedSyncForContact(ItemScreen itemScreen)
	{
		Bundle options = new Bundle();
		options.putLong("myContactId", itemScreen.getMyContactId());
		options.putString("token", itemScreen.getToken());
        final Account account = AccountUtils.getSyncAccount(itemScreen.getActivity());
        DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
        requestSyncWithType(account, options, SyncType.FeedOnly);
	}
    
	/**
	 * Both flags map to AppSubItemsAndCheckInItems, and if neither is set no sync is requested.
	 * The contact id and token go into the extras for loadContactFromBundle.
	 */
	public static void requestSyncForContact(long myContactId,
			String mSelectedContactToken,
			boolean needCalendar,
			boolean needCheckIn) 
	{
        final Account account = AccountUtils.getSyncAccount(DCApplication.getInstance());
		Bundle options = new Bundle();
		options.putLong("myContactId", myContactId);
		options.putString("token", mSelectedContactToken);
        DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
        if (needCalendar && needCheckIn)
        	requestSyncWithType(account, options, SyncType.AppSubItemsAndCheckInItems);
        else if (needCalendar)
        	requestSyncWithType(account, options, SyncType.CalendarOnly);
        else if (needCheckIn)
        	requestSyncWithType(account, options, SyncType.CheckInOnly);
	}
	
	/**
	 * Same mapping as requestSyncForContact, but the contact id, token and account come from the
	 * screen; a null screen requests nothing.
	 */
	public static void requestSyncForUser(ItemScreen itemScreen,
			boolean needCalendar,
			boolean needCheckIn)
	{
		if (itemScreen == null)
			return;
        final Account account = AccountUtils.getSyncAccount(itemScreen.getActivity());
		Bundle options = new Bundle();
		options.putLong("myContactId", itemScreen.getMyContactId());
		options.putString("token", itemScreen.getToken());
        DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
        if (needCalendar && needCheckIn)
        	requestSyncWithType(account, options, SyncType.AppSubItemsAndCheckInItems);
        else if (needCalendar)
        	requestSyncWithType(account, options, SyncType.CalendarOnly);
        else if (needCheckIn)
        	requestSyncWithType(account, options, SyncType.CheckInOnly);

	}

	/**
	 * Copies the caller's extras into a fresh Bundle, so the request flags and sync_type are not
	 * written into the caller's Bundle. It turns on automatic sync and syncability before
	 * requesting, so a request made after cancelSync can run.
	 */
	private static void requestSyncWithType(final Account account,
											Bundle extra,
											SyncType syncType)
	{
        if (account != null)
        {
            DebugLog.debug(TAG, "Requesting manual sync for account " + account.name);
            Bundle options = new Bundle();
            if (null != extra)
            	options.putAll(extra);
            options.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            options.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            options.putInt("sync_type", syncType.getCode());
			ContentResolver.setSyncAutomatically(account, BaseSyncHelper.getSyncAccountType(), true);
            ContentResolver.setIsSyncable(account, BaseSyncHelper.getSyncAccountType(), 1);
        	if (ContentResolver.isSyncPending(account, BaseSyncHelper.getSyncAccountType()))
            	DebugLog.debug(TAG, "Warning: sync is PENDING.");
            if (ContentResolver.isSyncActive(account, BaseSyncHelper.getSyncAccountType())) 
            	DebugLog.debug(TAG, "Warning: sync is PENDING.");
            
			ContentResolver.requestSync(account, BaseSyncHelper.getSyncAccountType(), options);
        } else
        {
            // With no sync account the request is only logged.
            DebugLog.debug(TAG, "Can't request manual sync -- no chosen account.");
        }
	}
	
	public static void requestPeriodicSync(Context context, Bundle extra)
	{
        final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual data refresh.");
		requestSyncWithType(account, extra, SyncType.Periodic);
	}
	
	public static void requestProfileUpdate(Context context)
	{
        final Account account = AccountUtils.getSyncAccount(context);
		DebugLog.debug(TAG, "Requesting manual Tournaments data refresh.");
		requestSyncWithType(account, null, SyncType.ProfileVMSUpdate);
	}

	public SyncHelper(Context context)
	{
		super(context);
	}

	private void loadContactFromBundle(Bundle extra)
	{
		// The contact id is kept in lastSyncTime and the token in syncKey, the fields that
		// performSync2 checks.
		lastSyncTime = extra.getLong("myContactId");
		syncKey = extra.getString("token", null);

		// When the check finds either missing, both fall back to the stored account data and are
		// written back into the extras, so every syncer built from this Bundle sees them. Empty
		// account data leaves the fields as they were.
		if (lastSyncTime == null || syncKey == null)
		{
			UserAccountData user = UserAccountData.instance();
			if (user.isEmpty())
				return;
			lastSyncTime = user.getMyContactId();
			syncKey = PreferencesManager.decryptToken(user.getEncryptedToken());
			extra.putLong("myContactId", lastSyncTime);
			extra.putString("token", syncKey);
		}
	}

	// True when the current time is outside 10:00-22:00 in the America/Chicago zone
	public boolean needsSync()
	{
		// Example: at 15:30 Chicago time, now is after 10:00 and before 22:00, so the result is
		// false; at 23:00 or 09:00 it is true.
		AbstractInstant lastFinish = new DateTime();
		DateTime startSync = timeAtHour(10);
		DateTime endSync = timeAtHour(22);
		return !lastFinish.isAfter(startSync) || !lastFinish.isBefore(endSync);
	}

	public boolean performSync2(@Nullable final SyncResult syncResult, final Account account,
								@NonNull final Bundle extra, final Context context)
	{
		// A request without extras is skipped inside the 10:00-22:00 window
		// when the last periodic sync finished less than a day ago
		if (extra.isEmpty()) {
			// With no recorded finish time the gate is skipped. Example: last finish 08:00, now
			// 14:00 Chicago time; six hours is under a day and needsSync is false, so the flags
			// are cleared and nothing runs. At 23:00 needsSync is true and the run proceeds.
			Date lastPeriodicFinishTime = syncState.getLastPeriodicFinishTime();
			if (lastPeriodicFinishTime != null) {
				boolean callTime = needsSync();
				Date now = new Date();
				long lastSyncTimestamp = lastPeriodicFinishTime.getTime();
				long nowtime = now.getTime();
				boolean waitedLongEnough = false;
				if (nowtime - lastSyncTimestamp >= DateUtils.DAY_IN_MILLIS) {
					waitedLongEnough = true;
				}
				if (!callTime && !waitedLongEnough) {
					SyncFlags.setSyncEnabled(false);
					SyncFlags.setInitialSyncDone(false);
					return false;
				}
			}
		}
		final int syncTypeCode = extra.getInt("sync_type", -1);

		// Must run before the null check and before any syncer reads the extras. Returning just
		// below sends no broadcasts and leaves the finish time untouched.
		loadContactFromBundle(extra);
		if (lastSyncTime == null || syncKey == null) return false;
		SyncType syncType = SyncType.fromCode(syncTypeCode);
		if (syncType == null)
			syncType = SyncType.Everything;

		boolean changed = false;

		broadcastStart(context, syncType);
		DebugLog.info(TAG, "Performing sync for account: " + account);

		final long syncStartTime = System.currentTimeMillis();
		// Each step has its own try, so a throwing step is logged and reported while later steps
		// still run. changed is true if any step reports a change.
		for (int doThis: stepsFor(syncType)) {
			try {
				switch (doThis) {
					case typeEverything:
						changed |= new SyncRunner(context, extra, this).start();
						break;
					case typeFeedOnly: {
						if (isProspectiveUser())
							break;
						changed |= new FeedSyncer(context, extra).doFeedSync();
						break;
					}
					case typeCalendarOnly: {
						if (isProspectiveUser())
							break;
						changed |= new CalendarSyncer(context, extra).syncCalendar();
						// Removed after this step, so a following step in the same run does not
						// reuse these appIds.
						extra.remove("appIds");
						break;
					}
					case typeCheckInOnly: {
						if (isProspectiveUser())
							break;
						changed |= new CheckInSyncer(context, extra).syncCheckIn();
						extra.remove("appIds");
						break;
					}
					case typePeriodic: {
						if ( isProspectiveUser())
							break;
						changed |= new ContactSyncer(context, extra).run();
						break;
					}
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				Logger.e(throwable, "in performSync()");
				CrashReporter.logError("SyncHelper in performSync()", throwable);
				DebugLog.error(TAG, "Error performing remote sync.");
				recordIoException(syncResult);
				FirebaseCrashlytics.getInstance().recordException(throwable);
			}
		}
		final long duration = System.currentTimeMillis() - syncStartTime;
		DebugLog.info(TAG, "End of sync (" + (changed ? "data changed" : "no data change") + ") Duration: "
				+ duration);
		// allFinished is true only here; broadcastChanged sends the same intent with false. The
		// finish time is stored after every run that gets this far, whatever its type, and feeds
		// the gate for the next extras-free request.
		broadcastFinished(context, syncType, changed, true);
		final Date now = new Date();
		syncState.setLastPeriodicFinishTime(now);
		return changed;
	}

	/**
	 * Each broadcast carries the sync_type code, so receivers can tell which kind of run it
	 * belongs to.
	 */
	public void broadcastError(Context context, SyncType type, int errorCode)
	{
		final Intent intent = new Intent(DCApplication.getInstance().getSyncErrorAction());
		intent.putExtra("sync_type", type.getCode());
		intent.putExtra("error_code", errorCode);
		context.sendBroadcast(intent);
	}

	public void broadcastStep(Context context, SyncType type, String stepName)
	{
		final Intent intent = new Intent(DCApplication.getInstance().getSyncStepAction());
		intent.putExtra("sync_step_name", stepName);
		intent.putExtra("sync_type", type.getCode());
		context.sendBroadcast(intent);
	}

	public void broadcastChanged(Context context, SyncType syncType, boolean data_changed)
	{
		broadcastFinished(context, syncType, data_changed, false);
	}

	public void broadcastFinished(Context context, SyncType type, boolean data_changed, boolean allFinished)
	{
		final Intent intent = new Intent(DCApplication.getInstance().getSyncFinishedAction());
		intent.putExtra("data_changed", data_changed);
		intent.putExtra("sync_type", type.getCode());
		intent.putExtra("all_syncs_finished", allFinished);
		context.sendBroadcast(intent);
	}

	public void broadcastStart(Context context, SyncType type)
	{
		final Intent intent = new Intent(DCApplication.getInstance().getSyncStartedAction());
		intent.putExtra("sync_type", type.getCode());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Today's date in the America/Chicago zone with the given hour and zeroed minutes and seconds;
	 * milliseconds are kept from the current time.
	 */
	public DateTime timeAtHour(int hourOfDay)
	{
		return new DateTime().withZone(DateTimeZone.forID("America/Chicago")).withHourOfDay(hourOfDay).withMinuteOfHour(0).withSecondOfMinute(0);
	}
}
