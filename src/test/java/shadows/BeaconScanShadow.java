package shadows;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.simulator.BeaconSimulator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Bluetooth scan behind AltBeacon's ranging, for the check-in screens and the automatic
 * check-in: the host has no Bluetooth radio and runs no scan jobs. A scan cycle takes the beacons the library's
 * BeaconSimulator holds, keeps those the ranged region matches, and posts them to the region's
 * ranged beacons, as the library's scan cycle does. Ranging a region runs one cycle;
 * {@link #scanCycle()} runs another. Ranging also sets the beacons' distance calculator, as the
 * library does when it hands ranging to its scanning service: its model-specific calculator, on
 * the library's built-in models (no model update from the web).
 */
@Implements(BeaconManager.class)
public class BeaconScanShadow {
    private static final Map<Region, BeaconManager> ranged = new LinkedHashMap<>();

    @RealObject
    private BeaconManager manager;

    @Implementation
    protected void startRangingBeacons(Region region) {
        synchronized (ranged) {
            ranged.put(region, manager);
        }
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(RuntimeEnvironment.getApplication(), null));
        scanCycle();
    }

    @Implementation
    protected void stopRangingBeacons(Region region) {
        synchronized (ranged) {
            ranged.remove(region);
        }
    }

    /** One scan cycle over the regions being ranged. */
    public static void scanCycle() {
        BeaconSimulator simulator = BeaconManager.getBeaconSimulator();
        synchronized (ranged) {
            for (Map.Entry<Region, BeaconManager> e : ranged.entrySet()) {
                List<Beacon> seen = new ArrayList<>();
                if (simulator != null && simulator.getBeacons() != null) {
                    for (Beacon b : simulator.getBeacons()) {
                        if (e.getKey().matchesBeacon(b)) seen.add(b);
                    }
                }
                e.getValue().getRegionViewModel(e.getKey()).getRangedBeacons().postValue(seen);
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (ranged) {
            ranged.clear();
        }
        BeaconManager.setBeaconSimulator(null);
    }
}
