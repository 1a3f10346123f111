package app.alerts

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import java.lang.ref.WeakReference

/**
 * Shows AlertManager's popup alerts in the activity in front: it follows the activities' lifecycle
 * (registered by the Application) and puts an [AlertDialogFragment] on the resumed one, when that
 * activity listens to the dialog's buttons.
 */
class AlertPresenter : Application.ActivityLifecycleCallbacks {

    private var resumed: WeakReference<Activity>? = null

    fun showDismissibleAlert(alert: AlertRM) = show(alert, true)

    fun showNonDismissibleAlert(alert: AlertRM) = show(alert, false)

    private fun show(alert: AlertRM, isDismissible: Boolean) {
        val activity = resumed?.get() as? FragmentActivity ?: return
        // Only a host that hears OK and Snooze (the main screen) can record them and clear the
        // current alert, so that the next one may show.
        if (activity !is AlertDialogFragment.AlertActionListener) return
        val fm = activity.supportFragmentManager
        if (fm.isStateSaved || fm.findFragmentByTag(TAG) != null) return
        // Added at once, so that a second due schedule in the same pass finds it (and the current
        // alert it sets) and does not put up a twin.
        AlertDialogFragment.newInstance(alert, isDismissible).showNow(fm, TAG)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        const val TAG = "popup_alert"
    }
}
