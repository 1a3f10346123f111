/*
 * Runs as a WorkManager job that either starts the auto check-in service or shows a reminder
 * notification, chosen by the launch_auto_checkin input flag. Input Data values are copied into a
 * Bundle under the same keys and handed to ServiceLauncher or ReminderDispatcher. Either way, the
 * job reports success with a short result string in its output Data.
 */
package com.seltetor.cheetahdirectoryandroidlib.reminders

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.seltetor.cheetahdirectoryandroidlib.service.AutoCheckInService
import com.orhanobut.logger.Logger
import notifier.ReminderDispatcher
import app.core.ServiceLauncher

class MyWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params)
{
    companion object {
        /** The name the auto check-in service's results are sent to: the background service channel. */
        @JvmStatic
        fun MyPersistentServiceChannelId(): String = ServiceLauncher.serviceChannelName()
    }
    /**
     * Wraps a message under the "result" key, so the job's outcome can be read from its output
     * data.
     */
    private fun createOutputData(result: String): Data {
        val output = Data.Builder()

        output.putString("result", result)

        return output.build()
    }
    override fun doWork(): Result {
        val data = inputData

        // The flag defaults to false, so input without it takes the reminder path.
        if(data.getBoolean("launch_auto_checkin", false)) {
            Log.d("MyWorker", "received job auto checkin job")
            Logger.d("received job auto checkin job")
            val bundle = Bundle()
            // Missing numeric ids reach the service as -1 and missing strings as null.
            bundle.putLong("myContactId", data.getLong("myContactId", -1))
            bundle.putString("token", data.getString("token"))
            bundle.putLong("registrationId", data.getLong("registrationId", -1))
            bundle.putString("tag", data.getString("tag"))
            bundle.putBoolean("launch_auto_checkin", data.getBoolean("launch_auto_checkin", false))
            bundle.putLong("applicationId", data.getLong("applicationId", -1))
            bundle.putInt("reminder_type", data.getInt("reminder_type", -1))
            // Starts AutoCheckInService under the background service channel; the worker returns
            // right after and does not wait for the service.
            ServiceLauncher.startService(
                applicationContext,
                MyPersistentServiceChannelId(),
                AutoCheckInService::class.java,
                bundle
            )
            return Result.success(createOutputData("Launched Auto Check In Service"))
        }else {
            val title = data.getString("title")
            val subtitle = data.getString("subtitle")
            // With no reminder_type in the input, the type falls back to the AppSubItem type
            // number.
            val type = data.getInt("reminder_type", ReminderUtils.ReminderType.AppSubItem.getTypeNum())

            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("subtitle", subtitle)
            bundle.putInt("reminder_type", type)
            // A check-in reminder names its item, so the notification can open that item's check-in.
            if (data.keyValueMap.containsKey("registrationId")) {
                // The key is checked in the raw map first, because getLong alone cannot tell a
                // missing key from a stored -1.
                bundle.putLong("registrationId", data.getLong("registrationId", -1))
                bundle.putLong("applicationId", data.getLong("applicationId", -1))
            }

            val message = "received job title: $title subtitle: $subtitle type: ${ReminderUtils.ReminderType.ReminderTypeLabel.labelFor(type)}"
            Log.v("MyWorker", message)
            Logger.d(message)
            ReminderDispatcher.showReminder(bundle)
            // Neither path returns retry or failure; both report success once the hand-off call
            // returns.
            return Result.success(createOutputData("Shown Check In Reminder Notification"))
        }
    }
}
