/*
 * Holds state that must outlive activity recreation: a controller reference, a one-shot activity
 * state, and tag-keyed maps of fragment states and bundles. Each map has its own lock, and setting
 * retainInstance in onCreate keeps all of these fields alive across configuration changes.
 */
package app.task2

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.callbacks.ActivityScreen
import app.contacts.NamedItem
import interfaces.ConnectivityAware
import state.FragmentState2

/**
 * Fragment that is retained across configuration changes. Used as a holder for various states
 */
abstract class RetainedStateFragment : Fragment(), ConnectivityAware {
    @JvmField
    protected var controller: ActivityScreen? = null
    /**
     * Handed over once: takeActivityState returns it and nulls it, so a second call returns null
     * until setActivityState runs again.
     */
    private var activityState: NamedItem? = null
    private val fragmentStates = HashMap<String, FragmentState2>()
    /**
     * Separate locks let fragment-state and bundle access proceed without blocking each other.
     */
    private val fragmentLock = Any()
    private val bundleLock = Any()
    private val bundles = HashMap<String, Bundle>()

    override fun setActivityState(activityState: NamedItem) {
        this.activityState = activityState
    }

    override fun removeBundle(tag: String): Bundle? {
        synchronized(bundleLock) {
            return bundles.remove(tag)
        }
    }

    override fun setController(controller: ActivityScreen) {
        this.controller = controller
    }

    override fun clearController() {
        controller = null
    }

    override fun getFragmentState(tag: String): FragmentState2? {
        synchronized(fragmentLock) {
            return fragmentStates[tag]
        }
    }

    override fun removeFragmentState(tag: String): FragmentState2? {
        synchronized(fragmentLock) {
            return fragmentStates.remove(tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    /**
     * Read-then-clear, so the stored value is consumed by the first caller.
     */
    override fun takeActivityState(): NamedItem? {
        val state = activityState
        activityState = null
        return state
    }

    override fun putFragmentState(fragmentState: FragmentState2, tag: String) {
        synchronized(fragmentLock) {
            fragmentStates.put(tag, fragmentState)
        }
    }
}
