/*
 * Shows a paged, fast-scrolling contact list that can be narrowed by a group, by search text and
 * by ids chosen in the right-hand filter menu. readArguments fills the group and search state, and
 * restoreState then finds the views, sets up the SearchView and calls rebuildAdapter. Every change
 * of search text, clear button or filter result goes through rebuildAdapter, which makes a new
 * ContactsAdapter and calls observeStats. observeStats first loads per-letter stats from
 * ContactsViewModel and, only when that list is non-empty, loads the paged contacts, which
 * submitContacts hands to the adapter. Scroll position is written into the arguments in onStop and
 * read back once on the next submit.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.app.SearchManager
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ContactsStats
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import com.seltetor.cheetahdirectoryandroidlib.view.fastscroll.FastScrollRecyclerView
import com.seltetor.cheetahdirectoryandroidlib.view.fastscroll.FastScrollRecyclerViewItemDecoration
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.ContactsViewModel

import java.lang.reflect.Field

import adapters.ContactsAdapter
import app.fragment.BaseCheetahDialogFragment
import app.ui.ColorResolver
import state.FragmentType
import common.ListFragmentState
import util.DensityUtil
import listeners.ContactClickListener
import app.request.TaskResult

/**
 * Contact listing group listing screen fragment which supports paging (paging 2 component).
 *
 * This class uses FastScrollRecyclerView component
 *
 * @property fastScrollRecyclerView [androidx.recyclerview.widget.RecyclerView] which supports
 *   fast scrolling and fast scroller (you know that when the user starts swiping fast upwards,
 *   on the right side of the scrollable area a letter is displayed, indicating to which group the user
 *   is now close)
 */
