/*
 * Posts a like, unlike or new item to a group's upload application through
 * CommentsParser.sendLike, built as a query URL. runTask resolves the upload application and hash
 * parameters, then adds item fields. If a Filestack selection is present it uploads it first and
 * adds its CDN url and handle. After the post, likes look up resultUrl, while new items are stored
 * as sub-items under the group's feed application. postResult sends a ConfigRequest with the like
 * flags for likes and unlikes, and a plain TaskResult otherwise.
 */
package app.task;

import android.util.Log;

import androidx.core.util.Pair;

import app.core.AppUtils;
import app.core.CrashReporter;
import app.hash.HashParamsBuilder;
import app.helpers.DirectoryFacade;
import app.items.ContactDao;
import app.model.ItemType2;
import app.parser.ParserConfig;
import app.request.ConfigRequest;
import app.request.RequestType;
import app.request.TaskResult;
import app.types.ApplicationType;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.CommentsParser;
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager;
import com.filestack.FileLink;
import com.filestack.android.Selection;
import com.orhanobut.logger.Logger;

import java.net.URLEncoder;
import java.util.Locale;

public class UploadFilestackAsyncCallable extends BaseTask
{
	private ItemType2 itemType;
	private Selection selection;
	private AppSubItem subItem;
	private boolean alreadyExists;
	private boolean missingItemId;
	private Pair<Boolean, String> lastResult;
	/**
	 * Set only when the server returns an id that differs from the sub-item's current one.
	 */
	private String newItemId; // if set here then subItem has this set too
	private Long groupId;
	private RequestType eventType;
	private String token;
	private String resultUrl = "";
	/**
	 * Given only by the second constructor and reported only in the ConfigRequest for likes and
	 * unlikes.
	 */
	private int errorCode;
	private Long contactId;

	public UploadFilestackAsyncCallable(String taskName, RequestType _eventType,
										Long _myContactId, String _token,
										ItemType2 _itemType, Selection _selection,
										Long _groupId, AppSubItem _subItem) {
		super(taskName);
		eventType = _eventType;
		contactId = _myContactId;
		token = _token;
		subItem = _subItem;
		itemType = _itemType;
		selection = _selection;
		groupId = _groupId;
	}

	/**
	 * Leaves selection and groupId null, so runTask uploads no file and takes the group from the
	 * sub-item's application.
	 */
	public UploadFilestackAsyncCallable(String taskName, RequestType _eventType,
										Long _myContactId, String _token,
										ItemType2 _itemType, AppSubItem _subItem, int _error) {
		super(taskName);
		eventType = _eventType;
		contactId = _myContactId;
		token = _token;
		itemType = _itemType;
		subItem = _subItem;
		errorCode = _error;
	}

	@Override
	public void postResult()
	{
		TaskResult taskResult;

		if(itemType == ItemType2.LIKE || itemType == ItemType2.UNLIKE) {
			ConfigRequest cr = new ConfigRequest(receiver, getTaskName(),
					eventType, success, errorCode, alreadyExists, missingItemId, resultUrl, subItem.getFilebucket_item_id(), itemType);

			taskResult = cr;

		} else {
			taskResult = new TaskResult(receiver, getTaskName(),
					eventType, success);
		}

		dispatcher.dispatch(taskResult);
	}

	@Override
	public String getTaskName()
	{
		// Appends the sub-item's item id, so subItem must be non-null wherever the task name is
		// read.
		return super.getTaskName() + ": " + subItem.getFilebucket_item_id();
	}

