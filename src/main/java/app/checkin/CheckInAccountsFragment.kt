/*
 * Shows the accounts a user can check in or out with and sends the selected ones as one check-in
 * task. newInstance packs the arguments into a Bundle, with accounts as Gson JSON and the beacon
 * as a Parcelable, and readArguments unpacks them into fields. restoreState then binds the views,
 * picks the hint from those fields and observes the view model's item. Each item that arrives is
 * stored by showItem, which also fills the list and labels the button. A click builds a
 * CheckInTask from the stored item and the checked accounts, and onTaskCompleted routes the result
 * to a success or error dialog.
 */
package app.checkin

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.CheckInMapViewModel
import com.google.gson.Gson

import java.util.LinkedList

import model.AccountItem
import adapters.CheckInAccountAdapter
import app.core.CheckInAction
import app.core.CheckInDialogs
import app.request.CheckInRequest
import app.request.TaskResult
import app.task.CheckInTask

import org.altbeacon.beacon.Beacon

import state.FragmentState2
import state.FragmentType

class CheckInAccountsFragment : BeaconRangingFragment<FragmentState2>(), View.OnClickListener {

    private val viewModel: CheckInMapViewModel by viewModels()

    /**
     * Decoded from the "accounts" JSON argument. The same array is given to the list adapter and
     * later filtered by isChecked when the task is built.
     */
    private var accounts: Array<AccountItem>? = null

    private var code: String? = null

    private var extUserId: String? = null

    private var recyclerView: RecyclerView? = null

    private var checkInButton: Button? = null

    private var applicationId: Long = 0
    private var registrationId: Long = 0

    private var checkInType: CheckInAction? = null

    /**
     * Used only when fromScanning is set. It then decides the hint, the button label and which
     * action the success dialog reports.
     */
    private var checkedIn = false
    private var checkedOut = false

    private var hintView: TextView? = null
    /**
     * Latest item from the view model. While it is null, a click does nothing.
     */
    private var checkInItem: CheckInItem? = null
    private var fromScanning = false

    override fun createStateWrapper() = FragmentState2()

    override fun getFragmentType() = FragmentType.SelectCheckInAccounts

    override fun getName() = "SelectCheckInAccounts"

    override fun getSubtitle(): String {
        return getString(R.string.checkin_title)
    }

    override fun getLayoutId() = R.layout.fragment_checkin_account_listing

    override fun restoreState(wrapper: FragmentState2?) {
        super.restoreState(wrapper)
        checkInButton = requireView().findViewById(R.id.check_in_button)

        hintView = requireView().findViewById(R.id.hint)
        // From scanning, the hint follows the passed checkedIn flag. Otherwise it follows
        // checkInType, where CheckIn selects the "in" hint.
        if (fromScanning) {
            hintView?.setText(if (checkedIn) R.string.self_checkin_accounts_hint_out else R.string.self_checkin_accounts_hint_in)
        } else {
            hintView?.let {
                it.setText(if (checkInType == CheckInAction.CheckIn) R.string.self_checkin_accounts_hint_in else R.string.self_checkin_accounts_hint_out)
            }
        }

        checkInButton?.let { b ->
            b.setOnClickListener(this)
        }

        // The RecyclerView type is nullable, so a layout without this id leaves recyclerView null.
        recyclerView = requireView().findViewById<RecyclerView?>(R.id.recyclerview).also {
            it?.layoutManager = LinearLayoutManager(activity)
        }

        // A scan flow observes the admin variant of the item; both lookups use the same
        // registration and application ids.
        val item = if (fromScanning)
            viewModel.getCheckInAdminItem(registrationId, applicationId) else
            viewModel.getCheckInItem(registrationId, applicationId)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        item?.observe(viewLifecycleOwner) {
            showItem(it)
        }
    }