open class BaseListFragment : BaseCheetahDialogFragment<ListFragmentState>(),
    SearchView.OnSuggestionListener,
    SearchView.OnQueryTextListener, ContactClickListener {
    companion object {

        /**
         * Only the createArgs keys are set, so readArguments finds no "groupId" and leaves groupId
         * null.
         */
        fun createWithTitle(title: String?): BaseListFragment {
            val fragment = BaseListFragment()
            fragment.arguments = createArgs(title)

            return fragment
        }

        /**
         * groupId!! throws if groupId is null; "groupId" and "group_name" are the keys
         * readArguments reads back.
         */
        fun createWithGroup(title: String?, groupId: Long?, groupName: String?): BaseListFragment {
            val fragment = BaseListFragment()
            val bundle = createArgs(title)
            bundle.putLong("groupId", groupId!!)
            bundle.putString("group_name", groupName)

            fragment.arguments = bundle
            return fragment
        }

        /**
         * A null title becomes "", and params is stored under "params" next to the group keys.
         */
        fun createWithParams(
            groupId: Long,
            groupName: String?,
            title: String? = null,
            params: Bundle? = null
        ): BaseListFragment {
            val fragment = BaseListFragment()
            val bundle = createArgs(title ?: "")
            bundle.putLong("groupId", groupId)
            bundle.putBundle("params", params)
            bundle.putString("group_name", groupName)

            fragment.arguments = bundle
            return fragment
        }

        /**
         * The bundle is used as given, so its keys must match those read in readArguments.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): BaseListFragment {
            val fragment = BaseListFragment()
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var emptyPb: ProgressBar
    private lateinit var searchView: SearchView
    private lateinit var adapter: ContactsAdapter
    private lateinit var empty: View
    private lateinit var emptyInfo: TextView
    /**
     * Filled by onRightMenuResult from comma-separated strings; null means that filter kind is
     * off, and observeStats uses only the smallest id of each array.
     */
    private var primaryIds: Array<Long>? = null
    private var secondaryIds: Array<Long>? = null
    private var tertiaryIds: Array<Long>? = null
    private lateinit var fastScrollRecyclerView: FastScrollRecyclerView
    /**
     * Kept so that observeStats can detach the previous query's observers before starting a new
     * one, so that two queries do not feed the same adapter.
     */
    private var contactsLiveData: LiveData<PagedList<ComplexContact>>? = null
    private var statsLiveData: LiveData<List<ContactsStats>>? = null
    /**
     * Null when the argument is missing or negative.
     */
    private var groupId: Long? = null
    private var groupName: String? = null
    private var accountId: Long? = null
    private var token: String? = null

    private var cachedList: List<Any>? = null
    private var showGroups: Boolean = false
    private var selectedContact: ComplexContact? = null
    /**
     * Read through isFilterEnabled and written through setFilterEnabled, so subclasses can replace
     * both.
     */
    private var filterEnabled: Boolean = false
    /**
     * Null means no search; rebuildAdapter turns an empty string into null.
     */
    private var searchQuery: String? = null

    /**
     * ToPB shows the progress bar while data loads; ToText shows the empty message instead.
     */
    protected enum class EmptyStateMode {
        ToPB,
        ToText
    }

    override fun createStateWrapper(): ListFragmentState {
        return ListFragmentState()
    }

    override fun getScreenTitle(): String {
        return "Contacts"
    }

    /**
     * Sets only the message text; emptyMessageId picks the resource.
     */
    override fun loadData() {
        val emptyInfo = requireView().findViewById<TextView>(R.id.empty_info)
        emptyInfo.setText(emptyMessageId())
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.ContactListing
    }

    override fun getName(): String {
        return "ContactsPagingFragment"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_contacts_listing
    }

    override fun onTaskCompleted(result: TaskResult) {
        // Nothing TODO...
    }

    /**
     * Opens the filter screen for the current group only when the app has a filter menu.
     */
    override fun onNoState() {
        if (DCApplication.instance.hasFilterMenu()) {
            controller?.showFragment(ContactsFilterFragment.newInstance(groupId, groupName))
        }
    }

    /**
     * Needs the view to exist and a controller to be attached, because both requireView() and
     * controller!! throw otherwise.
     */
    override fun restoreState(state: ListFragmentState?) {
        super.restoreState(state)

        emptyInfo = requireView().findViewById(R.id.empty_info)
        emptyPb = requireView().findViewById(R.id.loading_pbar)
        accountId = controller!!.getMyContactId()
        token = controller!!.getToken()
        loadData()
        searchView = requireView().findViewById(R.id.searchbox)

        fastScrollRecyclerView = requireView().findViewById(R.id.fast_scroll_rv)
        val itemDecoration = FastScrollRecyclerViewItemDecoration(requireActivity())
        fastScrollRecyclerView.addItemDecoration(itemDecoration)
        fastScrollRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        empty = requireView().findViewById(android.R.id.empty)
        emptyInfo = requireView().findViewById(R.id.empty_info)
        emptyPb = requireView().findViewById(R.id.loading_pbar)

        val manager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(manager.getSearchableInfo(requireActivity().componentName))
        searchView.setIconifiedByDefault(false)

        searchView.setOnSuggestionListener(this)
        searchView.setOnQueryTextListener(this)

        // The query listener is already attached here, so setQuery can run onQueryTextChange and
        // thus rebuildAdapter; this is why the recycler view and empty views are found above.
        if (searchQuery != null) {
            searchView.setQuery(searchQuery, false)
        }

        // Set drop-down offset and text color
        val searchtext: Int = searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)
        // Looks up the framework's internal id of the search text field by name; the cast throws
        // if that view is not an AutoCompleteTextView.
        val searchEditText: AutoCompleteTextView = searchView.findViewById<View>(searchtext) as AutoCompleteTextView
        // Moves the suggestion drop-down 20 dp, converted to pixels, below the field.
        searchEditText.dropDownVerticalOffset = DensityUtil.dpToPx(20)

        searchEditText.setTextColor(ColorResolver.resolve(this, R.color.search_view_txt))

        // Change icons
        try {
            // Zero-size layout params hide the magnifier icon without removing it.
            val magImageId: Int = this.resources.getIdentifier("android:id/search_mag_icon", null, null)
            val magIcon = searchView.findViewById<ImageView>(magImageId)
            magIcon.layoutParams = LinearLayout.LayoutParams(0, 0)

            // CLEAR button
            val searchCloseField: Field = SearchView::class.java.getDeclaredField("mCloseButton")
            searchCloseField.isAccessible = true
            val closeBtn: ImageView = searchCloseField.get(searchView) as ImageView
            closeBtn.setImageResource(R.drawable.search_clear)
            // Clearing is ignored unless the controller is resumed; otherwise it drops the query
            // and reloads the unfiltered list.
            closeBtn.setOnClickListener { v: View? ->
                if (v == null) return@setOnClickListener
                if (controller == null) return@setOnClickListener
                if (controller?.isResumed() != true) return@setOnClickListener
                searchQuery = null
                searchView.setQuery(null, false)
                rebuildAdapter()
            }
        } catch (e: IllegalAccessException) {
            Log.e("SearchView", e.message, e)
        } catch (e: IllegalArgumentException) {
            Log.e("SearchView", e.message, e)
        } catch (e: NoSuchFieldException) {
            Log.e("SearchView", e.message, e)
        }

        // Starts the first load, or reloads once more if setQuery above already did.
        rebuildAdapter()
    }

    /**
     * arguments!! requires arguments; with the -1 default, a groupId of 0 is kept while a missing
     * one becomes null.
     */
    override fun readArguments(arguments: Bundle?) {
        super.readArguments(arguments)
        val groupId = arguments!!.getLong("groupId", -1L)
        this.groupId = if (groupId > -1) groupId else null
        groupName = arguments.getString("group_name")
        showGroups = arguments.getBoolean("show_groups", false)

        // A "query" inside the "app_data" bundle becomes the starting search text.
        arguments.getBundle("app_data")?.let {
            searchQuery = it.getString("query")
        }
    }


    /**
     * The menu is replaced only when the app has a filter menu, but colorizeMenu always runs.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DCApplication.instance.hasFilterMenu()) {
            menu.clear()
            inflater.inflate(R.menu.with_filter, menu)
        }

        colorizeMenu(menu)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    /**
     * The filter button only asks the controller to reload, and only while the controller is
     * resumed.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter_btn) {
            if (controller == null) return false
            if (controller?.isResumed() != true) return false
            controller?.reload()
            return true
        }

        return false
    }

    /**
     * Both branches rebuild, so every keystroke restarts both queries; empty text with an
     * already-null query takes the else branch, and rebuildAdapter turns the stored "" back into
     * null.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (TextUtils.isEmpty(newText) && !TextUtils.isEmpty(searchQuery)) {
            searchQuery = null
            rebuildAdapter()
        } else {
            searchQuery = newText
            rebuildAdapter()
        }

        return true
    }

    /**
     * Returning false lets SearchView run its default submit handling.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * A non-null results list must hold at least three entries, and a fourth entry turns the
     * filter on. For example ["3,7", "", "x"] gives primaryIds [3, 7], secondaryIds [-1] and
     * tertiaryIds [-1], with the filter off.
     */
    override fun onRightMenuResult(menuId: Int, results: List<String>?) {
        if (results != null) {
            primaryIds = splitCsv(results[0]).parseIds()
            secondaryIds = splitCsv(results[1]).parseIds()
            tertiaryIds = splitCsv(results[2]).parseIds()
            setFilterEnabled(results.getOrNull(3) != null)
        } else {
            primaryIds = null
            secondaryIds = null
            tertiaryIds = null
            setFilterEnabled(false)
        }

        rebuildAdapter()
    }

    /**
     * The scroll state goes into the arguments before saveState runs.
     */
    override fun onStop() {
        saveScrollState()
        saveState()
        super.onStop()
    }

    /**
     * Puts the suggestion's text in the box and submits it, so the text-change and submit handlers
     * both run.
     */
    override fun onSuggestionClick(position: Int): Boolean {
        val text = getSuggestionText(position)
        searchView.setQuery(text, true)
        return true
    }

    /**
     * Returning false leaves selection handling to SearchView.
     */
    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    override fun usesRightMenu(): Boolean {
        return DCApplication.instance.hasFilterMenu()
    }

    /**
     * A new adapter drops all loaded pages and stats; rows reappear only when observeStats
     * delivers again.
     */
    private fun rebuildAdapter() {
        cachedList = null
        if (selectedContact != null) {
            selectedContact = null
        }

        searchQuery = if (searchQuery.isNullOrEmpty()) null else searchQuery
        adapter = ContactsAdapter(showGroups, this)

        fastScrollRecyclerView.adapter = adapter
        observeStats(searchQuery)
    }

    private fun submitContacts(
        list: PagedList<ComplexContact>,
        statsMap: Map<String, ContactsStats>,
        statsList: List<ContactsStats>?
    ) {

        // Restored before submitList, so the saved position is applied to the layout manager as
        // the new list arrives.
        restoreScrollState()
        adapter.setStats(statsMap, statsList)
        adapter.submitList(list)


        // An empty list shows the message view rather than the progress bar.
        if (list.size == 0) {
            fastScrollRecyclerView.visibility = View.GONE
            empty.visibility = View.VISIBLE
            emptyPb.visibility = View.GONE
            emptyInfo.visibility = View.VISIBLE
        } else {
            empty.visibility = View.INVISIBLE
            fastScrollRecyclerView.visibility = View.VISIBLE
        }

        // Recomputes the fast-scroll letters after the adapter has received the new stats.
        fastScrollRecyclerView.refreshSections()
    }

    /**
     * Works only once: the saved state is cleared after reading, so later submits do not jump back
     * to it.
     */
    private fun restoreScrollState() {
        if (arguments == null) {
            return
        }
        val state = requireArguments().getParcelable<Parcelable?>("recyclerview_state") ?: return

        val bundle = requireArguments()
        bundle.putParcelable("recyclerview_state", null)
        fastScrollRecyclerView.layoutManager?.onRestoreInstanceState(state)
    }

    /**
     * The layout manager state is kept in the fragment's own arguments bundle under
     * "recyclerview_state".
     */
    private fun saveScrollState() {
        if (fastScrollRecyclerView.layoutManager == null) return
        if (arguments == null) return
        val bundle = requireArguments()
        bundle.putParcelable("recyclerview_state", fastScrollRecyclerView.layoutManager?.onSaveInstanceState())
    }

    private fun setEmptyStateMode(mode: EmptyStateMode) {
        if (mode == EmptyStateMode.ToText) {
            emptyInfo.visibility = View.VISIBLE
            emptyPb.visibility = View.GONE
        } else {
            emptyInfo.visibility = View.GONE
            emptyPb.visibility = View.VISIBLE
        }
    }

    /**
     * Each entry that toLong cannot parse becomes -1; for example ["12", " 5", "a"] gives [12, -1,
     * -1], since the leading space also fails.
     */
    private fun Array<String>?.parseIds(): Array<Long>? {
        if (this == null) return null
        val ls: Array<Long> = Array<Long>(size) { -1L }
        for (i in ls.indices) {
            try {
                ls[i] = this[i].toLong()
            } catch (e: Exception) {
                ls[i] = -1L
            }
        }
        return ls
    }

    /**
     * Limit 0 means no limit, so Kotlin keeps empty parts: "1,2," splits into ["1", "2", ""],
     * which parseIds turns into [1, 2, -1].
     */
    private fun splitCsv(str: String?): Array<String>? {
        return str?.let { Regex(",").split(it, 0).toTypedArray() }
    }

    /**
     * A running sync takes precedence over the other two messages; without a sync the choice
     * depends on whether a group is set.
     */
    private fun emptyMessageId(): Int {
        val syncNow = SyncHelper.isSyncRunning(activity)
        if (syncNow) return R.string.sync_please_wait
        return if (groupId != null) R.string.contact_listing_no_items else R.string.contact_listing_activity_no_contact
    }

    /**
     * Get lowest item id within an array
     *
     * @param contactNos Long Array
     * @return Long : lowest Id, or null for an empty array
     */
    private fun minId(contactNos: Array<Long>): Long? {
        // lastIndex is size minus one, so -1 means an empty array.
        val size = contactNos.lastIndex
        if (size == -1) return null
        var minId: Long? = null

        if (contactNos.isNotEmpty()) {
            minId = contactNos[0]
            if (size == 0) return minId
            var min = (minId ?: Long.MAX_VALUE)

            // A later element replaces the current one only when strictly smaller, so ties keep
            // the first. For example [5, -1, 3] yields -1, so an id that failed to parse wins.
            for (i in 1..size) {
                val next = contactNos[i] ?: Long.MAX_VALUE
                if (min > next) {
                    min = next
                    minId = contactNos[i]
                }
            }
        }

        return minId
    }

    /**
     * Text of the search suggestion at the given position.
     */
    private fun getSuggestionText(position: Int): String {
        // getItem returns the suggestions cursor moved to that row, and the text comes from its
        // SUGGEST_COLUMN_TEXT_1 column.
        val cursor = searchView.suggestionsAdapter.getItem(position) as Cursor
        val suggestion_1 = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))

        return suggestion_1
    }

    private fun observeStats(search: String?) {
        // Read once, so the stats query and the contacts query started from this call use the same
        // filter flag.
        val filterEnabled = isFilterEnabled()
        setEmptyStateMode(EmptyStateMode.ToPB)

        val model: ContactsViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(DCApplication.instance)
                .create(ContactsViewModel::class.java)
        // Detaches the previous query so its late results cannot reach the new adapter.
        statsLiveData?.removeObservers(viewLifecycleOwner)
        contactsLiveData?.removeObservers(viewLifecycleOwner)

        // Right-menu group ids replace the argument group; the smallest of them is used.
        val groupId: Long? = when ((primaryIds == null)) {
            true -> this.groupId
            false -> minId(primaryIds!!)
        }
        val userId: Long? = if (secondaryIds != null) minId(secondaryIds!!) else null
        val tagId: Long? = if (tertiaryIds != null) minId(tertiaryIds!!) else null
        adapter.setReferenceDate(groupId)

        // Missing ids are passed as -1 and a missing search as "".
        statsLiveData = model.getContactsStats(groupId ?: -1, userId ?: -1, tagId ?: -1, filterEnabled, search ?: "")
        statsLiveData?.observe(viewLifecycleOwner) { statsList ->
            if (controller == null) return@observe
            if (statsList == null) return@observe

            // An empty stats list shows the no-items message in place of the list and never
            // requests contacts, so the contacts query only starts once at least one section exists.
            if (statsList.isEmpty()) {
                loadData()
                fastScrollRecyclerView.visibility = View.GONE
                empty.visibility = View.VISIBLE
                setEmptyStateMode(EmptyStateMode.ToText)
                return@observe
            }

            // Turns each entry's position into a running offset. For example, if A, B and C arrive
            // with position 0 and row counts 3, 2 and 4, B becomes 3 and C becomes 5.
            val map = HashMap<String, ContactsStats>()
            val listSize = (statsList?.size ?: 0) - 1
            for (i in 0..listSize) {
                val item = statsList[i]
                if (i > 0) {
                    val prev = statsList[i - 1]
                    item.position += (prev.position + prev.rowcount)
                }
                // Keyed by lowercase letter; a repeated letter keeps only its last entry.
                map[item.letter.lowercase()] = item
            }

            // Each new stats delivery replaces the contacts query, so contacts always pair with
            // the latest map.
            contactsLiveData?.removeObservers(viewLifecycleOwner)
            contactsLiveData = model.getContacts(groupId ?: -1, userId ?: -1, tagId ?: -1, filterEnabled, search ?: "")
            contactsLiveData?.observe(viewLifecycleOwner) {
                if (controller == null) return@observe
                submitContacts(it, map, statsList)
            }
        }
    }

    /**
     * The title is the first and last names joined with no space between them.
     */
    override fun onContactSelected(contact: ComplexContact?) {
        if (controller == null) return
        contact ?: return
        selectedContact = contact

        val fragment = ContactListFragment.newInstance(
            contact.firstName + contact.lastName,
            contact.contactId
        )

        controller?.replaceFragment(fragment, fragment.subtitle)
    }

    protected open fun isFilterEnabled(): Boolean {
        return filterEnabled
    }

    protected open fun setFilterEnabled(filterEnabled: Boolean) {
        this.filterEnabled = filterEnabled
    }
}
