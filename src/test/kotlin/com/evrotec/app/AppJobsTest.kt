/*
 * Robolectric tests for whole jobs: onboarding input checks, unpairing that keeps the server URL,
 * trip restore across tracker instances, the service turning simulated fixes into ingest requests,
 * and unpairing after a 401 heartbeat. Service tests point Prefs.baseUrl at a local MockWebServer
 * and mark the device paired by writing an id and token directly. Network work runs on the
 * service's IO threads, so results are awaited with takeRequest timeouts or polling.
 */
package com.evrotec.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.evrotec.app.data.DeviceConfig
import com.evrotec.app.data.GpsFix
import com.evrotec.app.data.Prefs
import com.evrotec.app.data.TripTracker
import com.evrotec.app.service.SentinelService
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * A getter, so each use reads the current test application.
     */
    private val ctx get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Test
    fun onboardingRejectsBlankCode() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The code field is left empty before the click.
        activity.findViewById<Button>(R.id.btnManual)!!.performClick()
        assertTrue(activity.findViewById<TextView>(R.id.tvStatus)!!.text.startsWith("Escribe el código"))
    }

    @Test
    fun clearPairingKeepsServer() {
        val prefs = Prefs(ctx)
        // Any URL will do; the test only checks that it survives clearPairing.
        prefs.baseUrl = "http://127.0.0.1:1"
        prefs.deviceId = "d1"; prefs.deviceToken = "t1"
        assertTrue(prefs.isPaired())
        prefs.clearPairing()
        // A fresh Prefs reads the same SharedPreferences file, so this checks the stored values.
        assertFalse(Prefs(ctx).isPaired())
        assertEquals("http://127.0.0.1:1", Prefs(ctx).baseUrl)
    }

    @Test
    fun tripRestoredAfterRestart() {
        var saved: String? = null
        var mono = 0L
        // The injected clocks and the last lambda make the trip's time and id fixed, so the
        // restored id can be compared.
        val tracker = TripTracker({ DeviceConfig.DEFAULT }, { saved = it }, { mono }, { 1_000L }, { "trip-1" })
        // Each fix comes 5 s later on the mono clock. Enough fast fixes start a trip, and its JSON
        // reaches saved through the persist callback.
        repeat(DeviceConfig.DEFAULT.startConfirmFixes) { mono += 5_000; tracker.onFix(GpsFix(40.0, -3.0, 30.0, 5.0, 0)) }
        tracker.persistNow()
        // This tracker never saw a fix, so any state it has comes from restore.
        val restored = TripTracker({ DeviceConfig.DEFAULT }, {}, { mono })
        restored.restore(saved)
        assertEquals("trip-1", restored.state?.tripId)
    }

    @Test
    fun serviceSendsTripFromDebugFixes() {
        MockWebServer().use { server ->
            repeat(20) { server.enqueue(MockResponse.Builder().body("{}").build()) }
            server.start()
            val prefs = Prefs(ctx)
            prefs.baseUrl = server.url("/").toString().trimEnd('/')
            prefs.deviceId = "d1"; prefs.deviceToken = "tok"
            // Recording is off, so the trip needs no camera.
            prefs.configJson = DeviceConfig.DEFAULT.copy(recordEnabled = false).toJson().toString()
            val controller = Robolectric.buildService(SentinelService::class.java,
                Intent("com.evrotec.app.action.START")).create().startCommand(0, 1)
            repeat(DeviceConfig.DEFAULT.startConfirmFixes) {
                ctx.sendBroadcast(Intent(SentinelService.ACTION_DEBUG_FIX).setPackage(ctx.packageName)
                    .putExtra("lat", "40.0").putExtra("lon", "-3.0").putExtra("speed_kmh", "40"))
                // Idling the main looper delivers the broadcast to the service's receiver before
                // the next one is sent.
                shadowOf(Looper.getMainLooper()).idle()
            }
            // A heartbeat may arrive first, so the trip requests are looked for among the first
            // three.
            val paths = (1..3).mapNotNull { server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)?.url?.encodedPath }
            assertTrue(paths.toString(), "/v1/ingest/trip/start" in paths && "/v1/ingest/trip/positions" in paths)
            controller.destroy()
        }
    }

    @Test
    fun revokedHeartbeatUnpairs() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().code(401).build())
            server.start()
            val prefs = Prefs(ctx)
            prefs.baseUrl = server.url("/").toString().trimEnd('/')
            prefs.deviceId = "d1"; prefs.deviceToken = "tok"
            val controller = Robolectric.buildService(SentinelService::class.java,
                Intent("com.evrotec.app.action.START")).create().startCommand(0, 1)
            assertNotNull(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS))
            val deadline = System.currentTimeMillis() + 5_000
            // Polls because the heartbeat and clearPairing run on the service's IO thread.
            while (Prefs(ctx).isPaired() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertNull(Prefs(ctx).deviceToken)
            controller.destroy()
        }
    }
}
