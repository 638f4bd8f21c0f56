/*
 * Turns one BLE scan result into a Sighting by trying decoders in a fixed order: manufacturer-data
 * frames, the raw advertisement bytes, service UUIDs, service-data payloads, then a UUID written
 * in the device name. The first decoder that yields a value wins, and only fromScan adds the real
 * RSSI, because the decoders return a Sighting with RSSI 0. When nothing matches, a UUID-shaped
 * string is built from the hardware address. Every beacon frame is found by searching for a
 * two-byte marker and then reading 16 UUID bytes, a big-endian major and a big-endian minor.
 */
package net.soldedor.dsp

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.util.SparseArray
import java.util.UUID

/** Normalizes BLE scan results (iBeacon, AltBeacon, service UUIDs, UUIDs in device names) to a [Sighting]. */
object BeaconParser {

    /**
     * Unanchored, so it also finds an 8-4-4-4-12 hex group inside a longer device name.
     */
    private val uuidInText = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    fun fromScan(result: ScanResult): Sighting {
        val parsed = parseAdvertisement(result.scanRecord)
        if (parsed != null) {
            // The decoders leave RSSI at 0, so the scan's value is applied here.
            return parsed.copy(rssi = result.rssi)
        }

        // No beacon payload recognized: fall back to the hardware address
        // (or a random UUID when there is none).
        val mac = result.device?.address ?: UUID.randomUUID().toString()
        return Sighting(uuid = macToUuid(mac), major = 0, minor = 0, rssi = result.rssi)
    }

    private fun parseAdvertisement(record: ScanRecord?): Sighting? {
        if (record == null) return null

        // Manufacturer frames are checked first, so their result wins over any service UUID or
        // device name in the same advertisement.
        parseManufacturerFrames(record.manufacturerSpecificData)?.let { return it }
        parseRawIBeacon(record.bytes)?.let { return it }
        // Major and minor are 0 here, because a service UUID carries no such values.
        record.serviceUuids?.firstNotNullOfOrNull { uuid ->
            val text = uuid.uuid.toString().uppercase()
            if (text.length >= 36) Sighting(uuid = text, major = 0, minor = 0, rssi = 0) else null
        }?.let { return it }
        record.serviceData?.entries?.firstNotNullOfOrNull { (_, data) ->
            parseIBeaconPayload(data) ?: parseAltBeaconPayload(data)
        }?.let { return it }
        parseUuidFromText(record.deviceName)?.let { return Sighting(it, 0, 0, 0) }

        return null
    }

    /**
     * The entries are checked in index order, and within each entry iBeacon is tried before
     * AltBeacon, so the first match found is returned.
     */
    private fun parseManufacturerFrames(data: SparseArray<ByteArray>?): Sighting? {
        if (data == null) return null
        for (i in 0 until data.size()) {
            val bytes = data.valueAt(i) ?: continue
            parseIBeaconPayload(bytes)?.let { return it }
            parseAltBeaconPayload(bytes)?.let { return it }
        }
        return null
    }

    private fun parseRawIBeacon(bytes: ByteArray?): Sighting? {
        if (bytes == null) return null
        val frameStart = indexOfFrame(bytes, 0x02, 0x15) // iBeacon inside AdvData
        if (frameStart < 0) return null
        // 23 bytes is 2 marker bytes, a 16-byte UUID, a 2-byte major, a 2-byte minor and 1
        // tx-power byte.
        if (bytes.size < frameStart + 23) return null
        return parseBeaconAt(bytes, frameStart + 2)
    }

    private fun indexOfFrame(bytes: ByteArray, first: Int, second: Int): Int {
        var i = 0
        // The loop stops one byte before the end so that i + 1 stays in range; an empty or
        // one-byte array returns -1.
        while (i < bytes.size - 1) {
            // Both sides are signed bytes, so a marker such as 0xbe still matches after toByte().
            if (bytes[i] == first.toByte() && bytes[i + 1] == second.toByte()) {
                return i
            }
            i++
        }
        return -1
    }

    private fun parseIBeaconPayload(payload: ByteArray): Sighting? {
        val iBeaconStart = indexOfFrame(payload, 0x02, 0x15)
        if (iBeaconStart < 0) return null
        if (payload.size < iBeaconStart + 23) return null
        return parseBeaconAt(payload, iBeaconStart + 2)
    }

    private fun parseAltBeaconPayload(payload: ByteArray): Sighting? {
        val start = indexOfFrame(payload, 0xbe, 0xac) // AltBeacon inside AdvData
        if (start < 0) return null
        // 24 bytes is 2 marker bytes, a 20-byte beacon ID and 2 trailing bytes.
        if (payload.size < start + 24) return null
        return parseBeaconAt(payload, start + 2)
    }

    private fun parseBeaconAt(data: ByteArray, offset: Int): Sighting? {
        if (data.size < offset + 20) return null
        val beaconUuid = bytesToUuid(data.copyOfRange(offset, offset + 16))
        // Big-endian unsigned: bytes 0x01 and 0x2C give (1 shl 8) or 44 = 300. The mask with 0xFF
        // keeps 0xFF from turning into -1.
        val major = ((data[offset + 16].toInt() and 0xFF) shl 8) or (data[offset + 17].toInt() and 0xFF)
        val minor = ((data[offset + 18].toInt() and 0xFF) shl 8) or (data[offset + 19].toInt() and 0xFF)
        return Sighting(uuid = beaconUuid, major = major, minor = minor, rssi = 0)
    }

    private fun parseUuidFromText(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return uuidInText.find(text)?.value?.uppercase()
    }

    private fun bytesToUuid(bytes: ByteArray): String {
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}".uppercase()
    }

    fun macToUuid(mac: String): String {
        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", is zero-padded to 32 characters,
        // and yields "AABBCCDD-EEFF-0000-0000-000000000000".
        val clean = mac.replace(":", "").lowercase().padEnd(32, '0').take(32)
        return "${clean.substring(0, 8)}-${clean.substring(8, 12)}-${clean.substring(12, 16)}-${clean.substring(16, 20)}-${clean.substring(20, 32)}".uppercase()
    }

    /** Pseudo sighting with a fixed UUID and the minimum RSSI. */
    fun heartbeat(): Sighting =
        Sighting(
            uuid = "00000000-0000-4000-8000-000000000001",
            major = 0,
            minor = 0,
            rssi = -127,
        )
}
