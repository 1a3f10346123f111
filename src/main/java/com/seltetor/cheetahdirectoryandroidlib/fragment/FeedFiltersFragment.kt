package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.os.Bundle
import android.view.View
import com.seltetor.cheetahdirectoryandroidlib.R
import model.FilterType
import model.FragmentState
import app.request.SplitListRequest
import app.request.TaskResult
import app.task.FeedFilterTask

/**
 * Screen that shows filter options for a feed.
 */
class FeedFiltersFragment : BaseFilterFragment<FragmentState>() {
    /**
     * Per class state.
     */
    // remembered group options
    private var groupOptions: List<String>? = null
    // remembered type options
    private var typeOptions: List<String>? = null
    // IDs of the applications of the feed
    private var appIds: LongArray? = null
    // filter is currently enabled
    private var filtered = false
    // currently filtered group name
    private var groupFilter: String? = null
    // currently filtered type name
    private var typeFilter: String? = null

    /**
     * {@inheritDoc}
     * Overridden to handle the filter being changed and updating the UI.
     * The first filter updates the group choices, the second one the type choices.
     */
    override fun applyOptions(number: Int, type: FilterType) {
        if (type === FilterType.Filter1)
            updateGroupFilter(number)
        else if (type === FilterType.Filter2)
            updateTypeFilter(number)
    }

    /**
     * Updates the filter1Index to match the filterNumber value given and updates the text value
     * of the group label to reflect the given index.
     */
    private fun updateGroupFilter(filterNumber: Int) {
        val list: List<String>? = groupOptions
        if (list != null && !list.isEmpty()) {
            // Clamps the requested number into 0..size-1. For example, with 3 options, 7 becomes 2
            // and -1 becomes 0. With a null or empty list, both the index and the label stay
            // unchanged.
            filter1Index = Math.min(Math.max(filterNumber, 0), list.size - 1)
            val filterTitle = groupOptions?.getOrNull(filter1Index)
            filter1View?.setText(filterTitle)
        }
    }

