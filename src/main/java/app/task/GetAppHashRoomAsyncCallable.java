/*
 * Builds a signed URL, held in hash, for one app sub-item and reports it as an AppSubItemRequest.
 * runTask looks up the sub-item's application, the contact's external user id in that
 * application's group, and the group's external id. It passes these with the session token to
 * SignedUrlBuilder. postResult runs afterwards and reads the hash, application and success values
 * that runTask left.
 */
package app.task;

import android.util.Log;

import app.core.SignedUrlBuilder;
import app.items.ContactDao;
import app.request.AppSubItemRequest;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

public class GetAppHashRoomAsyncCallable extends BaseTask
{
	private static String TAG = "GetAppHashRoomAsyncCallable";
	private AppSubItem subItem;
	private Long contactId;
	private String sessionToken;
	private RApplication application;
	/**
	 * Set only by a successful buildSignedItemUrl call; postResult checks it before dispatching.
	 */
	String hash = null;
	private boolean forceRefresh = false;

	public GetAppHashRoomAsyncCallable(String taskName,
			AppSubItem _subItem, Long _myContactId, String _token)
	{
		super(taskName);
		contactId = _myContactId;
		sessionToken = _token;
		subItem = _subItem;
	}

	@Override
	public void postResult()
	{
		if (success)
		{
			// On success a request goes out only if a hash was produced, so a null hash from the
			// builder sends nothing. The failure branch always reports, with a null hash.
			if (hash != null && dispatcher != null)
			{
				AppSubItemRequest ir = new AppSubItemRequest(
					receiver, TAG, hash, application,
					subItem, forceRefresh, success);
				dispatcher.dispatch(ir);
			}
		}
		else
		{
			if (dispatcher != null)
			{
				// no result if false
				AppSubItemRequest ir = new AppSubItemRequest(
					receiver, TAG, null, application,
					subItem, forceRefresh, success);
				dispatcher.dispatch(ir);
			}
		}
	}

	@Override
	protected void runTask()
	{
		// Cleared first so that any early exit reports failure.
		success = false;
		AppDatabase dba = AppDatabase.shared();
		application = dba.applicationModel().getApplicationByApplicationId(subItem.getApplicationId());
		String groupTokenDecrypted = new ContactDao().getExtUserId(contactId, application.getGroupId());
		String searchGroup = dba.groupModel().getExtGroupId(application.getGroupId());
		try
		{
			hash = SignedUrlBuilder.buildSignedItemUrl(subItem,
					application, groupTokenDecrypted, searchGroup, contactId, sessionToken);
		}
		catch (HashRequestException e)
		{
			// String.valueOf turns a null message into the text "null" before logging.
			Log.w(TAG, String.valueOf(e.getMessage()));
			success = false;
			return;
		}
		success = true;
	}
}
