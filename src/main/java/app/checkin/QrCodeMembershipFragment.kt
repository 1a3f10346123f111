/*
 * Displays a membership QR code for the external user id taken from the fragment arguments. Below
 * it the fragment shows a name built from the controller's subtitle and label. newInstance builds
 * the arguments from the base dialog args and adds the group id and the user id. restoreState
 * reads the user id back, encodes it with QrCodeGenerator and shows the resulting bitmap.
 */
package app.checkin

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.R

import app.fragment.BaseCheetahDialogFragment
import qrcode.QrCodeGenerator
import app.request.TaskResult

import state.FragmentState2
import state.FragmentType

class QrCodeMembershipFragment : BaseCheetahDialogFragment<FragmentState2>() {

    private var qrCodeView: ImageView? = null
    private var nameView: TextView? = null
    private var extUserIdView: TextView? = null

    override fun createStateWrapper() = FragmentState2()

    override fun getFragmentType() = FragmentType.QRCodeMembershipCard

    override fun getName() = "QRCodeMCFragment"

    override fun getLayoutId() = R.layout.fragment_qrmc

    override fun getScreenTitle() = "QR Code"

    override fun restoreState(wrapper: FragmentState2?) {
        super.restoreState(wrapper)

        qrCodeView = requireView().findViewById(R.id.qrcode)
        nameView = requireView().findViewById(R.id.name)
        extUserIdView = requireView().findViewById(R.id.ext_user_id)

        // The value is null when there are no arguments or no "ext_user_id" key, and it is passed
        // to encode unchanged.
        val uid = getExtUserIdArgument()
        val matrix = QrCodeGenerator.encode(uid)
        val bmp = matrix.toBitmap()
        qrCodeView?.setImageBitmap(bmp)


        // The name is the controller's subtitle and label joined by one space.
        val name = "${controller?.subtitle} ${controller?.label}"
        nameView?.text = name
        extUserIdView?.text = uid
    }

    /**
     * This screen starts no tasks, so results are ignored.
     */
    override fun onTaskCompleted(result: TaskResult) {

    }

    /**
     * Reads the same key that newInstance writes.
     */
    private fun getExtUserIdArgument(): String? {
        val b = arguments

        if (b == null) {
            return null
        }

        return b.getString("ext_user_id")
    }

    companion object Factory {

        /**
         * The title comes from a string resource through the application instance and goes into
         * the base args from createArgs. groupId and ext_user_id are then added to the same
         * Bundle.
         */
        fun newInstance(groupId: Long, extUserId: String?): QrCodeMembershipFragment {
            val title = DCApplication.instance.getString(R.string.membership_card_qr)

            val b: Bundle = BaseCheetahDialogFragment.createArgs(title)
            val fragment = QrCodeMembershipFragment()
            b.putLong("groupId", groupId)
            b.putString("ext_user_id", extUserId)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Returning false leaves key handling to the caller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }
}
