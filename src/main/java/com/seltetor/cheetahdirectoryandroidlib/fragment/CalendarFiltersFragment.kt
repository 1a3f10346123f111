/*
 * Calendar variant of the filter menu: a date filter, a type filter and a switch between two event
 * scopes. Its option lists come either from the saved state or from a successful ListRequest
 * result in onTaskCompleted. They are stored in the nav controller under getName when the fragment
 * pauses. A click on a filter opens an option list, and the chosen position returns through
 * applyOptions. Apply produces three values, two from the date list and one from the type list,
 * which go to onRightMenuResult along with the switch position.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.os.Bundle
import android.view.View
import com.seltetor.cheetahdirectoryandroidlib.R
import model.FilterType
import app.menu.RightMenuState
import app.request.ListRequest
import app.request.TaskResult
import app.task.CalendarFilterTask

class CalendarFiltersFragment : BaseFilterFragment<RightMenuState>() {
    /**
     * Values and names come from one ListRequest (tags and names) and are read with the same
     * index: names are shown, values are sent in the result.
     */
    private var filter1Values: List<String>? = null
    private var filter1Names: List<String>? = null
    private var filter2Values: List<String>? = null
    /**
     * Read from the arguments in onCreate; the first id makes getName, and so the state key,
     * specific to it.
     */
    private var appIds: LongArray? = null


    /**
     * Clamps into the list range before storing, e.g. with 3 names, 5 becomes 2 and -1 becomes 0;
     * a null or empty list leaves index and text unchanged.
     */
    private fun showFilter1(newIndex: Int) {
        var newIndex = newIndex
        if (filter1Names == null || filter1Names!!.isEmpty()) {
            return
        }
        newIndex = Math.max(newIndex, 0)
        newIndex = Math.min(newIndex, filter1Names!!.size - 1)
        filter1Index = newIndex
        filter1View?.text = filter1Names?.get(newIndex)
    }

    private fun showFilter2(newIndex: Int) {
        var newIndex = newIndex
        if (filter2Values == null || filter2Values!!.isEmpty()) {
            return
        }

        newIndex = Math.max(newIndex, 0)
        newIndex = Math.min(newIndex, filter2Values!!.size - 1)
        filter2Index = newIndex
        filter2View?.text = filter2Values?.get(newIndex)
    }

    override fun createState(): RightMenuState {
        return RightMenuState()
    }

    /**
     * Runs after the base restore, so the indices used for the texts below are already the saved
     * ones; if any of the three lists is missing, it passes a new CalendarFilterTask to
     * removeListener and returns without setting any list.
     */
    override fun registerState(savedState: RightMenuState?) {
        super.registerState(savedState)
        val newFilter1Values = savedState?.filter1Values
        val newFilter1Names = savedState?.filter1Names
        val newFilter2Values = savedState?.filter2Values

        // Without saved filter lists, load them again
        if (newFilter1Values == null || newFilter1Names == null || newFilter2Values == null) {
            getNavController()?.removeListener(CalendarFilterTask(name, appIds))
            return
        }
        filter1Values = newFilter1Values
        filter1Names = newFilter1Names
        filter2Values = newFilter2Values

        // Load filter value for now
        filter1View?.text = filter1Names!![filter1Index]
        filter2View?.text = filter2Values?.get(filter2Index)
    }

    /**
     * Looks up the state stored under getName and returns it only if it is a RightMenuState.
     */
    override fun getSavedState(): RightMenuState? {
        val savedState = getNavController()?.getState(name)
        return if (savedState is RightMenuState) savedState else null
    }

    /**
     * Adds the option lists to the base state so that a later registerState can use them directly.
     */
    override fun packState(): RightMenuState {
        val state = super.packState()
        state.filter1Names = filter1Names
        state.filter1Values = filter1Values
        state.filter2Values = filter2Values
        return state
    }

    /**
     * Receives the position picked in the list opened by onClick; any filter type other than
     * Filter1 and Filter2 is ignored.
     */
    override fun applyOptions(checkedPosition: Int, filterType: FilterType) {
        when (filterType) {
            FilterType.Filter1 -> showFilter1(checkedPosition)
            FilterType.Filter2 -> showFilter2(checkedPosition)
            else -> {
            }
        }
    }

    /**
     * For example, appIds of 42 and 7 give "CalendarFilters42", while null or empty appIds give
     * "CalendarFilters".
     */
    override fun getName(): String {
        return if (appIds != null && appIds!!.isNotEmpty()) "CalendarFilters" + appIds!!.getOrNull(0)
        else "CalendarFilters"
    }

    override fun filter1Title(): String {
        return resources.getString(R.string.filter_by_date)
    }

    override fun filter2Title(): String {
        return resources.getString(R.string.filter_by_type)
    }

    override fun leftSwitchTitle(): String {
        return resources.getString(R.string.all_events)
    }

    override fun rightSwitchTitle(): String {
        return resources.getString(R.string.my_events)
    }

    /**
     * The base class handles cancel and apply first; the nav controller is checked again because
     * that handling may have gone back. A filter opens only once its list has loaded, and the
     * current index is passed as the checked position.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        val navController = getNavController()
        if (navController == null || !navController.isResumed) {
            return
        }

        // Show the list of options for the clicked filter
        if (v.id == R.id.filter_1) {
            if (filter1Names != null) {
                getNavController()?.showList(
                    filter1Names!!,
                    FilterType.Filter1,
                    filter1Index
                )
            }
        } else if (v.id == R.id.filter_2) {
            if (filter2Values != null) {
                getNavController()?.showList(
                    filter2Values!!,
                    FilterType.Filter2,
                    filter2Index
                )
            }
        }
    }

    /**
     * appIds is set before the base onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        appIds = requireArguments().getLongArray("appIds")
        super.onCreate(savedInstanceState)
    }

    /**
     * Saves the packed state under the current name so that getSavedState finds it later.
     */
    override fun onPause() {
        getNavController()?.putState(name, packState())
        super.onPause()
    }

    /**
     * Both the pending and the applied indices are capped to the new list size, e.g. an index of 4
     * with 3 names becomes 2, before the texts are redrawn.
     */
    override fun onTaskCompleted(taskResult: TaskResult) {
        if (taskResult.isSuccess) {

            val listResult = taskResult as ListRequest

            filter1Names = listResult.names
            filter1Values = listResult.tags
            filter2Values = listResult.ids

            if (filter1Names != null) {
                filter1Index = Math.min(filter1Index, filter1Names!!.size - 1)
                appliedFilter1Index = Math.min(appliedFilter1Index, filter1Names!!.size - 1)
            }

            if (filter2Values != null) {
                filter2Index = Math.min(filter2Index, filter2Values!!.size - 1)
                appliedFilter2Index = Math.min(appliedFilter2Index, filter2Values!!.size - 1)
            }
            showFilter1(filter1Index)
            showFilter2(filter2Index)
        }
    }

    override fun switchLabelTitle(): String {
        return resources.getString(R.string.registration_status)
    }

    override fun hasFilter1(): Boolean {
        return true
    }

    override fun hasFilter2(): Boolean {
        return true
    }

    override fun hasFilter3(): Boolean {
        return false
    }

    /**
     * Passes a new CalendarFilterTask for this name and these ids to the nav controller's
     * removeListener.
     */
    fun loadData() {
        getNavController()?.removeListener(CalendarFilterTask(name, appIds))
    }

    override fun hasSwitch(): Boolean {
        return true
    }

    /**
     * Index 0 counts as no filter. For the date filter, a position p above 0 adds values[p] and
     * values[p+1], or null when p is the last name; e.g. with 5 names, 2 gives values[2] and
     * values[3], and 4 gives values[4] and null. The list always has three entries.
     */
    override fun commitPending() {
        super.commitPending()

        // Collect the applied filter values for the result
        val status = ArrayList<String?>()
        if (appliedFilter1Index > 0) {
            status.add(filter1Values!![appliedFilter1Index])
            if (appliedFilter1Index+1 < filter1Names!!.size) {
                status.add(filter1Values!!.get(appliedFilter1Index+1))
            } else {
                status.add(null)
            }
        } else {
            status.add(null)
            status.add(null)
        }
        if (appliedFilter2Index > 0) {
            status.add(filter2Values!![appliedFilter2Index])
        } else {
            status.add(null)
        }
        getNavController()?.onRightMenuResult(appliedSwitch, status)
    }

    companion object {
        /**
         * Stores appIds in the arguments, where onCreate reads them back.
         */
        fun newInstance(appIds: LongArray?): CalendarFiltersFragment {
            val fragment = CalendarFiltersFragment()
            val args = Bundle()
            args.putLongArray("appIds", appIds)
            fragment.arguments = args
            return fragment
        }
    }
}
