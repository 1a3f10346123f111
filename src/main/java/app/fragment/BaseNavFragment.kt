/*
 * Base for navigation fragments that show the current user account, with a host activity that must
 * implement ListScreen and is registered as the callback target while attached. Once the activity
 * exists, it binds data, restores any SavedState the host kept under this fragment's name, clears
 * the loading state and starts watching the account LiveData of an activity-scoped view model.
 * Each update stores the account when non-null and rebinds. Subclasses supply setLoading, bindData
 * and restoreState.
 */
package app.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.callbacks.ListScreen
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.NavigationListFragmentViewModel
import ui.AccountAware
import x0.SavedState

abstract class BaseNavFragment<FT: Any> : Fragment(), AccountAware {

    protected var navController: ListScreen? = null
    protected lateinit var userAccountData: UserAccountData

    @SuppressLint("FragmentLiveDataObserve")
    private fun observeUserAccount() {
        // Scoped to the activity, so every fragment of that activity shares one
        // NavigationListFragmentViewModel and its account data.
        val model = ViewModelProvider(requireActivity()).get(NavigationListFragmentViewModel::class.java)
        model.userAccountData.apply {
            // Removing this fragment's earlier observers first keeps a repeated onActivityCreated,
            // as with a retained instance, from adding a second observer and binding twice per
            // update.
            removeObservers(this@BaseNavFragment)
            observe(this@BaseNavFragment, Observer { updated ->
                onUserAccountUpdated(updated)
            })
        }
    }

    @Synchronized
    protected open fun onUserAccountUpdated(updated: UserAccountData?) {
        // A null update keeps the previous account but still rebinds and clears loading.
        if(updated != null) userAccountData = updated
        bindData()
        setLoading(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindData()
        (navController?.getState(name) as? x0.SavedState)?.let { screenState ->
            restoreState(screenState)
        }
        setLoading(false)
        observeUserAccount()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Any host that is not a ListScreen fails the attach with a ClassCastException.
            navController = context as ListScreen
            navController?.setCallback(this)
        } catch (e: ClassCastException) {
            throw ClassCastException("$context should implement INavController interface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // Until the first LiveData update, bindData sees the account from
        // UserAccountData.instance().
        userAccountData = UserAccountData.instance()
    }

    override fun onDetach() {
        super.onDetach()
        navController?.removeCallback(this)
        navController = null
    }

    companion object

    protected abstract fun setLoading(isLoading: Boolean)
    protected abstract fun bindData()
    protected abstract fun restoreState(savedState: x0.SavedState)
}
