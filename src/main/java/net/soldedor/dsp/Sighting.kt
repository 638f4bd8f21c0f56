package net.soldedor.dsp

//
// Encapsulates a sighting (iBeacon) to the outside world.
//
data class Sighting(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val rssi: Int
)
