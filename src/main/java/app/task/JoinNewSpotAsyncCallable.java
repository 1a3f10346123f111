/*
 * Asks DirectoryService for an anonymous token for a cached spot, using the spot's id and key. It
 * then dispatches a NewSpotJoin DialogRequest carrying the success flag, the spot and the query
 * result.
 */
package app.task;

import api.DirectoryService;

import app.data.QueryResult;
import app.request.DialogRequest;
import app.request.RequestType;
import model.CachedItem;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

/** Sends the request to join a new spot and reports the result.
 */
public class JoinNewSpotAsyncCallable extends BaseTask
{
	private CachedItem spot;
	private Long contactId;
	private String token;
	private QueryResult<Void> result;

	public JoinNewSpotAsyncCallable(String taskName, CachedItem spot, Long contactId, String token)
	{
		super(taskName);
		this.spot = spot;
		this.contactId = contactId;
		this.token = token;
		// resultCode holds the string resource for the progress-dialog message, not a numeric
		// code.
		resultCode = R.string.new_spots_progressdialog_message;
	}

	@Override
	public void postResult()
	{
		DialogRequest ir =
				new DialogRequest(receiver, getTaskName(),
						RequestType.NewSpotJoin, success, spot, result);
		dispatcher.dispatch(ir);
	}

	@Override
	protected void runTask()
	{
		try
		{
			result = DirectoryService.getAnonymousToken(
				contactId, token, spot.spotId, spot.spotKey);
		}
		catch (CheetahException e)
		{
			// result is not assigned on this path, so receivers get whatever it held before (null
			// on the first run) with success false.
			e.printStackTrace();
			success = false;
			return;
		}
		success = true;
	}
}
