package app.beacon.debug

/**
 * Names of Bluetooth device makers, keyed by their Bluetooth SIG company identifier (the value
 * `Beacon.getManufacturer()` reports).
 */
object BluetoothManufacturers {

    private val names: Map<Int, String> = mapOf(
        0x0006 to "Microsoft",
        0x000D to "Texas Instruments Inc.",
        0x000F to "Broadcom Corporation",
        0x004C to "Apple, Inc.",
        0x0059 to "Nordic Semiconductor ASA",
        0x0075 to "Samsung Electronics Co. Ltd.",
        0x00E0 to "Google",
        0x0118 to "Radius Networks, Inc.",
        0x015D to "Estimote, Inc."
    )

    fun manufacturerNames(): Map<Int, String> = names
}
