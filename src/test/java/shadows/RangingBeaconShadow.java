package shadows;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.simulator.BeaconSimulator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth scan behind AltBeacon's ranging in the check-in screens: the host has no Bluetooth
 * radio and runs no scan jobs. Ranging a region takes the beacons the library's BeaconSimulator
 * holds (BeaconManager.setBeaconSimulator), keeps those the region matches, and posts them to the
 * region's ranged beacons, as the library's scan cycle does.
 */
@Implements(BeaconManager.class)
public class RangingBeaconShadow {
    @RealObject
    private BeaconManager manager;

    @Implementation
    protected void startRangingBeacons(Region region) {
        BeaconSimulator simulator = BeaconManager.getBeaconSimulator();
        List<Beacon> seen = new ArrayList<>();
        if (simulator != null && simulator.getBeacons() != null) {
            for (Beacon b : simulator.getBeacons()) {
                if (region.matchesBeacon(b)) seen.add(b);
            }
        }
        manager.getRegionViewModel(region).getRangedBeacons().postValue(seen);
    }

    @Implementation
    protected void stopRangingBeacons(Region region) {
    }
}
