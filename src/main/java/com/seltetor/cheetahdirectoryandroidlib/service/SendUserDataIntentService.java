/*
 * Sends the user's pending contact-update data to every application of the contact-update type,
 * one request per application. It then fetches updated contact properties for the applications
 * that accepted the data, in one batch call. doWork loads the session, contact id and token into
 * fields that the private helpers read, so it must set them before any helper runs. Failed sends
 * are kept in a FailedUploads map keyed by group id. They are re-sent hidden on the next run and
 * saved back at the end.
 */
package com.seltetor.cheetahdirectoryandroidlib.service;

import android.content.Intent;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import api.DirectoryService;

import app.types.ApplicationType;

import app.items.ContactDao;

import app.core.AppUtils;
import app.core.SignedUrlBuilder;

import app.data.ContactInfo;
import app.data.QueryResult;

import app.helpers.DirectoryFacade;

import app.permission.core.PreferencesManager;

import app.request.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import userdata.FailedUploads;
import userdata.UserData;

public class SendUserDataIntentService extends BaseDCIntentService
{
	/**
	 * Held across the whole per-application loop and the batch call, so other code that
	 * synchronizes on it cannot interleave with a run.
	 */
	public static final Object SYNC_LOCK = new Object();
	private PreferencesManager session;
	private Long myContactId;
	private String token;

	public SendUserDataIntentService()
	{
		super("SendUserDataIS");
	}
	
	/**
	 * Uses the application's own uid when set; otherwise it looks up the external user id for
	 * myContactId in that group. Returns null when signing throws HashRequestException.
	 */
	private SignedUrlBuilder.SignedParams buildRequest(RApplication application)
	{
		ContactDao contactDao = new ContactDao();
		String uid = application.getUid() == null ?
			contactDao.getExtUserId(myContactId, application.getGroupID()) :
			application.getUid();
        try
        {
        	return SignedUrlBuilder.createSignedParams(null,
													   application,
													   uid,
													   application.getExtGroupID(),
													   myContactId,
													   token);
        } catch (HashRequestException e)
        {
        }
		return null;
    }
	
	private void addToCache(FailedUploads fu, UserData userData, Long appGroupId)
	{
		// Null data returns before fu is touched, so the all-hidden path, where fu is null, never
		// reaches the map.
		if (null == userData)
			return;
    	if (null == fu.userDataByGroupIds)
        	fu.userDataByGroupIds = new HashMap<Long, UserData>();
        // Entries are keyed by group id, so a second failure for the same group updates the
        // stored entry's data and bumps that entry's retry count.
        if (fu.userDataByGroupIds.containsKey(appGroupId))
        {
        	UserData cached = fu.userDataByGroupIds.get(appGroupId);
        	cached.loginDate = userData.loginDate;
        	cached.retryCount += 1;
        } else
          fu.userDataByGroupIds.put(appGroupId, userData);
    }
	
	/**
	 * Sends loginDate as the message, or null when there is no user data. A null request from
	 * buildRequest throws inside the try and yields false, as any failure or unsuccessful result
	 * does.
	 */
	private boolean submitUpdate(UserData userData, RApplication application, boolean hidden)
    {
		SignedUrlBuilder.SignedParams request = buildRequest(application);
		String appGroupID = application.getExtGroupID();
		final String message = userData != null ? userData.loginDate : null;
		try
		{
			QueryResult result = DirectoryService.sendContactUpdate(request.url, myContactId, appGroupID, message, request.toMap(), hidden);
			return result != null && result.isSuccess();
		} catch (Exception e)
		{
		}
		return false;
    }

	/**
	 * An empty or null list counts as success with no network call. On success the hide settings
	 * are reset and the session snapshot reloaded.
	 */
	private boolean submitBatch(List<RApplication> applications)
	{
		if (null == applications || applications.size() == 0)
			return true;
		try
		{
			QueryResult<Pair<ContactAndProps, ContactInfo>> result = DirectoryService.getContactProps(myContactId, token, applications);
			if (result != null && result.isSuccess())
			{
				session.resetHideSettings();
				session.loadSnapshot();
				return true;
			}
		} catch (Exception e)
		{
		}
		return false;
	}

	private void clearSentEntry(FailedUploads fu, RApplication application)
    {
    	// Re-send a cached entry as hidden and drop it from the cache once it went through
    	if (null != fu)
    	{
    		if (null == fu.userDataByGroupIds)
    			return;
    		
    		// Looked up with the same group-id key that addToCache stores under.
    		UserData oldData = fu.userDataByGroupIds.get(application.getGroupID());
    		if (oldData != null)
    		{
	    		if (submitUpdate(oldData, application, true))
	    			fu.userDataByGroupIds.remove(application.getGroupID());
    		}
    	}	
    }
    
    /**
     * Successful applications join list for the later batch call, and failures go to the cache.
     * The pending user data is cleared after every application either way, since failures now live
     * in fu.
     */
    private void queueOrSubmit(UserData userData, FailedUploads fu, RApplication application, List<RApplication> list)
    {
    	boolean ok = submitUpdate(userData, application, false);
		if (!ok)
			addToCache(fu, userData, application.getGroupID());
		else
			list.add(application);
		
		session.saveUserDataToUpload(null);	
    }

	@Override protected int getNotificationId()
	{
		return 102;
	}

	@Override protected RequestType getTaskType()
	{
		return RequestType.SendUserData;
	}

	@Override protected void doWork(Intent intent)
	{
		session = new PreferencesManager();
		boolean allHidden = session.getDcState();
		myContactId = session.getContactId();
		token = PreferencesManager.getDecryptedApiToken();
		
		UserData userData = null;
		Pair<UserData, FailedUploads> userDataPair = session.getUserDataPair();
		FailedUploads fu = null;
		// When everything is hidden, userData and fu stay null. No cached entries are re-sent, and
		// an application is contacted only if the session has some contact field, with a null
		// message.
		if (!allHidden)
		{
			userData = userDataPair.first;
			fu = userDataPair.second;
		}
		
		List<String> types = new ArrayList<>();
		types.add(ApplicationType.CONTACT_UPDATE.getTypeName());
		List<RApplication> applications = DirectoryFacade.getApplicationsByTypes(types);
		ArrayList<RApplication> appsWithUserData = new ArrayList<>();
		
		synchronized (SYNC_LOCK)
		{
			for (RApplication application : applications)
			{
				// Runs before the fresh send, so an entry cached by an earlier failure goes out
				// hidden first.
				clearSentEntry(fu, application);
				
				if (userData != null || AppUtils.hasAnyContactField(session))
				{
					queueOrSubmit(userData, fu, application, appsWithUserData);
				}
			}
			
			submitBatch(appsWithUserData);
		}
			
		// Persists the cache with any retry counts bumped in this run; with everything hidden this
		// saves null.
		session.saveFailedUploads(fu);
	}
}
