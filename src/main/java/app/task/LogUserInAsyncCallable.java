/*
 * Performs automatic login and reports it through the LoginCallback methods. It reads the stored
 * contact id and decrypted token, then stops early if there is no default group (task callback
 * only), no network, or maintenance. Otherwise it verifies the login with getFavoriteGroups, and
 * checkLoginResult turns the response into a result string, saving a changed token. On "ok" it
 * logs analytics, saves the top group, seeds account data, requests syncs as needed and calls
 * onSuccess. The task passes itself as the callback and postResult dispatches what was collected;
 * logInNow uses a callback that ignores everything.
 */
package app.task;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import api.ApiRequests;
import api.DirectoryService;
import api.VerifyLoginRequest;

import app.cache.CacheManager;
import app.core.AppUtils;
import app.core.CrashReporter;
import app.data.QueryResult;
import app.permission.core.PreferencesManager;
import app.request.IdRequest;
import app.request.RequestType;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;
import com.seltetor.cheetahdirectoryandroidlib.utils.MaintenanceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import java.util.Date;
import java.util.List;

/** Verifies log in with server and updates session token,
 * then initiates sync of my contacts and profile.
 */
public class LogUserInAsyncCallable extends GroupJSONDataAsyncCallable implements LoginCallback
{
	private String result;
	private Long contactId;
	private String token;
	/**
	 * Default code reported by postResult when no exception replaces it.
	 */
	private int errorCode = -3;

	public LogUserInAsyncCallable(String taskName)
	{
		super(taskName);
	}

	/**
	 * Static so it can run without a task. Each exit path hands its outcome to login.setResult
	 * before returning.
	 */
	public static void logUserIn(@Nullable LoginCallback loginCallback)
	{
		LoginCallback login = loginCallback;
		if (login == null)
		{
			// A null callback becomes a no-op one so logInNow can share this path.
			login = LogUserInAsyncCallable.createNullCallback();
		}
		PreferencesManager userAccount = new PreferencesManager();
		Long myContactId = userAccount.getContactId();
		String token = PreferencesManager.getDecryptedApiToken();
		// Called before any check, so even early exits report the contact and token. For the task
		// this also sets the auth token.
		login.setContact(myContactId, token);
		Long defaultGroupId = getDefaultGroupId();
		Logger.d("LogUserInAsyncCallable myContactId: %s, token: %s, groupId: %s", myContactId+"", (token == null ? "null" : "***"), defaultGroupId+"");
		Logger.d("App uuid: %s, Android: %s, model: %s, App Name: %s, type: %s",
				ApiRequests.getDeviceId()+"", Build.VERSION.RELEASE+"", Build.MODEL+"", ApiRequests.getAppVersionInfo()+"", DCApplication.getInstance().getClientType()+"");
		// Only the task callback stops here with "need_to_relogin". The no-op callback goes on and
		// calls the server with a null group id.
		if (defaultGroupId == null && login instanceof LogUserInAsyncCallable)
		{
			login.setResult("need_to_relogin");
			return;
		}
		if (!AppUtils.isNetworkAvailable())
		{
			login.setResult("not_online");
			return;
		}
		MaintenanceInfo maintenanceInfo = AppUtils.fetchMaintenanceInfo();
		if (maintenanceInfo.maintenance)
		{
			login.setResult("maintenance");
			return;
		}
		QueryResult<VerifyLoginRequest> result;
		UserAccountData.ProspectiveStatus previousStatus;
		try
		{
			UserAccountData userAccountData = UserAccountData.instance();
			// Captured before the server call so syncIfStatusChanged compares against the status
			// before this login; null when no account data exists yet.
			previousStatus = !userAccountData.isEmpty() ?
					userAccountData.getOverallStatus() : null;
			result = DirectoryService.getFavoriteGroups(
					myContactId, token, defaultGroupId);
		}
		catch(Exception e)
		{
			CrashReporter.recordThrowableWithInfo(e, " in LogUserInAsyncCallable");
			if (e instanceof CheetahException)
			{
				int errorCode = ((CheetahException)e).getErrorCode();
				login.setErrorCode(errorCode);
				Log.d("LogUserInAsyncCallable", "Exception: errorCode = " + errorCode);
			}
			else
			{
				// Non-Cheetah exceptions are reported with -8.
				login.setErrorCode(-8); // unknown error
			}
			login.setResult("exception");
			logFailedLogin(myContactId);
			return;
		}
		String resultValue = checkLoginResult(result, myContactId, token, defaultGroupId, userAccount);
		login.setResult(resultValue);
		if (resultValue.equals("ok"))
		{
			UserAccountData userAccountData = UserAccountData.instance();
			// This LOGIN event is logged only for the task callback. The block below logs another
			// one when account data or its token is empty, so a task login can log two events.
			if (login instanceof LogUserInAsyncCallable)
			{
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + myContactId);
				params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
				params.putString(FirebaseAnalytics.Param.METHOD, "automatic");
				params.putString("contactId", myContactId + "");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
			}

			List<Group> tlgroups = AppDatabase.shared().groupModel().getTopLevelGroups();
			// The first top-level group is saved as the top group.
			if (tlgroups != null && tlgroups.size() > 0)
				userAccount.setSavedTopGroupId(tlgroups.get(0).getGroupId());

			if (userAccountData.isEmpty() || userAccountData.isTokenEmpty())
			{
				// Seeds account data with the stored API token from getApiToken, not the decrypted
				// one.
				UserAccountData.updateUserData(myContactId,
						PreferencesManager.getApiToken(), defaultGroupId);
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + myContactId);
				params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
				params.putString(FirebaseAnalytics.Param.METHOD, "automatic");
				params.putString("contactId", myContactId + "");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);

