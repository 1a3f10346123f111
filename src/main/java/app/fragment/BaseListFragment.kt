/*
 * Base for list screens built on the dialog fragment base. It takes the account id and token from
 * the fragment controller when state is restored, and keeps the deep-link scroll key from the
 * arguments. After the parent view is inflated, it looks up the list, empty-state and progress
 * views by id for subclasses to use. accountId stays 0 and token stays unset until restoreState
 * has run, so reading token earlier throws.
 */
package app.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.DebugLog
import com.seltetor.cheetahdirectoryandroidlib.R
import state.FragmentState2

abstract class BaseListFragment<FT : FragmentState2>: BaseCheetahDialogFragment<FT>() {
    var accountId: Long = 0
        private set

    lateinit var token: String

    var groupId: Long? = null
    var appIds: LongArray? = null
    var scrollKey: String? = null

    open fun onRefresh() {
    }

    override fun readArguments(args: Bundle?) {
        super.readArguments(args)
        // The item a deep link points at, from the "params" bundle.
        scrollKey = args?.getBundle("params")?.getString("itemId")
    }

    override fun restoreState(myState: FT?) {
        super.restoreState(myState)

        val nav = fragmentController
        // Throws NullPointerException if there is no controller or it has no contact id, and the
        // token line below then never runs.
        accountId = nav?.myContactId!!

        token = nav?.token!!
    }

    var recyclerView: RecyclerView? = null
        private set

    var emptyView: View? = null
    var emptyInfo: TextView? = null
    var loadingBar: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = super.onCreateView(inflater, container, savedInstanceState)

        // The parent's layout must hold a RecyclerView with this id. A null root or missing view
        // throws here, while the lookups below simply leave their fields null.
        recyclerView = root!!.findViewById<View>(R.id.recyclerview) as RecyclerView

        emptyView = root.findViewById(android.R.id.empty)
        emptyInfo = root.findViewById(R.id.empty_info)

        loadingBar = root.findViewById(R.id.loading_pbar)

        return root
    }

    /**
     * Returns false for every key, so no key event counts as handled by this fragment.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    companion object {
        private val TAG = DebugLog.tagFor(BaseListFragment::class.java)
    }
}
