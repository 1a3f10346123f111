/*
 * Runs a side filter menu with an optional two-way switch and up to three filter fields, and keeps
 * the screen in step with a saved menu state. Subclasses decide which controls exist and supply
 * their labels. registerState must run once the view exists: it binds the buttons, shows or hides
 * each control, restores the saved values and then redraws the switch. Each value is held twice,
 * once as the pending choice shown on screen and once as the applied choice. commitPending copies
 * pending to applied, and packState writes both sets into a fresh state object from createState.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltetor.cheetahdirectoryandroidlib.R
import app.fragment.BaseStateFragment
import app.ui.ColorResolver
import app.menu.MenuState
import app.request.TaskResult

/**
 * Listens for touches on the switch halves and for clicks on the cancel, apply and filter views.
 */
abstract class BaseFilterFragment<FT: MenuState> : BaseStateFragment<FT>(), View.OnClickListener, View.OnTouchListener {

    private var leftSwitch: Button? = null
    private var rightSwitch: Button? = null
    private var cancelButton: Button? = null
    private var applyButton: Button? = null
    protected var filter1View: TextView? = null
    protected var filter2View: TextView? = null
    protected var filter3View: TextView? = null
    /**
     * Used as the text colour of whichever switch half is not selected.
     */
    private var menuBgColor = 0
    private var switchBackgroundColor = 0
    private var switchTextColor = 0
    /**
     * 0 means the left half is selected and 1 means the right half is selected.
     */
    private var switchState = 0

    // Filter index applied on screen right now
    protected var filter1Index = 0
    protected var filter2Index = 0
    protected var filter3Index = 0

    // Filter index applied before
    protected var appliedSwitch = 0
    /**
     * Only commitPending and setSwitchState with apply set to true change these from the on-screen
     * values, so cancelling leaves them as they were.
     */
    protected var appliedFilter1Index = 0
    protected var appliedFilter2Index = 0
    protected var appliedFilter3Index = 0

    private var leftSwitchText: String? = null
    private var rightSwitchText: String? = null
    private var switchLabelText: String? = null
    private var filter1Text: String? = null
    private var filter2Text: String? = null
    private var filter3Text: String? = null

    /**
     * The selected half gets its shaped background and the switch text colour, and the other half
     * becomes transparent with menu-background text; nothing happens when the subclass has no
     * switch.
     */
    private fun showLeftSelected() {
        if (hasSwitch()) {
            leftSwitch?.setBackgroundResource(R.drawable.switch_bg_left)
            leftSwitch?.setTextColor(switchTextColor)
            rightSwitch?.setBackgroundResource(R.drawable.switch_trans)
            rightSwitch?.setTextColor(menuBgColor)
        }
    }

    private fun showRightSelected() {
        if (hasSwitch()) {
            leftSwitch?.setBackgroundResource(R.drawable.switch_trans)
            leftSwitch?.setTextColor(menuBgColor)
            rightSwitch?.setBackgroundResource(R.drawable.switch_bg_right)
            rightSwitch?.setTextColor(switchTextColor)
        }
    }

    /**
     * Changes only the pending switch value, not appliedSwitch.
     */
    private fun selectLeft() {
        showLeftSelected()
        switchState = 0
    }

    private fun selectRight() {
        showRightSelected()
        switchState = 1
    }