    override fun readArguments(b: Bundle?) {
        super.readArguments(b)

        if (b != null) {
            // The factory writes Gson().toJson(null) as "null", which parses back to null
            // accounts.
            accounts = Gson().fromJson(
                b.getString("accounts"),
                Array<AccountItem>::class.java
            )

            code = b.getString("code")
            // getLong returns 0 when a key is absent.
            registrationId = b.getLong("registrationId")
            applicationId = b.getLong("applicationId")
            extUserId = b.getString("ext_user_id")
            checkInType = b.getSerializable("check_in_type") as CheckInAction?
            checkedIn = b.getBoolean("is_checked_in")
            checkedOut = b.getBoolean("is_checked_out")
            fromScanning = b.getBoolean("is_from_scanning")

            // The beacon is set only when the key exists, so the shared beacon value is otherwise
            // left as it was.
            if (b.containsKey("closest_beacon")) {
                beaconViewModel.closestBeacon.value = b.getParcelable("closest_beacon")
            }
        }
    }

    override fun onClick(view: View) {
        onCheckInClicked()
    }

    /**
     * Every completed task result is cast to CheckInRequest. Any other TaskResult type would throw
     * ClassCastException.
     */
    override fun onTaskCompleted(result: TaskResult) {
        dismissPDialog()
        handleCheckInResult(result as CheckInRequest)
    }

    /**
     * Returning false leaves key events unhandled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    private fun onCheckInClicked() {
        performCheckIn()
    }

    private fun showItem(item: CheckInItem?) {
        checkInItem = item
        // A null item still clears checkInItem, but the adapter and the button label stay as they
        // were.
        if (item == null) return

        recyclerView?.let {
            it.adapter = CheckInAccountAdapter(accounts)
        }

        checkInButton?.let {
            // For example, fromScanning true with checkedIn true gives "check out", whatever the
            // item's own is_checked_in says.
            val isCheckedIn = if (fromScanning) checkedIn else item.is_checked_in

            it.setText(if (isCheckedIn) R.string.check_out_button else R.string.check_in_button)
        }
    }

    private fun performCheckIn() {
        // Returns before the dialog starts if no item has arrived yet.
        val item = checkInItem ?: return

        initDialog()

        val checkedAccounts = LinkedList<AccountItem>()

        accounts?.forEach {
            if (it.isChecked) {
                checkedAccounts.add(it)
            }
        }

        // Without a controller, no task is queued.
        val act = controller ?: return
        act.addListener(
            CheckInTask(
                name,
                item,
                beaconViewModel.lastLocation,
                beaconViewModel.closestBeacon.value,
                code,
                act.getMyContactId(),
                act.getToken(),
                checkInType,
                item.type,
                checkedAccounts,
                extUserId
            )
        )
    }

    fun handleCheckInResult(result: CheckInRequest) {
        if (result.isSuccess) {
            if (fromScanning) {
                // The reported action is the reverse of the current state: checkedIn true means
                // the task was a check-out.
                val action = if (checkedIn) CheckInAction.CheckOut else CheckInAction.CheckIn
                CheckInDialogs.showCheckInSuccess(controller, action, checkInItem?.type)

            } else {
                CheckInDialogs.showCheckInSuccess(controller, result.location, checkInItem?.type)
            }
            // The screen closes only on success. On failure the error dialog shows and the
            // fragment stays open.
            controller?.finishScreen()

        } else {
            CheckInDialogs.showErrorDialog(controller, result.location, result.name, result.count)
        }
    }

    companion object Factory {

        /**
         * Keys must match those read in readArguments. uid is stored as "ext_user_id".
         */
        fun newInstance(
            accounts: Array<AccountItem>?,
            code: String?,
            applicationId: Long,
            registrationId: Long,
            closestBeacon: Beacon?,
            uid: String?,
            checkInType: CheckInAction?,
            checkedIn: Boolean,
            checkedOut: Boolean,
            fromScanning: Boolean
        ): CheckInAccountsFragment {
            val b = Bundle()
            b.putString("accounts", Gson().toJson(accounts))
            b.putString("code", code)
            b.putBoolean("is_checked_in", checkedIn)
            b.putBoolean("is_checked_out", checkedOut)
            b.putBoolean("is_from_scanning", fromScanning)
            b.putLong("applicationId", applicationId)
            b.putLong("registrationId", registrationId)
            b.putString("ext_user_id", uid)
            b.putSerializable("check_in_type", checkInType)
            closestBeacon?.let {
                b.putParcelable("closest_beacon", it)
            }
            val f = CheckInAccountsFragment()
            f.arguments = b
            return f
        }
    }
}
