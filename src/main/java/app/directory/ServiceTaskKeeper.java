package app.directory;

import android.util.Log;

import app.watch.IdleWatcher;
import app.request.CacheStore;
import app.request.MapStore;
import app.request.TaskResult;
import app.task.BaseTask;
import app.callback.TaskCallback;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

/**
 * Tracks pending tasks and signals completionWatcher once the last one finishes.
 */
public class ServiceTaskKeeper   implements TaskCallback {

        private CacheStore<BaseTask> taskResults = new CacheStore<BaseTask>();
	    private MapStore<TaskResult> taskQueue = new MapStore<TaskResult>();
	    private final Object lock = new Object();
	    private IdleWatcher completionWatcher = new IdleWatcher();

	    protected Long myContactId;
	    protected String token;



    public ServiceTaskKeeper(Long myContactId, String token) {
        this.myContactId = myContactId;
        this.token = token;
    }

	/**
	 * Starts the work the keeper's tasks belong to; the sync controller runs its sync here.
	 */
	public void startSync() throws CheetahException {
	}

	/**
	 * Stops the work started by startSync.
	 */
	public void cancelSync() {
	}

	/**
	 * Forgets the last sync after a failure with the given error code.
	 */
	public void resetLastSync(int type) {
	}

	/**
	 * Hook for subclasses; it runs with lock held, after any idle signal.
	 */
	public void onResultReceived(TaskResult result) {
	}

	@Override
	public void dispatch(TaskResult result) {
		// Removing the task, checking the count and notifying all run under one lock, so the count
		// read is the one this removal left.
		synchronized(lock){
			taskResults.take(result.getReceiver(),  result.getTaskName());
			
			// Signal the watcher once no task is pending any more
			if(taskResults.count() == 0){
				completionWatcher.notifyIdle();
			}
            Log.v("ServiceTaskKeeper", "On Service Task " + result.getTaskName() + " finished supplying result to " + result.getReceiver());
            onResultReceived(result);
		}		
	}


}
