package com.seltetor.cheetahdirectoryandroidlib;

import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import java.util.Calendar;
import java.util.Date;

import app.permission.core.PreferencesManager;

/**
 * Static reads and writes of the settings the directory host needs, over PreferencesManager.
 */
public final class AppSettings
{
	/** Minutes between check-in and calendar syncs started by the host. */
	private static final int CHECK_IN_SYNC_MINUTES = 5;

	private AppSettings()
	{
	}

	public static boolean isSyncActive()
	{
		return SyncHelper.isSyncRunning(DCApplication.getInstance());
	}

	public static boolean isCheckInSyncDue()
	{
		Date last = new PreferencesManager().getLastCheckinAndCalendarSyncTime();
		if (last == null)
		{
			return true;
		}
		Calendar due = Calendar.getInstance();
		due.setTime(last);
		due.add(Calendar.MINUTE, CHECK_IN_SYNC_MINUTES);
		return new Date().after(due.getTime());
	}

	public static void setLastCheckInSync(Date date)
	{
		new PreferencesManager().setLastCheckinAndCalendarSyncTime(date);
	}

	/** A reload is required until a full sync has finished. */
	public static boolean isReloadRequired()
	{
		return !new PreferencesManager().isFullSyncFinished();
	}

	public static Long getUserIdentifier()
	{
		return new PreferencesManager().getContactId();
	}

	public static String getServerMessage()
	{
		return new PreferencesManager().getMaintenanceMsg();
	}
}