    /**
     * The filter view is looked up only while the field is null, which holds again after
     * onDestroyView clears it; the label is cast to TextView, so the layout must provide one under
     * that id.
     */
    protected fun setupFilter2() {
        if (filter2View == null) {
            filter2View = requireView().findViewById(R.id.filter_2)
        }
        if (hasFilter2()) {
            (requireView().findViewById<View>(R.id.filter_2_label) as TextView).text = filter2Title()
            requireView().findViewById<View>(R.id.filter_2_label).visibility = View.VISIBLE
            filter2View?.setOnClickListener(this)
            filter2View?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.filter_2_label).visibility = View.GONE
            filter2View?.visibility = View.GONE
        }
    }

    protected fun setupFilter3() {
        if (filter3View == null) {
            filter3View = requireView().findViewById(R.id.filter_3)
        }
        if (hasFilter3()) {
            (requireView().findViewById<View>(R.id.filter_3_label) as TextView).text = filter3Title()
            requireView().findViewById<View>(R.id.filter_3_label).visibility = View.VISIBLE
            filter3View?.setOnClickListener(this)
            filter3View?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.filter_3_label).visibility = View.GONE
            filter3View?.visibility = View.GONE
        }
    }

    /**
     * Any position is stored, but only 0 and 1 redraw the switch; apply also copies the value into
     * appliedSwitch.
     */
    override fun setSwitchState(position: Int, apply: Boolean) {
        switchState = position
        when (position) {
            0 -> showLeftSelected()
            1 -> showRightSelected()
        }
        if (apply) {
            appliedSwitch = switchState
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_right_menu

    /**
     * These title methods return the matching private text field unless a subclass overrides them.
     */
    open fun filter1Title(): String? {
        return filter1Text
    }

    open fun filter2Title(): String? {
        return filter2Text
    }

    open fun filter3Title(): String? {
        return filter3Text
    }

    open fun leftSwitchTitle(): String? {
        return leftSwitchText
    }

    open fun rightSwitchTitle(): String? {
        return rightSwitchText
    }

    /**
     * Clicks are ignored with no nav controller or when it is not resumed; apply commits the
     * pending values before going back, while cancel goes back and leaves the applied values as
     * they were.
     */
    override fun onClick(v: View) {
        if (getNavController() == null) {
            return
        }
        val navController = getNavController()
        if (navController == null || !navController.isResumed) {
            return
        }
        if (v.id == R.id.cancelBtn) {
            getNavController()?.onBack()
        } else if (v.id == R.id.applyBtn) {
            commitPending()
            getNavController()?.onBack()
        }
    }

    /**
     * Drops listeners and view references so none outlive the view; the nulled filter views make
     * setupFilter1 to setupFilter3 look them up again on the next view.
     */
    override fun onDestroyView() {
        applyButton?.setOnClickListener(null)
        cancelButton?.setOnClickListener(null)
        leftSwitch?.setOnTouchListener(null)
        rightSwitch?.setOnTouchListener(null)
        leftSwitch = null
        rightSwitch = null
        cancelButton = null
        applyButton = null
        filter1View = null
        filter2View = null
        filter3View = null
        super.onDestroyView()
    }

    override fun onTaskCompleted(taskResult: TaskResult) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        var consumed = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (v.id == R.id.leftSwitch) {
                selectLeft()
                consumed = true
            } else if (v.id == R.id.rightSwitch) {
                selectRight()
                consumed = true
            }
        }
        return consumed
    }

    open fun switchLabelTitle(): String? {
        return switchLabelText
    }

    /**
     * Needs the view to exist, because every lookup goes through requireView; without saved state
     * the index fields keep their current values, which start at 0.
     */
    override fun registerState(savedState: FT?) {
        super.registerState(savedState)
        menuBgColor = ColorResolver.resolve(this, R.color.right_menu_bg)
        switchBackgroundColor =
            ColorResolver.resolve(this, R.color.menu_switch_background_color)
        switchTextColor = ColorResolver.resolve(this, R.color.menu_switch_text_color)
        cancelButton = requireView().findViewById(R.id.cancelBtn)
        applyButton = requireView().findViewById(R.id.applyBtn)
        cancelButton?.setOnClickListener(this)
        applyButton?.setOnClickListener(this)
        if (hasSwitch()) {
            (requireView().findViewById<View>(R.id.switch_label) as TextView).text = switchLabelTitle()
            leftSwitch = requireView().findViewById(R.id.leftSwitch)
            leftSwitch?.text = leftSwitchTitle()
            rightSwitch = requireView().findViewById(R.id.rightSwitch)
            rightSwitch?.text = rightSwitchTitle()
            leftSwitch?.setOnTouchListener(this)
            rightSwitch?.setOnTouchListener(this)
        } else {
            requireView().findViewById<View>(R.id.switch_label).visibility = View.GONE
            requireView().findViewById<View>(R.id.right_menu_switch).visibility = View.GONE
        }
        // Filters are set up before the restore, so their visibility does not depend on the saved
        // values.
        setupFilter1()
        setupFilter2()
        setupFilter3()

        // Restore all opened filters applied before
        if (savedState != null) {
            // Apply last saved values
            appliedSwitch = savedState.appliedSwitch
            appliedFilter1Index = savedState.appliedFilter1Index
            appliedFilter2Index = savedState.appliedFilter2Index
            appliedFilter3Index = savedState.appliedFilter3Index

            // Restore last opened values
            switchState = savedState.switchState
            filter1Index = savedState.filter1Index
            filter2Index = savedState.filter2Index
            filter3Index = savedState.filter3Index
        }
        // Redraws the switch for the restored position without touching appliedSwitch.
        setSwitchState(switchState, false)
    }

    /**
     * Subclasses that override this call super first, so the applied fields already hold the new
     * values when they read them.
     */
    open fun commitPending() {
        appliedSwitch = switchState
        appliedFilter1Index = filter1Index
        appliedFilter2Index = filter2Index
        appliedFilter3Index = filter3Index
    }

    /**
     * Both the applied and the on-screen values are stored, so a restored menu shows the last
     * on-screen choice and still knows what was last applied.
     */
    override fun packState(): FT {
        val state = createState()
        state.appliedSwitch = appliedSwitch
        state.appliedFilter1Index = appliedFilter1Index
        state.appliedFilter2Index = appliedFilter2Index
        state.appliedFilter3Index = appliedFilter3Index
        state.switchState = switchState
        state.filter1Index = filter1Index
        state.filter2Index = filter2Index
        state.filter3Index = filter3Index
        return state
    }

    fun setupFilter1() {
        if (filter1View == null) {
            filter1View = requireView().findViewById(R.id.filter_1)
        }
        if (hasFilter1()) {
            (requireView().findViewById<View>(R.id.filter_1_label) as TextView).text = filter1Title()
            requireView().findViewById<View>(R.id.filter_1_label).visibility = View.VISIBLE
            filter1View?.setOnClickListener(this)
            filter1View?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.filter_1_label).visibility = View.GONE
            filter1View?.visibility = View.GONE
        }
    }

    /**
     * Gives the empty state object that packState fills in.
     */
    abstract fun createState(): FT
    abstract fun hasFilter1(): Boolean
    abstract fun hasFilter2(): Boolean
    abstract fun hasFilter3(): Boolean
    abstract fun hasSwitch(): Boolean
}
