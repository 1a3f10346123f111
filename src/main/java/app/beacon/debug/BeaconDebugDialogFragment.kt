/*
 * Shows a full-height bottom sheet that lists detected beacons for debugging, with a close button
 * and a switch tied to the shared view model's debugCheckOn flag. Each batch from
 * currBeaconsDetected is merged into allBeaconsDetected and sorted by distance. allBeaconsDetected
 * is then throttled and handed to BeaconListAdapter on the main thread. onCreateView must run
 * before onViewCreated, because it assigns the lateinit views and the adapter that onViewCreated
 * wires up. onDestroy empties the merged list and cancels the subscription.
 */
package app.beacon.debug

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.toPublisher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.BeaconCheckinViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

class BeaconDebugDialogFragment : BottomSheetDialogFragment() {

    private lateinit var rvBeacons: RecyclerView
    private lateinit var adapter: BeaconListAdapter
    private lateinit var switchOnOff: SwitchMaterial

    private val viewModel by activityViewModels<BeaconCheckinViewModel>()

    private val disposables = CompositeDisposable()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val sheetDialog = dialog as BottomSheetDialog
        val behavior = sheetDialog.behavior
        // Without fit-to-contents and with the expanded state set, the sheet opens at full height
        // instead of peeking.
        behavior.isFitToContents = false;
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return sheetDialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val dialog = inflater.inflate(R.layout.beacon_debug_modal_bottom_sheet, container, false)

        with(dialog.findViewById<ImageButton>(R.id.bt_close)) {
            setOnClickListener {
                // This also dismisses after the host's state has been saved, where a plain dismiss
                // would throw.
                dismissAllowingStateLoss()
            }
        }

        switchOnOff = dialog.findViewById(R.id.sw_on_off)
        rvBeacons = dialog.findViewById(R.id.rv_beacons)
        adapter = BeaconListAdapter(inflater, viewModel)

        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()

        // The list is reset to an empty list, not to null. When the sheet is reopened, the
        // observer therefore takes the merge branch and does not take the first-emission branch.
        viewModel.allBeaconsDetected.value = emptyList()
        disposables.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        switchOnOff.isChecked = viewModel.debugCheckOn
        switchOnOff.setOnCheckedChangeListener { _, isChecked ->
            viewModel.debugCheckOn = isChecked
        }

        rvBeacons.layoutManager = LinearLayoutManager(view.context)
        rvBeacons.adapter = adapter
        rvBeacons.isNestedScrollingEnabled = true

        viewModel.currBeaconsDetected.observe(this) {
            (viewModel.allBeaconsDetected.value).run {
                // On the first emission, all current beacons are sorted into the list. Later, the
                // detected beacons are joined with those already listed, the fresh readings first.
                if (this == null) {
                    // A null batch leaves allBeaconsDetected null, so the next batch also takes
                    // this branch.
                    viewModel.allBeaconsDetected.value =
                        it?.toList()?.sortedWith(BeaconDistanceComparator())
                } else {
                    // A null batch leaves the merged list unchanged. Entries are never removed
                    // here, so beacons that are no longer seen stay listed.
                    it?.toSet()?.plus(this)?.let { remaining ->
                        viewModel.allBeaconsDetected.value = remaining
                            .toList().sortedWith(BeaconDistanceComparatorAlt())
                    }
                }
            }
        }

        // Refresh the list from all detected beacons, paced at one-second intervals
        val disposable = Flowable.fromPublisher(viewModel.allBeaconsDetected.toPublisher(this))
            .throttleLatest(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            // Updates are skipped while the switch is off, unless the adapter is still empty. For
            // example, with the switch off and 3 beacons shown, later emissions are ignored and
            // the list stays frozen.
            if (viewModel.debugCheckOn || (adapter.beacons?.size ?: 0) == 0) {
                adapter.beacons = it
                // The current batch is passed along so the adapter can tell fresh readings from
                // older ones.
                adapter.highlightedBeacons = viewModel.currBeaconsDetected.value?.toList()
                adapter.notifyDataSetChanged()
            }
        }, ErrorLogger)
        // Tracked in disposables, released in onDestroy
        disposable.addTo(disposables)


    }

    companion object
}
