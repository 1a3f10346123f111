/*
 * Orders beacons by ascending distance, the same ordering as BeaconDistanceComparator.
 */
package app.beacon.debug

import java.util.Comparator
import org.altbeacon.beacon.Beacon

class BeaconDistanceComparatorAlt : Comparator<Beacon> {

    override fun compare(a: Beacon, b: Beacon): Int = a.distance compareTo b.distance

}