	@Override
	protected void runTask()
	{
		try {
			success = false;
			// fall back to the group of the item's application without changing the field
			Long appGroupId = groupId;
			if (appGroupId == null) appGroupId = AppDatabase.shared().applicationModel().
					getApplicationByApplicationId(subItem.getApplicationId()).getGroupId();
			RApplication uploadApp = DirectoryFacade.getApplicationByGroupAndType(appGroupId,
					ApplicationType.UPLOAD);
			// The external user id comes from the sub-item's posted group, not from appGroupId.
			String userPid = new ContactDao().getExtUserId(contactId, subItem.getPostedGroupId());

			ParserConfig pc = new ParserConfig(userPid, uploadApp.getExtGroupID());
			pc.hashParams = new HashParamsBuilder(uploadApp, userPid,
					uploadApp.getExtGroupID(), contactId, token);

			CommentsParser parser = new CommentsParser(pc, uploadApp);

			String url;
			url = uploadApp.getViewer_xml_url();
			// Locale.ROOT keeps the lower-casing independent of the device locale, for example
			// LIKE becomes "like".
			url += "&item_type=" + itemType.toString().toLowerCase(Locale.ROOT);
			Logger.d("Launched Filestack task " + getTaskName() + " with itemType: " + itemType + " groupId: " + groupId
				+ " uploadApp: " + uploadApp);

			if(itemType == ItemType2.LIKE || itemType == ItemType2.UNLIKE)
			{
				// likes/unlikes refer to an existing item id
				if(subItem.getFilebucket_item_id() == null)
				{
					// Returns with success still false from the start of runTask, and the flag
					// tells the receiver why.
					missingItemId = true;
					return;
				}

				url += "&filebucket_item_id=" + subItem.getFilebucket_item_id();
			}
			else
			{
				if (subItem.getName() != null)
				{
					// Name and description are URL-encoded as UTF-8 and added only when present.
					url += "&item_name=" + URLEncoder.encode(subItem.getName(), "UTF-8");
				}
				if (subItem.getDescription() != null)
				{
					url += "&item_description=" + URLEncoder.encode(subItem.getDescription(), "UTF-8");
				}
			}

			if(selection != null)
			{
				// upload the selected file to Filestack first
				Logger.d("Filestack uploading selection: " + selection);
				FileLink link = AppUtils.uploadToFilestack(selection);
				Logger.d("Filestack returend: " + link);
				if(link == null)
				{
					Logger.d("Uploading to Filestack failed");
					success = false;
					return;
				}
				Logger.d("Uploading to Filestack succeeded");
				// The CDN url goes to image for "photo" items and to url for "file" items,
				// compared without case. Other types only get the item_url parameter.
				if("photo".equalsIgnoreCase(subItem.getType()))
				{
					subItem.setImage(AppUtils.getFilestackCdnUrl(link));
				}
				else if("file".equalsIgnoreCase(subItem.getType()))
				{
					subItem.setUrl(AppUtils.getFilestackCdnUrl(link));
				}

				url += "&item_url=" + AppUtils.getFilestackCdnUrl(link);
				url += "&item_location_key=" + URLEncoder.encode(link.getHandle(), "UTF-8");
			}

			Log.v("url", url);

			Logger.d("Post-filestack upload url: " + url);
			try
			{
				// The pair holds the server's success flag and the item id it returned.
				lastResult = parser.sendLike(url);
				success = lastResult.first;
				if(lastResult.second != null)
				{
					if(!lastResult.second.equals(subItem.getFilebucket_item_id()))
					{
						newItemId = lastResult.second;
					}
				}
			}
			catch (BaseOutsideParserManager.OutsideConnectionException e)
			{
				Logger.d("Post-Filestack upload exception: " + e + "| " + CrashReporter.stackTraceToString(e));
				success = false;
				return;
			}
			catch (BaseOutsideParserManager.OutsideParsingException e)
			{
				Logger.d("Post-Filestack upload exception: " + e + "| " + CrashReporter.stackTraceToString(e));
				success = false;
				return;
			}
			catch (HashRequestException e)
			{
				Logger.d("Post-Filestack upload hash exception: " + e + "| " + CrashReporter.stackTraceToString(e));
				success = false;
				return;
			}
			catch (CommentsParser.AlreadyExistsException e)
			{
				// An existing item counts as success, with alreadyExists set for the receiver.
				success = true;
				alreadyExists = true;
				return;
			}

			// When an old id exists and the server returned a different one, the old id is mapped
			// to the new one and the sub-item takes the new id. New items with no id skip this
			// step.
			if(newItemId != null && subItem.getFilebucket_item_id() != null)
			{
				if(!newItemId.equals(subItem.getFilebucket_item_id()))
				{
					DirectoryFacade.setSetting(subItem.getFilebucket_item_id(), newItemId);
					subItem.setFilebucket_item_id(newItemId);
				}
			}

			if(success)
			{
				if(itemType == ItemType2.LIKE || itemType == ItemType2.UNLIKE)
				{
					if (itemType == ItemType2.LIKE) {
						// The boolean passed to lookupValue is true for a like and false for an
						// unlike.
						resultUrl = DirectoryFacade.lookupValue(subItem.getFilebucket_item_id(), contactId, true);
					}
					else {
						resultUrl = DirectoryFacade.lookupValue(subItem.getFilebucket_item_id(), contactId, false);
					}
					return;
				}
			}
			if(!success)
			{
				return;
			}
			// store the uploaded item under the group's feed application
			if(lastResult.second != null)
			{
				if(subItem != null)
				{
					subItem.setFilebucket_item_id(lastResult.second);
					RApplication feedApp = DirectoryFacade.getApplicationByGroupAndType(appGroupId,
							ApplicationType.FEED);
					subItem.setApplicationId(feedApp.getApplicationId());
					subItem.setApplication_type(feedApp.getType());
					subItem.setGroupId(feedApp.getGroupId());
					AppDatabase.shared().appSubItemModel().insert(subItem);
				}
			}
		}
		catch (Exception e)
		{
			Logger.d("Post-Filestack upload exception: " + e + "| " + CrashReporter.stackTraceToString(e));
			CrashReporter.recordThrowable(e);
			success = false;
			return;
		}
		success = true;
	}
}