    /**
     * Updates the filter2Index to match the filterNumber value given and updates the text value
     * of the type label to reflect the given index.
     */
    private fun updateTypeFilter(filterNumber: Int) {
        val list: List<String>? = typeOptions
        if (list != null && !list.isEmpty()) {
            // Same clamping as for groups, applied to the type options.
            filter2Index = Math.min(Math.max(filterNumber, 0), list.size - 1)
            val filterTitle = typeOptions?.getOrNull(filter2Index)
            filter2View?.setText(filterTitle)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to set the current fragment name for the application data.
     */
    override fun getName(): String {
        // The name is suffixed with the first app id. For example, [42, 7] gives
        // "FeedFiltersFragment42". A null or empty array gives the bare name.
        if (appIds != null && (appIds?.size ?: 0) > 0)
            return "FeedFiltersFragment" + appIds!![0]
        return "FeedFiltersFragment"
    }

    /**
     * {@inheritDoc}
     */
    fun allowsEmptyFilter(): Boolean {
        return true
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to send the feed filter task.
     */
    fun loadData() {
        // Cleared before the task is built, so the task always carries filtered = false.
        filtered = false
        val screenWithUpdatedFilter = getNavController()
        screenWithUpdatedFilter?.removeListener(
            FeedFilterTask(
                getName(),
                appIds,
                filtered
            )
        )
    }

    val isSearchEnabled: Boolean
        /**
         * {@inheritDoc}
         *
         * Overridden to disable the search on the screen.
         */
        get() = false

    /**
     * {@inheritDoc}
     *
     * Overridden to show that there are filter options to show.
     */
    fun hasFilterOptions(): Boolean {
        return true
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to set the filter options with the current settings.
     */
    override fun onTaskCompleted(result: TaskResult) {
        if (result.isSuccess()) {
            // Assumes every successful result is a SplitListRequest. Any other type throws
            // ClassCastException.
            val filterResult = result as SplitListRequest
            groupOptions = filterResult.included
            typeOptions = filterResult.excluded
            if (groupOptions != null) {
                // This only lowers indexes that overrun the new list. For example, index 5 with 3
                // options becomes 2.
                filter1Index = Math.min(filter1Index, (groupOptions?.size ?: 1) - 1)
                appliedFilter1Index = Math.min(appliedFilter1Index, (groupOptions?.size ?: 1) - 1)
            }
            if (typeOptions != null) {
                filter2Index = Math.min(filter2Index, (typeOptions?.size ?: 1) - 1)
                appliedFilter2Index = Math.min(appliedFilter2Index, (typeOptions?.size ?: 1) - 1)
            }

            // When the result is active, the names passed in the arguments override the current
            // indexes. A name that is not in the options (index -1) leaves the indexes unchanged.
            filtered = filterResult.isActive
            if (filtered) {
                if ((groupFilter != null)) {
                    val index: Int = indexOfGroup(groupFilter!!)
                    if (index >= 0) {
                        filter1Index = index
                        appliedFilter1Index = index
                    }
                }
                if ((typeFilter != null)) {
                    val index: Int = indexOfType(typeFilter!!)
                    if (index >= 0) {
                        filter2Index = index
                        appliedFilter2Index = index
                    }
                }
            }
            // Labels are refreshed from the final indexes, which also clamps them once more.
            updateGroupFilter(filter1Index)
            updateTypeFilter(filter2Index)
        }
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to restore the state.
     */
    override fun registerState(state: FragmentState?) {
        super.registerState(state)
        val intentExtras = requireArguments()
        appIds = intentExtras.getLongArray("appIds")
        val groupOptions = state?.groupOptions
        val typeOptions = state?.typeOptions

        // If either list is missing from the saved state, both are requested again. Otherwise they
        // are restored without a request.
        if (groupOptions == null || typeOptions == null) {
            val screenWithFiltersNotSet = getNavController()
            screenWithFiltersNotSet?.removeListener(
                FeedFilterTask(
                    getName(),
                    appIds,
                    filtered
                )
            )
        } else {
            // restore the group and type options
            this.groupOptions = groupOptions
            this.typeOptions = typeOptions
            // filter1Index and filter2Index must be within the restored lists, or this throws
            // IndexOutOfBoundsException.
            filter1View?.text = groupOptions[filter1Index]
            filter2View?.text = typeOptions[filter2Index]
        }
    }

    /**
     * {@inheritDoc}
     * Overridden to add the group and type options to save.
     */
    override fun packState(): FragmentState {
        val packedState: FragmentState = super.packState()
        // save the group and type options
        packedState.groupOptions = groupOptions
        packedState.typeOptions = typeOptions

        return packedState
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to add bundle members used by this fragment.
     *
     */
    override fun onCreate(state: Bundle?) {
        val intentExtras = requireArguments()
        appIds = intentExtras.getLongArray("appIds")
        // The fragment is treated as filtered when either filter argument is present.
        filtered = intentExtras.getString("typeFilter") != null ||
                intentExtras.getString("groupFilter") != null
        typeFilter = intentExtras.getString("typeFilter")
        groupFilter = intentExtras.getString("groupFilter")

        // The fields are set before super.onCreate, so whatever it runs already sees them.
        super.onCreate(state)
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to create the right menu result for this fragment from the choices made.
     */
    override fun commitPending() {
        super.commitPending()

        // This list holds the group choice at position 0 and the type choice at position 1. Index
        // 0 on either side is sent as null, meaning no filter.
        val groupFilter = ArrayList<String?>()
        if (appliedFilter1Index > 0) {
            groupFilter.add(groupOptions?.get(appliedFilter1Index))
        } else {
            groupFilter.add(null)
        }

        if (appliedFilter2Index > 0) {
            groupFilter.add(typeOptions?.get(appliedFilter2Index))
        } else {
            groupFilter.add(null)
        }


        val screenWithResult = getNavController()
        screenWithResult?.onRightMenuResult(appliedSwitch, groupFilter)
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to handle clicks on the filter menu items.  Since the data is already
     * set just show the list with appropriate filter list.
     */
    override fun onClick(v: View) {
        super.onClick(v)

        // Nothing happens without a screen, or while that screen is not resumed.
        if (getNavController() == null) {
            return
        }

        val screen = getNavController()
        if (screen?.isResumed != true) {
            return
        }

        if (v.id == R.id.filter_1) {
            val groupNamesOfVirtualPage = groupOptions

            if (groupNamesOfVirtualPage != null) {
                getNavController()?.showList(groupNamesOfVirtualPage, FilterType.Filter1, filter1Index)
            }
        } else if (v.id == R.id.filter_2) {
            val typeNamesOfVirtualPage = typeOptions

            if (typeNamesOfVirtualPage != null) {
                getNavController()?.showList(typeNamesOfVirtualPage, FilterType.Filter2, filter2Index)
            }
        }
    }

    private fun indexOfGroup(initialGroup: String): Int {
        // Returns -1 when the options are not loaded yet or the name is absent.
        return groupOptions?.indexOf(initialGroup) ?: -1
    }

    private fun indexOfType(initialType: String): Int {
        return typeOptions?.indexOf(initialType) ?: -1
    }

    override fun filter1Title(): String = groupFilterLabel

    override fun filter2Title(): String = typeFilterLabel

    val groupFilterLabel: String
        /**
         * {@inheritDoc}
         *
         * Overridden to get the group filter label.
         */
        get() = resources.getString(R.string.filter_by_group)

    val typeFilterLabel: String
        /**
         * {@inheritDoc}
         *
         * Overridden to get the type filter label.
         */
        get() = resources.getString(R.string.filter_by_type)

    override fun createState(): FragmentState {
        // A fresh empty state is used when nothing was saved.
        return FragmentState()
    }

    fun isAutoRefresh(): Boolean {
        return false
    }

    override fun hasFilter1(): Boolean = true

    override fun hasFilter2(): Boolean = true

    override fun hasFilter3(): Boolean = false

    override fun hasSwitch(): Boolean = false

    companion object {
        /**
         * Generates an instance of [FeedFiltersFragment]
         *
         * @param appIds ids of the applications of the feed
         */
        fun newInstance(
            appIds: LongArray?,
            groupFilter: String?,
            typeFilter: String?
        ): FeedFiltersFragment {
            val fragment = FeedFiltersFragment()
            val args = Bundle()
            args.putLongArray("appIds", appIds)
            args.putString("typeFilter", typeFilter)
            args.putString("groupFilter", groupFilter)
            fragment.arguments = args
            return fragment
        }
    }
}
