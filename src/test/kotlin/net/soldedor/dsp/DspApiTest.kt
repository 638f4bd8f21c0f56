package net.soldedor.dsp

import java.net.ServerSocket
import net.soldedor.dsp.stubs.DspStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DspApiTest {
    private val server = DspStubServer()
    private val api = DspApi(server.baseUrl)

    @After
    fun stop() = server.close()

    @Test
    fun focusBeaconUuidIsNullWhenBlank() {
        assertNull(api.focusBeaconUuid())
        server.beaconUuid = "   "
        assertNull(api.focusBeaconUuid())
        server.beaconUuid = " E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 "
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", api.focusBeaconUuid())
    }

    @Test
    fun failuresCarryStepUrlStatusBodyAndCause() {
        val (_, deviceId, _) = api.register("dev-2", "0xWALLET")
        val refused = assertThrows(ApiException::class.java) { api.ingest("wrong", deviceId, 0.0, 0.0, 5.0, false, emptyList()) }
        assertEquals(401, refused.httpCode)
        assertEquals("ingest failed | ${server.baseUrl}/v1/ingest | HTTP 401 | {\"error\":\"invalid device secret\"}", refused.message)

        val port = ServerSocket(0).use { it.localPort }
        val down = assertThrows(ApiException::class.java) { DspApi("http://127.0.0.1:$port").focusBeaconUuid() }
        assertNull(down.httpCode)
        assertTrue(down.message!!.startsWith("settings failed | http://127.0.0.1:$port/v1/settings | ConnectException: "))
    }
}
