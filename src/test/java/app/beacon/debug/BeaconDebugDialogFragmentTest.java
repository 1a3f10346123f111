/*
 * Checks that the beacon debug sheet lists what the check-in view model reports. A plain
 * AppCompatActivity hosts both the sheet and a BeaconCheckinViewModel scoped to that activity.
 * Setting the view model's currBeaconsDetected LiveData fills the sheet's list, so the two share
 * one instance. Because the list updates asynchronously, the test alternates short sleeps with
 * main-looper idles until the adapter's count changes. Only then does it bind a row by hand to
 * read the row's text.
 */
package app.beacon.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.viewmodels.BeaconCheckinViewModel;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The beacon debug sheet lists the beacons the check-in screen ranged. */
@RunWith(RobolectricTestRunner.class)
public class BeaconDebugDialogFragmentTest {

    @Test
    public void listsRangedBeacons() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs onCreate, so the sheet's views
        // inflate with an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        BeaconCheckinViewModel vm = new ViewModelProvider(activity).get(BeaconCheckinViewModel.class);

        BeaconDebugDialogFragment sheet = new BeaconDebugDialogFragment();
        sheet.show(activity.getSupportFragmentManager(), "beacons");
        // Runs the fragment transaction queued by show, so the sheet's view exists before
        // requireView.
        shadowOf(Looper.getMainLooper()).idle();

        Beacon beacon = new Beacon.Builder()
                .setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setManufacturer(0x0118).setBluetoothAddress("00:11:22:33:44:55").setRssi(-60).setTxPower(-59)
                .build();
        vm.getCurrBeaconsDetected().setValue(Arrays.asList(beacon));

        RecyclerView list = sheet.requireView().findViewById(R.id.rv_beacons);
        // Sleeping lets work on other threads finish, and idling runs whatever that work posted
        // back to the main looper. The loop gives up after 50 rounds, about one second, and the
        // assertion below reports any failure.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());

        // Creates and binds row 0 directly, without depending on the list's layout, to read what
        // the adapter writes into it.
        BeaconViewHolder row = (BeaconViewHolder) list.getAdapter().createViewHolder(list, 0);
        ((BeaconListAdapter) list.getAdapter()).onBindViewHolder(row, 0);
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", row.getUuidView().getText().toString());
        // The adapter turns the beacon's numeric manufacturer code into a company name.
        assertEquals("Radius Networks, Inc.", row.getManufacturerView().getText().toString());

        // the next scan sees the same beacon again and a second one: both stay listed
        Beacon second = new Beacon.Builder()
                .setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("3")
                .setManufacturer(0x004C).setBluetoothAddress("00:11:22:33:44:66").setRssi(-70).setTxPower(-59)
                .build();
        vm.getCurrBeaconsDetected().setValue(Arrays.asList(beacon, second));
        // This loop waits up to 150 rounds, about three seconds, for the second beacon to appear.
        for (int i = 0; i < 150 && list.getAdapter().getItemCount() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
