/*
 * Base for fragments whose state is kept by the host activity. When the activity exists, it is
 * cast to ListScreen and the fragment registers itself, then registerState receives whatever state
 * the host finds under getName(). The view comes from the subclass's layout id.
 */
package app.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.callbacks.ListScreen
import callbacks.FilterListener
import state.FragmentState2

abstract class BaseStateFragment<FT: FragmentState2> : Fragment(), FilterListener {

    private var navController: ListScreen? = null

    protected fun getNavController() = navController

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            navController = activity as ListScreen
            navController?.setState(this)
        } catch (e: ClassCastException) {
            throw ClassCastException("${activity.toString()} should implement INavController interface")
        }

        // With the default registerState, setState(this) runs twice: once above and once inside
        // registerState.
        registerState(getSavedState())
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so layout params from the container are not applied;
        // attaching is left to the container.
        return inflater.inflate(getLayoutId(), null, false)
    }

    override fun onDetach() {
        super.onDetach()
        getNavController()?.setHeader(this)
    }

    protected abstract fun getLayoutId(): Int
    open fun registerState(savedState: FT?) {
        getNavController()?.setState(this)
    }

    @Suppress("UNCHECKED_CAST")
    open fun getSavedState(): FT? = getNavController()?.findState(getName()) as? FT
}
