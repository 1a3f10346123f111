package app.beacon.debug

import java.util.Comparator
import org.altbeacon.beacon.Beacon

class BeaconDistanceComparator : Comparator<Beacon> {

    /**
     * Sorts ascending by distance; equal values return 0 and keep their relative order.
     */
    override fun compare(a: Beacon, b: Beacon): Int = a.distance compareTo b.distance

}
