package net.soldedor.dsp

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A scan of [advertisement] (AD structures in hex) from the device at [mac]. */
fun scan(advertisement: String, rssi: Int = -60, mac: String = "AA:BB:CC:DD:EE:FF"): ScanResult {
    val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    val bytes = advertisement.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    return ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes), rssi, 0L)
}

@RunWith(RobolectricTestRunner::class)
class BeaconParserTest {
    private val uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
    private val uuidHex = uuid.replace("-", "")

    @Test
    fun beaconFramesGiveUuidMajorMinorAndTheScansRssi() {
        // iBeacon in Apple's manufacturer data: major 0x01F4, minor 0xFFFE, big-endian and unsigned.
        assertEquals(Sighting(uuid, 500, 65534, -71), BeaconParser.fromScan(scan("1AFF4C000215${uuidHex}01F4FFFEC5", rssi = -71)))
        // AltBeacon: 0xBEAC, then 16 ID bytes, major, minor, reference RSSI and a reserved byte.
        assertEquals(Sighting(uuid, 7, 9, -60), BeaconParser.fromScan(scan("1BFF1801BEAC${uuidHex}00070009C500")))
    }

    @Test
    fun withoutBeaconFrameFallsBackToServiceUuidNameThenMac() {
        assertEquals(Sighting("0000FEAA-0000-1000-8000-00805F9B34FB", 0, 0, -60), BeaconParser.fromScan(scan("0303AAFE")))
        val name = "DSP ${uuid.lowercase()}".toByteArray()
        val nameAd = "%02X09".format(name.size + 1) + name.joinToString("") { "%02X".format(it) }
        assertEquals(Sighting(uuid, 0, 0, -60), BeaconParser.fromScan(scan(nameAd)))
        assertEquals(Sighting("AABBCCDD-EEFF-0000-0000-000000000000", 0, 0, -80), BeaconParser.fromScan(scan("020106", rssi = -80)))
    }
}
