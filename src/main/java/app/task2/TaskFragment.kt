/*
 * Runs background tasks and routes their results to the current controller, holding results that
 * arrive while the controller is not resumed or does not accept them. startTask and startTaskAsync
 * mark a receiver/task-name pair as running, run BaseTask.execute on an RxJava io or computation
 * thread, and call postResult on the main thread after success or error. Results arrive in
 * dispatch, directly or from service broadcasts via onResult; dispatch clears the running mark and
 * offers the result to the controller, otherwise storing it in pendingResults. dockReceiver later
 * hands stored results to the controller, and resultLock serializes all of this bookkeeping.
 */
package app.task2

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.alerts.fragmentTag
import app.core.CrashReporter
import interfaces.ConnectivityAware
import app.callback.TaskCallback
import app.request.CacheStore
import app.request.MapStore
import app.request.RequestType
import app.request.TaskResult
import app.task.BaseTask
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.broadcastreceiver.ConnectionChangeBroadCastReceiver
import com.seltetor.cheetahdirectoryandroidlib.broadcastreceiver.ServiceResultBroadcastReceiver
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class TaskFragment : RetainedStateFragment(),
        ConnectionChangeBroadCastReceiver.ConnectionListener,
        ConnectivityAware,
        TaskCallback, ServiceResultBroadcastReceiver.ResultListener {
    /**
     * Both receivers call back into this fragment; they are registered in onCreate and
     * unregistered in onDestroy.
     */
    private val connectionReceiver = ConnectionChangeBroadCastReceiver(this)
    private val connectivityFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    private val serviceResultReceiver = ServiceResultBroadcastReceiver(this)

    /**
     * The action string is read from the application once, when the fragment is constructed.
     */
    private val serviceResultFilter = IntentFilter(DCApplication.instance.getServiceResultAction())
    /**
     * Running markers keyed by receiver and task name; true means a launch is in flight and a
     * repeat start is skipped.
     */
    private val runningTasks = CacheStore<Boolean>()
    /**
     * Results waiting for their receiver, keyed by receiver and then by task name, so a newer
     * result for the same pair can overwrite an older one.
     */
    private val pendingResults = MapStore<TaskResult>()
    private val resultLock: Any = Any()
    private val disposables = CompositeDisposable()

    /**
     * A null bundle is ignored. Example: extras receiver "list", is_success true give
     * TaskResult("list", serviceName, requestType, true), which goes through dispatch like a task
     * result; without "receiver" the result is only logged.
     */
    override fun onResult(bundle: Bundle?) {
        bundle?.let {
            val serviceName = it.getString("service_name", null)
            val errorMessage = it.getString("error_msg", null)

            val receiver: String? = it.getString("receiver", null)
            // A missing extra yields null; a value of another type makes the cast throw
            // ClassCastException.
            val requestType = it.getSerializable("task_type") as RequestType?
            val hasResult = it.getBoolean("is_success", false)
            if (receiver != null){
                val result = TaskResult(receiver, serviceName, requestType, hasResult )
                dispatch(result)
            } else {
                Log.d("StateAndTaskMgr", "Received result without receiver from" + serviceName + " errorMessage:" + errorMessage)
            }
        }
    }

    /**
     * Each stored result for this receiver is passed to checkPermission, whose return value is
     * ignored here, and the table is then cleared. Results are handed over at most once, and the
     * table is still cleared when controller is null.
     */
    override fun dockReceiver(receiver: String) {
        synchronized(resultLock) {
            val table: MutableMap<String, TaskResult>? = pendingResults.getMap(receiver)
            if (table != null && !table.isEmpty()) {
                val keys: Set<String> = table.keys
                for (key in keys) {
                    controller?.checkPermission(table.get(key))
                    Log.v("StateAndTaskMgr", "Receiver is docked to Controller and ready to receive task result")
                }
                table.clear()
            }
        }
    }

    override fun startTask(callable: BaseTask) {
        synchronized(resultLock) {
            // A null or false marker means the pair is free to launch.
            val running: Boolean? = runningTasks.load(callable.receiver,callable.taskName)
            if (running != null && running) {
                Log.v("StateAndTaskMgr", "Did not launch task " + callable.taskName + " as it is already running")
            } else {
                // Marked before subscribing, under the lock, so a concurrent call for the same
                // pair sees it and skips.
                runningTasks.store(callable.receiver,callable.taskName, true)
                Log.v("StateAndTaskMgr", "Launching task " + callable.taskName + " thread: " + Thread.currentThread().name)
                callable.setDispatcher(this@TaskFragment)
                // execute runs on an io thread; both success and error are delivered on the main
                // thread, and any exception thrown by execute reaches the error consumer.
                val completion: Observable<Boolean> = Observable.fromCallable { runTaskInBackground(callable) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                // The subscription is kept in disposables so that disposables.clear() can cancel
                // it.
                disposables.add(completion.subscribe(Consumer<Boolean> { deliverSuccessB(TaskCompletion(callable, this@TaskFragment), it) },
                        Consumer<Throwable> { deliverErrorB(object : Function1<Throwable, Unit> {
                                override fun invoke(error: Throwable) {
                                    Log.d(this@TaskFragment.fragmentTag(),"Callable error: " + error)
                                    Logger.d(error.toString())
                                    CrashReporter.recordThrowable(error)
                                    callable.postResult()
                                }
                            }, it)
                        })
                )
            }
        }
    }

    /**
     * Same de-duplication and flow as startTask. Only the scheduler passed to subscribeOn() and the
     * success completion class differ.
     */
    override fun startTaskAsync(callable: BaseTask) {
        synchronized(resultLock) {
            val running: Boolean? = runningTasks.load(callable.receiver,callable.taskName)
            if (running != null && running) {
                Log.v("StateAndTaskMgr", "Did not launch task " + callable.taskName + " as it is already running")
            } else {
                runningTasks.store(callable.receiver,callable.taskName, true)
                Log.v("StateAndTaskMgr", "Launching task " + callable.taskName + " thread: " + Thread.currentThread().name)
                callable.setDispatcher(this@TaskFragment)
                val completion: Observable<Boolean> = Observable.fromCallable { runTask(callable) }.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                disposables.add(completion.subscribe(Consumer<Boolean> { deliverSuccessC(CallTaskCompletion(callable, this@TaskFragment), it) },
                        Consumer<Throwable> { deliverErrorC(object : Function1<Throwable, Unit> {
                                override fun invoke(error: Throwable) {
                                    Log.d(this@TaskFragment.fragmentTag(),"Callable error: " + error)
                                    Logger.d(error.toString())
                                    CrashReporter.recordThrowable(error)
                                    callable.postResult()
                                }
                            }, it)
                        })
                )
            }
        }
    }

    /**
     * Only the running marker is removed; the subscription is not disposed, so an in-flight
     * execute still completes and delivers.
     */
    override fun stopTask(callable: BaseTask) {
        synchronized(resultLock) {
            runningTasks.take(callable.receiver, callable.taskName)
        }
    }

    /**
     * Order: clear the running marker, possibly dispose subscriptions, then deliver the result or
     * store it.
     */
    override fun dispatch(result: TaskResult) {
        synchronized(resultLock) {
            runningTasks.take(result.receiver,result.taskName)
            // clear() disposes every subscription, so it is done only when no pair is still marked
            // running.
            if (runningTasks.count() == 0) {
                disposables.clear()
            }
            // checkPermission returning true means the controller consumed the result; false or a
            // non-resumed controller sends it to pendingResults for dockReceiver.
            if (controller != null && controller!!.isResumed) {
                Log.v("StateAndTaskMgr", "Task " + result.taskName + " finished supplying result to " + result.receiver)
                if (controller != null && controller!!.checkPermission(result)) {
                    return
                }
                Log.v("StateAndTaskMgr", "Task finished but ContentFragment is not its receiver. Adding result to base")
                pendingResults.store(result.receiver,result.taskName,result)
            } else {
                Log.v("StateAndTaskMgr", "Task finished but controller is not ready to receive results. Adding to base")
                pendingResults.store(result.receiver,result.taskName,result)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = DCApplication.instance
        app.registerReceiver(connectionReceiver, connectivityFilter)
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(app).registerReceiver(serviceResultReceiver, serviceResultFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        val app = DCApplication.instance
        app.unregisterReceiver(connectionReceiver)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(serviceResultReceiver)
        // With the instance retained, onDestroy marks real teardown; subscriptions survive it if
        // any task is still marked running.
        if (runningTasks.count() == 0) {
            disposables.clear()
        }
    }

    /**
     * Only a restored connection is acted on, and any throwable from onConnectionRestored is
     * discarded.
     */
    public override fun onConnectionChanged(connected: Boolean) {
        if (connected) {
            try {
                DCApplication.instance.onConnectionRestored()
            } catch (t: Throwable) {
            }
        }
    }
    /**
     * Success handler for startTaskAsync; TaskCompletion serves startTask. The two differ only in
     * what they log.
     */
    private class CallTaskCompletion(private val callable:BaseTask, private val fragment : TaskFragment) : (Boolean) -> Unit {
        override fun invoke(result: Boolean) {
            Log.d("Thread_Debug", "completeTask Callable: " + callable.taskName + " thread: " + Thread.currentThread().name)
            Log.d(fragment.fragmentTag(), "Callable result: " + result)
            callable.postResult()
        }
    }


    private class TaskCompletion(private val callable:BaseTask, private val fragment : TaskFragment) : (Boolean) -> Unit {
        override fun invoke(result: Boolean) {
            Log.d("Thread_Debug", "completeTask Callable: " + callable.taskName + " thread: " + Thread.currentThread().name)
            Log.d(fragment.fragmentTag(), "Callable " + callable.toString() + " result: " + result)
            callable.postResult()
        }
    }

    companion object {

        /**
         * runTaskInBackground and runTask differ only in log text; execute's boolean becomes the
         * emitted value.
         */
        @Throws(Exception::class)
        private fun runTaskInBackground(callable: BaseTask): Boolean {
            Log.d("Thread_Debug", "doInBackground Callable " + callable.taskName + " thread : " + Thread.currentThread().name)
            return callable.execute()
        }

        /**
         * The deliver helpers just invoke the given handler with the value.
         */
        private fun deliverSuccessB(handler : Function1<Boolean,Unit>,value:Boolean) {
            handler.invoke(value)
        }

        private fun deliverErrorB(handler : Function1<Throwable,Unit>,value:Throwable) {
            handler.invoke(value)
        }

        @Throws(Exception::class)
        private fun runTask(callable: BaseTask): Boolean {
            Log.d("Thread_Debug", "doInBackground Callable: " + callable.taskName + " thread: " + Thread.currentThread().name)
            return callable.execute()
        }

        private fun deliverSuccessC(handler : Function1<Boolean,Unit>,value:Boolean) {
            handler.invoke(value)
        }

        private fun deliverErrorC(handler : Function1<Throwable,Unit>,value:Throwable) {
            handler.invoke(value)
        }

    }

}