				// Runs once: the flag is set before the full sync with reload is requested, so
				// later logins skip this block.
				if (!userAccount.isMigration2122Done()) {

					userAccount.clearSyncState();
					userAccount.setMigration2122DoneApply(true);
					Bundle extra = new Bundle();
					extra.putBoolean("sync-reload", true);
					extra.putLong("myContactId", myContactId);
					extra.putString("token", token);
					SyncHelper.requestFullSync(DCApplication.getInstance(), extra);
				}
			}

			CacheManager.setCurrent(null);

			// if the status has changed, save it and trigger a full sync
			syncIfStatusChanged(previousStatus, myContactId, token, defaultGroupId);

			Date lastCheckin = userAccount.getLastCheckinAndCalendarSyncTime();
			Date now = new Date();

			// check in if never done or the last check-in is older than one hour
			if (lastCheckin == null || (myContactId != null && now.getTime() - lastCheckin.getTime() > 3600000))
			{
				SyncHelper.requestSyncForContact(myContactId, token, true, true);
			}

			// For the task this starts sync(contactId); the no-op callback does nothing.
			login.onSuccess();
		}
		else
		{
			// Only server-side failures reach here. The early returns for relogin, offline and
			// maintenance log no failed-login event.
			logFailedLogin(myContactId);
		}
	}

	/**
	 * Uses the stored top group id first, then the first top-level group in the database, and
	 * otherwise returns null.
	 */
	public static Long getDefaultGroupId()
	{
		UserAccountData userAccountData = UserAccountData.instance();
		if (userAccountData.getTopGroupId() != null)
		{
			return userAccountData.getTopGroupId();
		}
		List<Group> tlgroups = AppDatabase.shared().groupModel().getTopLevelGroups();
		if (tlgroups != null && tlgroups.size() != 0)
		{
			return tlgroups.get(0).getGroupId();
		}
		return null;
	}

	private static void logFailedLogin(Long myContactId)
	{
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DCApplication.getInstance());
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + myContactId);
		params.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
		params.putString(FirebaseAnalytics.Param.METHOD, "automatic");
		params.putString("contactId", myContactId + "");
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
	}

	/**
	 * A previous status of null counts as a change when any current status exists. The new status
	 * letter and a dirty flag are saved before the full sync with reload is requested.
	 */
	private static void syncIfStatusChanged(UserAccountData.ProspectiveStatus previousStatus,
			Long myContactId, String token, Long defaultGroupId)
	{
		UserAccountData userAccountData = UserAccountData.instance();
		UserAccountData.ProspectiveStatus currentStatus = userAccountData.getOverallStatus();
		if (currentStatus != previousStatus)
		{
			UserAccountData.updateUserDataWithStatus(defaultGroupId, currentStatus.getStatusLetter());
			UserAccountData.updateUserDataWithDirtyFlag(true);
			Bundle requestBundle = new Bundle();
			requestBundle.putBoolean("sync-reload", true);
			requestBundle.putLong("myContactId", myContactId);
			requestBundle.putString("token", token);
			SyncHelper.requestFullSync(DCApplication.getInstance(), requestBundle);
		}
	}

	/**
	 * Maps the server response to "ok", "token_error" or "server_error". A null response is a
	 * server error. A failed response whose key contains "token" in any case, for example "Invalid
	 * Token", is a token error.
	 */
	private static String checkLoginResult(QueryResult<VerifyLoginRequest> result,
			Long myContactId, String oldToken, Long groupId, PreferencesManager account)
	{
		if (result == null)
		{
			return "server_error";
		}
		if (result.isSuccess())
		{
			// save the server-issued token if it differs from the current one
			VerifyLoginRequest request = result.getValue();
			// The value from buildRequestXml is treated as the new encrypted token; null means a
			// token error.
			String encryptedNewToken = request.buildRequestXml();
			if (encryptedNewToken == null)
			{
				return "token_error";
			}
			// The token is saved only when an old token exists and differs. The upload counter is
			// incremented in both branches.
			if (oldToken != null && !oldToken.equals(encryptedNewToken))
			{
				account.saveTokenForContact(myContactId, encryptedNewToken, groupId);
				account.incrementUserDataUpload();
			}
			else
			{
				account.incrementUserDataUpload();
			}
		}
		else
		{
			String errorText = result.getKey();
			if (errorText != null && errorText.toLowerCase().contains("token"))
			{
				return "token_error";
			}
			else
				return "server_error";
		}
		return "ok";
	}

	/**
	 * Keeps the reported values in its own fields and does nothing on success. Used when logUserIn
	 * is called without a callback.
	 */
	public static LoginCallback createNullCallback()
	{
		return new LoginCallback()
		{
			private String result;
			private Long contactId;
			private String token;
			private int errorCode;

			@Override
			public void setErrorCode(int code)
			{
				errorCode = code;
			}

			@Override
			public void onSuccess(){}

			@Override
			public void setResult(String result)
			{
				this.result = result;
			}

			@Override
			public void setContact(Long contactId, String token)
			{
				this.contactId = contactId;
				this.token = token;
			}
		};
	}

	public static void logInNow()
	{
		logUserIn(null);
	}

	@Override
	public void setErrorCode(int code)
	{
		errorCode = code;
	}

	@Override
	public void onSuccess()
	{
		sync(contactId);
	}

	@Override
	public void setResult(String result)
	{
		this.result = result;
	}

	@Override
	public void setContact(Long contactId, String token)
	{
		this.contactId = contactId;
		this.token = token;
		setAuthToken(token);
	}

	@Override
	public void postResult()
	{
		// Packs result, contact, token and errorCode from the callback methods into a Logging
		// request.
		IdRequest request = new IdRequest(receiver, getTaskName(),
				RequestType.Logging, success, result, contactId, token, errorCode);
		dispatcher.dispatch(request);
	}

	@Override
	protected void runTask()
	{
		logUserIn(this);
	}
}
