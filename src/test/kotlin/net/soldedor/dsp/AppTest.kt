package net.soldedor.dsp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import net.soldedor.dsp.stubs.DspStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as a user runs it, against the DSP stand-in; [startsAndReports] is the README's start. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = DspStubServer()
    private val scanner get() = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
    private val uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @After
    fun stopStandIn() = server.close()

    /** With the permissions granted, types [wallet], taps start and runs the service that it started. */
    private fun startApp(wallet: String): DspService {
        app.getSharedPreferences(DspService.PREFS, 0).edit().putString("api_base_url", server.baseUrl).commit()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
        (views.getChildAt(0) as EditText).setText(wallet)
        views.getChildAt(1).performClick()
        return Robolectric.buildService(DspService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    private fun notification(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun notificationText() = notification().extras.getString(Notification.EXTRA_TEXT)!!

    /** Runs the main looper until [done] holds, while the service's worker thread calls the stand-in. */
    private fun waitFor(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out; notification: ${notificationText()}")
    }

    private fun nextRound() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DspService.INTERVAL_MS))

    @Test
    fun startsAndReports() {
        server.beaconUuid = uuid.lowercase()
        // Two devices in range: the focus beacon is kept, the other is not.
        scanner.addScanResult(scan("1AFF4C000215${uuid.replace("-", "")}000A000BC5", rssi = -65))
        scanner.addScanResult(scan("020106", mac = "11:22:33:44:55:66"))
        val service = startApp("0xWALLET")
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; accuracy = 0.5f }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        nextRound()
        waitFor { notificationText() == "Sent 1 sighting(s)" }
        val report = server.reports.single()
        // Accuracy below one metre is sent as one metre.
        assertEquals("{\"lat\":48.85,\"lng\":2.35,\"accuracy_meters\":1}", report.getJSONObject("location").toString())
        assertEquals("[{\"uuid\":\"$uuid\",\"major\":10,\"minor\":11,\"rssi\":-65}]", report.getJSONArray("sightings").toString())

        // A round with nothing seen reports the heartbeat.
        nextRound()
        waitFor { server.reports.size == 2 }
        assertEquals(BeaconParser.heartbeat().uuid, server.reports[1].getJSONArray("sightings").getJSONObject(0).getString("uuid"))
        println("Stand-in holds: ${server.reports}")

        // The notification's Stop action stops the service and its scan.
        val stop = notification().actions.single()
        assertEquals("Stop", stop.title)
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun refusedPermissionsShowNeedPermissions() {
        views.getChildAt(1).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        val refused = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused)
        assertEquals("Bluetooth, location and notification permissions are needed to validate beacons.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun blankWalletShowsRegisterFailure() {
        val service = startApp("  ")
        waitFor { notificationText().startsWith("register failed | ${server.baseUrl}/v1/validators/register | HTTP 400 | ") }
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
