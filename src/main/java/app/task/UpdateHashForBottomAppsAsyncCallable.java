/*
 * Signs every item in apps with the contact id and token through SignedUrlBuilder.signAllItems. It
 * then dispatches an UpdateHashForBottomApps TaskResult carrying only the success flag.
 */
package app.task;

import app.core.SignedUrlBuilder;
import app.data.AppHashItem;
import app.request.RequestType;
import app.request.TaskResult;

import java.util.List;

public class UpdateHashForBottomAppsAsyncCallable extends BaseTask
{
	protected Long contactId;
	protected String token;
	protected List<AppHashItem> apps;
	protected boolean pending = false;

	public UpdateHashForBottomAppsAsyncCallable(List<AppHashItem> _apps,
		   String taskName, Long myContactId, String accessToken)
	{
		super(taskName);
		contactId = myContactId;
		token = accessToken;
		apps = _apps;
	}

	@Override
	public void postResult()
	{
		TaskResult ir =  new TaskResult(receiver, getTaskName(),
				RequestType.UpdateHashForBottomApps, success);
		dispatcher.dispatch(ir);
	}

	@Override
	protected void runTask()
	{
		try
		{
			SignedUrlBuilder.signAllItems(apps, contactId, token);
			success = true;
		}
		catch (Exception e)
		{
			// Any exception, including runtime ones, becomes success false with nothing logged.
			success = false;
		}
	}
}
