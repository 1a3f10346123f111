/*
 * Shows one popup alert as a non-cancelable dialog and reports the user's choice. newInstance
 * stores the alert's texts and primary key in the arguments. The views are filled from those
 * texts, while the key is used to reload the alert from this fragment's Realm when the dialog is
 * created and on each tap. Taps go to the hosting activity when it implements AlertActionListener.
 */
package app.alerts

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import io.realm.Case
import io.realm.Realm

class AlertDialogFragment : DialogFragment() {
    companion object {
        /**
         * isDismissible only decides whether the snooze button is shown. With isCancelable false,
         * back presses and outside touches never close the dialog.
         */
        fun newInstance(alert: AlertRM, isDismissible: Boolean) : AlertDialogFragment {
            val bundle = Bundle().apply {
                putString("key_title_text", alert.title)
                putString("key_msg_text", alert.desc ?: "")
                putString("key_ok_text", alert.agreeButtonTxt)
                putString("key_snooze_text", alert.snoozeButtonTxt)
                putString("key_alert_pk", alert.pk)
                putBoolean("key_is_dismissible", isDismissible)
            }
            return AlertDialogFragment().apply {
                isCancelable = false
                arguments = bundle
            }
        }
    }

    interface AlertActionListener {
        fun onOk(alert: AlertRM)
        fun onSnooze(alert: AlertRM)
    }

    /**
     * The Realm is opened when the fragment is constructed and closed in onDestroy, so loadAlert
     * may only run between those two points.
     */
    private val realm = Realm.getDefaultInstance()
    private var listener: AlertActionListener? = null

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Returns the first alert whose pk matches the stored key, ignoring case, or null when none
     * matches.
     */
    private fun loadAlert() : AlertRM? {
        val pk = arguments?.getString("key_alert_pk")
        return realm.where(AlertRM::class.java)
                .equalTo("pk", pk, Case.INSENSITIVE)
                .findFirst()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener stays null when the activity does not implement AlertActionListener. Taps
        // then still dismiss the dialog but report to no one.
        activity?.let { listener = it as? AlertActionListener }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marking this alert as current makes AlertManager.canShow hold back any other popup while
        // this one is up.
        AlertManager.setCurrentAlert(loadAlert())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val result = super.onCreateDialog(savedInstanceState)
        // A transparent window background leaves only the inflated layout visible.
        result.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_popup_alert, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = requireArguments().getString("key_title_text") ?: ""
        val msg = requireArguments().getString("key_msg_text") ?: ""

        // getString with a default falls back to the string resource when the key is missing or
        // holds null, as it does for an alert without button text.
        val okText = requireArguments().getString("key_ok_text", getString(R.string.label_ok))
        val snoozeText = requireArguments().getString("key_snooze_text", getString(R.string.label_snooze))
        val isDismissible = requireArguments().getBoolean("key_is_dismissible", false)

        view.findViewById<AppCompatTextView>(R.id.tv_title).text = title
        view.findViewById<AppCompatTextView>(R.id.tv_message).text = msg
        val okButton = view.findViewById<AppCompatButton>(R.id.btn_ok).apply {
            setText(okText)
            setOnClickListener { onOkClicked(it) }
        }

        view.findViewById<AppCompatButton>(R.id.btn_snooze).apply {
            if(isDismissible) {
                setText(snoozeText)
                setOnClickListener { onSnoozeClicked(it) }
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun onOkClicked(view: View) {
        // The alert is reloaded at tap time. The dialog is dismissed even if it is gone.
        val alert = loadAlert()
        dismiss()
        if (alert != null) {
            listener?.onOk(alert)
        } else {
            // Without this, an alert that no longer exists would stay current and block every
            // later popup in AlertManager.canShow.
            AlertManager.setCurrentAlert(null)
        }
    }

    private fun onSnoozeClicked(view: View) {
        // Like OK, snooze dismisses even when the alert can no longer be loaded.
        dismiss()
        val alert = loadAlert()
        if (alert != null) {
            listener?.onSnooze(alert)
        } else {
            AlertManager.setCurrentAlert(null)
        }
    }
}
