package ui

import androidx.fragment.app.Fragment
import app.request.TaskResult
import state.FragmentState2

/**
 * The navigation menu of the main screen: it builds the menu for the signed-in account and makes
 * the fragment for a menu entry.
 */
interface AccountAware {
    val name: String
    val isReady: Boolean

    fun findFragment(name: String?): Fragment?
    fun reloadOnStart()
    fun reloadOnResume()
    fun onGroupsSyncCompletedUIThread()
    fun onTaskCompleted(result: TaskResult)
    fun packState(): FragmentState2
}
