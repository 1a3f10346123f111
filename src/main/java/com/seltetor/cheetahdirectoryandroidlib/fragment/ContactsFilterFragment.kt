/*
 * Runs a contacts filter panel with up to three option dropdowns and a favorites switch, built on
 * BaseFilterFragment and saved as FilterState. Option lists come from one of two places: a saved
 * FilterState in registerState, or a ContactsFilterTask queued on the nav controller, whose result
 * arrives in onTaskCompleted. Each list is a Pair whose second holds the labels shown to the user
 * and whose first holds the values at the same indexes. Clicks show the labels, and chosen
 * positions come back through applyOptions, where they are clamped into range. commitPending turns
 * the applied indexes into four values for onRightMenuResult, and the second and third filters are
 * reported only when favoritesOnly is set.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.os.Bundle
import android.view.View
import androidx.core.util.Pair
import com.seltetor.cheetahdirectoryandroidlib.R
import app.task.ContactsFilterTask
import app.request.PairRequest
import app.request.TaskResult
import x0.FilterState
import model.FilterType
import kotlin.math.max

class ContactsFilterFragment : BaseFilterFragment<FilterState>() {

    /**
     * first holds values sent on commit, and second holds labels shown, with matching indexes;
     * filled from the task result's pairA.
     */
    private var groupOptions: Pair<List<String>, List<String>>? = null
    /**
     * Filled from the task result's pairC.
     */
    private var positionOptions: Pair<List<String>, List<String>>? = null
    /**
     * Filled from the task result's pairB.
     */
    private var positionGroupOptions: Pair<List<String>, List<String>>? = null

    private var favoritesOnly = false
    private var allowShowAll: Boolean = true
    private var groupId: Long? = null
    private var groupName: String? = null

    companion object {
        fun newInstance(groupId: Long?, groupName: String?): ContactsFilterFragment {
            return ContactsFilterFragment().apply {
                arguments = Bundle().apply {
                    // A Bundle cannot hold a null Long, so a null groupId is stored as -1.
                    // onCreate maps any negative value back to null.
                    putLong("groupId", groupId ?: -1L)
                    putString("group_name", groupName)
                }
            }
        }
    }

    fun loadData() {
        getNavController()?.addListener(
            ContactsFilterTask(getName(), groupId)
        )
    }

    /**
     * Makes the name distinct per group, so groupId 7 gives "ContactsFilterFragment7". The same
     * name is passed to each ContactsFilterTask.
     */
    override fun getName(): String =
        groupId?.let { "ContactsFilterFragment$it" }
            ?: "ContactsFilterFragment"

    override fun hasFilter1() = true

    override fun hasFilter2() = isFavoritesOnly()

    override fun hasFilter3() = isFavoritesOnly()

    /**
     * isFavoritesFilterShown returns a constant false, so the switch is always reported absent.
     */
    override fun hasSwitch() = isFavoritesFilterShown()

    override fun createState() = FilterState()

    override fun leftSwitchTitle(): String = resources.getString(R.string.filter_show_all)

    override fun filter1Title(): String = getString(
        R.string.filter_by_group
    )

    override fun filter2Title(): String = getString(
        R.string.filter_by_position
    )

    override fun filter3Title(): String = getString(
        R.string.filter_by_position_group
    )

    override fun rightSwitchTitle(): String = resources.getString(R.string.filter_favs)

    override fun switchLabelTitle(): String = resources.getString(R.string.filter_by_favs)

    fun isFavoritesFilterShown() = false

    fun isShowAllAllowed() = allowShowAll

    fun isFavoritesOnly() = favoritesOnly

    /**
     * Builds a list that always has four entries, in the order group, position, position group,
     * favorites; null marks no choice.
     */
    override fun commitPending() {
        super.commitPending()
        val initialPositions : MutableList<String?> = mutableListOf()

        // Looks up the value from first, not the label from second. For example, appliedFilter1Index =
        // 2 sends groupOptions.first[2].
        if (appliedFilter1Index > 0){
            // Index 0 counts as no selection, so it sends null even though first[0] exists.
            initialPositions += groupOptions?.first?.get(appliedFilter1Index)
        } else {
            initialPositions += null
        }

        if (appliedFilter2Index > 0){
            initialPositions += positionOptions?.first?.get(appliedFilter2Index)
        } else {
            initialPositions += null
        }

        if (appliedFilter3Index > 0){
            initialPositions += positionGroupOptions?.first?.get(appliedFilter3Index)
        } else {
            initialPositions += null
        }

        // The favorites slot is "f" for any non-zero appliedSwitch.
        if (appliedSwitch == 0){
            initialPositions += null
        } else {
            initialPositions += "f"
        }
        val activity = getNavController()
        // The raw appliedSwitch is passed along with the four values.
        activity?.onRightMenuResult(appliedSwitch, initialPositions)
    }

    override fun packState(): FilterState {
        // Adds the option lists to the base state, so a later registerState can restore them
        // without starting a new task.
        val state = super.packState()
        state.groupOptions = groupOptions
        state.positionOptions = positionOptions
        state.positionGroupOptions = positionGroupOptions
        state.favoritesOnly = isFavoritesOnly()
        return state
    }

    override fun registerState(fragmentState: FilterState?){
        fragmentState?.let {
            // favoritesOnly is restored before super.registerState, so any use of hasFilter2 or
            // hasFilter3 during that call sees the saved value.
            setFavoritesOnly(it.favoritesOnly)
        }
        super.registerState(fragmentState)
        // apply returns the non-null Pair, so the load below runs only when fragmentState or its
        // groupOptions is null.
        fragmentState?.groupOptions?.apply {
            groupOptions = this
            positionOptions = fragmentState.positionOptions
            positionGroupOptions = fragmentState.positionGroupOptions

            // The label is set only for a non-empty list; filter1Index comes from the base
            // restore.
            if((second?.size ?: 0) > 0){
                filter1View?.text = groupOptions?.second?.get(filter1Index)
            }

            if(isFavoritesOnly()){
                // The position labels are restored only when both lists were saved.
                if (positionOptions != null && positionGroupOptions != null){
                    filter2View?.text = positionOptions?.second?.get(filter2Index)
                    filter3View?.text = positionGroupOptions?.second?.get(filter3Index)
                }
            }
        }
            // No saved options: load them
            ?: getNavController()?.addListener(
                ContactsFilterTask(getName(), groupId)
            )
    }

    override fun onTaskCompleted(result: TaskResult) {
        // A failed result leaves all lists and indexes as they were.
        if (result.isSuccess()) {
            // A successful result that is not a PairRequest throws ClassCastException here.
            result as PairRequest
            groupOptions = result.pairA
            positionOptions = result.pairC
            positionGroupOptions = result.pairB
            setFavoritesOnly(result.isEnabled)

            if (isFavoritesOnly()) {
                setupFilter2()
                setupFilter3()
            }

            // Clamps pending and applied indexes down to fit lists that may be shorter than
            // before; index 5 with 3 labels becomes 2. An empty list gives -1, which commitPending
            // treats as no selection because it is not above 0.
            groupOptions?.apply {

                filter1Index =
                    filter1Index.coerceAtMost(second.size-1)
                appliedFilter1Index =
                    appliedFilter1Index.coerceAtMost(second.size-1)
            }
            positionOptions?.apply {
                filter2Index =
                    filter2Index.coerceAtMost(second.size-1)
                appliedFilter2Index =
                    appliedFilter2Index.coerceAtMost(second.size-1)
            }
            positionGroupOptions?.apply {
                filter3Index =
                    filter3Index.coerceAtMost(second.size-1)
                appliedFilter3Index =
                    appliedFilter3Index.coerceAtMost(second.size-1)
            }

            // Shows the label for each index after clamping; the position filters are updated only
            // in favorites mode.
            applyGroupSelection(filter1Index)
            if (isFavoritesOnly()) {
                applyPositionSelection(filter2Index)
                applyPositionGroupSelection(filter3Index)
            }
        }
    }

    fun setFavoritesOnly(value: Boolean) {
        favoritesOnly = value
    }

    override fun onClick(v: View) {
        // Each case does nothing while its option list is still null.
        super.onClick(v)
        when (v.id) {
            R.id.filter_1 -> {
                groupOptions?.apply {
                    getNavController()?.showList(
                        second,
                        FilterType.Filter1,
                        filter1Index
                    )
                }
            }
            R.id.filter_2 -> {
                positionOptions?.apply {
                    getNavController()?.showList(
                        second,
                        FilterType.Filter2,
                        filter2Index
                    )
                }
            }
            R.id.filter_3 -> {
                positionGroupOptions?.apply {
                    getNavController()?.showList(
                        second,
                        FilterType.Filter3,
                        filter3Index
                    )
                }
            }
        }
    }

    override fun applyOptions(position: Int, type: FilterType) {
        // Any other FilterType is ignored.
        when (type) {
            FilterType.Filter1 -> applyGroupSelection(position)
            FilterType.Filter2 -> applyPositionSelection(position)
            FilterType.Filter3 -> applyPositionGroupSelection(position)
            else -> {}
        }
    }

    private fun applyGroupSelection(position: Int) {
        groupOptions?.apply {
            if (!second.isNullOrEmpty()) {
                // Clamps both ends: position -1 becomes 0, and 9 with 4 labels becomes 3. Only the
                // pending index changes here; commitPending reads appliedFilter1Index.
                filter1Index = max(position, 0).coerceAtMost(second.size - 1)
                filter1View?.text = second[filter1Index]
            }
        }
    }

    private fun applyPositionSelection(position: Int) {
        positionOptions?.apply {
            if (!second.isNullOrEmpty()) {
                // Same clamping as the group filter, applied to filter2Index.
                filter2Index = max(position, 0).coerceAtMost(second.size - 1)
                filter2View?.text = second[filter2Index]
            }
        }
    }

    private fun applyPositionGroupSelection(position: Int) {
        positionGroupOptions?.apply {
            if (!second.isNullOrEmpty()) {
                // Same clamping as the group filter, applied to filter3Index.
                filter3Index = max(position, 0).coerceAtMost(second.size - 1)
                filter3View?.text = second[filter3Index]
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requireArguments throws if no arguments were set. A missing key reads as 0, which
        // becomes groupId 0 rather than null.
        requireArguments().getLong("groupId").let {
            groupId = if (it > -1) it else null
        }
        groupName = requireArguments().getString("group_name")
        // Group arguments are read before super.onCreate, so getName and any task queued during it
        // use this group.
        super.onCreate(savedInstanceState)
    }

}
