/*
 * Starts check-in or check-out for an item without a map, showing a pulsing animation instead.
 * When no manual code is given and no beacon is nearby, a beacon-required item gets an explanatory
 * dialog and no task. Otherwise the task is queued on the controller. The item's location is never
 * checked here, and locationRequired reports false.
 */
package app.checkin

import android.os.Bundle
import android.view.KeyEvent
import app.core.CheckInAction
import app.task.CheckInTask
import app.ui.DialogType
import state.FragmentState2
import state.FragmentType
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class CheckInMaplessFragment : BaseCheckInFragment<FragmentState2>() {
    companion object CheckInMaplessFactory {
        fun newInstance(applicationId: Long, registrationId: Long): CheckInMaplessFragment {
            val bundle = Bundle()
            bundle.putLong("registrationId", registrationId)
            bundle.putLong("applicationId", applicationId)
            val fragment = CheckInMaplessFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Starts a check-in or check-out for the current item.
     * @param beaconCode a manually entered beacon code, or null.
     */
    override fun onManualCodeEntered(beaconCode: String?) {
        val item: CheckInItem? = checkInItem
        val controller = controller
        if (item == null) return
        if (controller == null) return

        val checkInAction = CheckInAction.fromCheckInItem(item)
        // A manually entered code or a nearby beacon skips the beacon requirement check.
        if (beaconCode == null && beaconViewModel.closestBeacon.value == null) {
            if (item.isBeaconRequired(checkInAction)) {
                controller.updateFilters(getString(R.string.beacon_required_title),
                    getString(R.string.beacon_required_msg),
                    getString(R.string.dialog_get_ok_btn),
                    null, null, DialogType.CHECKIN_INFO)
                return
            }
        }
        initDialog()
        // The action follows is_checked_in: true sends CheckOut and false sends CheckIn. Any
        // nearby beacon and the last location are passed along with the manual code.
        controller.addListener(CheckInTask(name,
            item, beaconViewModel.lastLocation, beaconViewModel.closestBeacon.value, beaconCode, controller.getMyContactId(),
            controller.token, if (item.is_checked_in) CheckInAction.CheckOut else CheckInAction.CheckIn,
            item.type, null, getLastCheckInCode()
        ))
    }

    override fun createStateWrapper(): FragmentState2 {
        return FragmentState2()
    }

    override fun getScreenTitle(): String {
        return "Check In Details"
    }

    override fun bindViews() {
        super.bindViews()
        // The pulsing animation starts once the views are bound and keeps running for the life of
        // the view.
        val pulsator = requireView().findViewById<PulsatorLayout>(R.id.pulsator)
        pulsator.start()
    }

    override fun getFragmentType(): FragmentType {
        return FragmentType.CheckInMapless
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_checkin_mapless
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    /**
     * Nothing in this class sets flag, so locationRequired reads false.
     */
    private var flag = false
    override val locationRequired: Boolean
        get() = flag
}
