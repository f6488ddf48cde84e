/*
 * Runs each user-facing job from its start against a StubServer on a local base URL. The jobs are
 * pairing by typed code, deep link and scan, the paired screen's polling, saving, relinking,
 * diagnostics, the permission chain, boot and shutdown receivers, and the service's clip, live,
 * thermal, storage and restore paths. Most tests first pair through pairWithServer, then drive an
 * activity or the service and wait until the server's recorded state or the UI changes. Background
 * work runs on real threads, so waitFor polls while idling the main looper instead of asserting at
 * once.
 */
package com.evrotec.app

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evrotec.app.data.ClipStore
import com.evrotec.app.data.DeviceConfig
import com.evrotec.app.data.GpsFix
import com.evrotec.app.data.Prefs
import com.evrotec.app.data.TripEvent
import com.evrotec.app.net.ApiClient
import com.evrotec.app.service.SentinelService
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import stubserver.StubServer

/** Each job from its start, against the stand-in server of stubs/ at a base URL on this machine. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    /**
     * A getter, so each use reads the current test application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets its own started server with
     * fresh devices.
     */
    private val server = StubServer().start()
    /**
     * A new Prefs on each use reads the values stored by the code under test.
     */
    private val prefs get() = Prefs(ctx)

    @After fun stopServer() = server.stop()

    /** Free space of the clips' storage in MB, as StatFs reports it (4 KiB blocks). */
    private fun freeSpaceMb(mb: Int) = (mb * 256).let { ShadowStatFs.registerStats(ClipStore(ctx, prefs).recordingsDir, it, it, it) }

    /**
     * 4096 MB is reported by default, so clips can start. noClipStartsBelowMinFreeStorage lowers
     * it.
     */
    @Before fun roomForClips() = freeSpaceMb(4096)

    /**
     * Polls for up to 10 s, idling the main looper so that results posted to the UI get applied.
     * The final assert reports what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(what, cond())
    }

    /**
     * Pairs with the server's pending code and stores the id and token, so the app starts out
     * paired.
     */
    private fun pairWithServer(): Prefs = prefs.apply {
        baseUrl = server.baseUrl
        val paired = ApiClient().pair(server.baseUrl, server.pendingCode, "test")!!
        deviceId = paired.deviceId; deviceToken = paired.deviceToken
    }

    /** The service as the START action starts it, once its first heartbeat has reached the server. */
    private fun startedService(): SentinelService = pairWithServer().let {
        // Waiting for the first heartbeat keeps it from racing with what the test does next.
        Robolectric.buildService(SentinelService::class.java, Intent("com.evrotec.app.action.START")).create().startCommand(0, 1).get()
            .also { waitFor("first heartbeat") { server.devices.single().lastHeartbeatMs != null } }
    }

    /** Starts a trip with three fixes at 40 km/h and returns that fix. */
    private fun startTrip(service: SentinelService) = GpsFix(40.0, -3.0, 40.0, 5.0, 0).also { fix ->
        repeat(3) { service.tracker.onFix(fix).forEach { e -> runBlocking { service.processTripEvent(e) } } }
    }

    /**
     * Runs one heartbeat synchronously, then reads the status the server stored.
     */
    private fun heartbeatStatus(service: SentinelService) = runBlocking { service.heartbeat() }.let { server.devices.single().status }

    private fun pairedActivity() = pairWithServer().let { Robolectric.buildActivity(OnboardingActivity::class.java).setup().get() }

    /**
     * Null when the view is not on the current screen.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    /**
     * Presses a button of the newest dialog, then lets the resulting main-thread work run.
     */
    private fun clickDialog(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().let { (it as AlertDialog).getButton(which).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun manualCodePairsWrongCodeIsRefusedAndPollFillsTheForm() {
        prefs.baseUrl = server.baseUrl
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etCode)!!.setText("ZZZZZZ")
        a.findViewById<Button>(R.id.btnManual)!!.performClick()
        waitFor("refused") { text(a, R.id.tvStatus)?.startsWith("No se pudo vincular") == true }
        a.findViewById<EditText>(R.id.etCode)!!.setText(server.pendingCode.lowercase())
        a.findViewById<Button>(R.id.btnManual)!!.performClick()
        waitFor("paired") { prefs.isPaired() }
        assertEquals(server.devices.single().id, prefs.deviceId)
        assertNotNull(a.findViewById(R.id.tvPairedState))
        // The Spinner's own callbacks after layout are not edits, so the poll fills the form.
        val device = server.devices.single().apply { config = JSONObject().put("clip_duration_sec", 120).put("record_width", 1920); configVersion = 1 }
        // Each round advances 4 s of main-looper time, so the poll runs until the device line
        // shows config vN.
        val polled = { v: Int -> waitFor("config v$v polled") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); text(a, R.id.tvPairedDevice)!!.contains("config v$v") } }
        polled(1)
        // 120 s is shown as 2 minutes, and a record width of 1920 selects quality entry 1.
        assertEquals("2", text(a, R.id.etClipMin))
        assertEquals(1, a.findViewById<Spinner>(R.id.spQuality)!!.selectedItemPosition)
        // The user's own choice still keeps the form from being overwritten.
        a.findViewById<Spinner>(R.id.spQuality)!!.setSelection(0)
        device.config.put("clip_duration_sec", 180); device.configVersion = 2
        polled(2)
        // After the user picked a quality, version 2's 180 s does not replace the form's 2
        // minutes.
        assertEquals("2", text(a, R.id.etClipMin))
    }

    @Test
    fun deepLinkChecksAllowlistConfirmsAndWipesOldDevice() {
        // Seeded so the test can check that re-pairing deletes the old queue.
        val queue = File(ctx.filesDir, "ingest_queue.jsonl").apply { writeText("{}\n") }
        pairWithServer()
        val link = { q: String -> Intent(Intent.ACTION_VIEW, Uri.parse("evrotec://pair?$q")) }
        // A base URL outside the allowlist is refused, and a message is shown.
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java, link("code=ABCDEF&base_url=https://evil.example")).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(text(controller.get(), R.id.tvSaveMsg)!!.contains("no autorizado"))
        // A link carrying only the server's code needs confirmation before replacing the current
        // pairing.
        controller.newIntent(link("code=${server.pendingCode}"))
        shadowOf(Looper.getMainLooper()).idle()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor("re-paired") { prefs.deviceId == "dev-2" }
        // The re-paired device starts with no queue from the old one.
        assertFalse(queue.exists())
    }

    @Test
    fun scanHandsOffToIntentIntegrator() {
        // The test does not pair the device, so onboarding shows the scan button.
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnScan)!!.performClick()
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        // A result that is not a pairing code is reported as not recognized.
        shadowOf(a).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://x"))
        assertTrue(text(a, R.id.tvStatus)!!.startsWith("QR no reconocido"))
    }

    @Test
    fun pairedScreenPollsStateAndUnpairsOn401() {
        // Shows the waiting state and device id dev-1 before the revoke.
        val a = pairedActivity()
        waitFor("state shown") { text(a, R.id.tvPairedState) == "● En espera" }
        assertTrue(text(a, R.id.tvPairedDevice)!!.contains("ID dev-1"))
        server.command("revoke")
        // Advances main-looper time, so the screen's next poll gets the 401.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // The scan button reappears once the onboarding screen is back.
        waitFor("unpaired") { a.findViewById<Button>(R.id.btnScan) != null }
        assertFalse(prefs.isPaired())
    }

    @Test
    fun configFormSavesAndAppliesToService() {
        val a = pairedActivity()
        // The value is in minutes; the server receives 180 s.
        a.findViewById<EditText>(R.id.etClipMin)!!.setText("3")
        a.findViewById<Button>(R.id.btnSave)!!.performClick()
        waitFor("saved") { text(a, R.id.tvSaveMsg)?.startsWith("Guardado v1") == true }
        assertEquals(180, server.devices.single().config.getInt("clip_duration_sec"))
        // Reads every service start request the activity made.
        val started = generateSequence { shadowOf(ctx).nextStartedService }.map { it.action }.toList()
        assertTrue(started.toString(), SentinelService.ACTION_APPLY_CONFIG in started)
    }

    @Test
    fun relinkWipesAndReturnsToOnboarding() {
        val a = pairedActivity()
        // Seeded after pairing, so the relink wipe can be checked.
        val queue = File(ctx.filesDir, "ingest_queue.jsonl").apply { writeText("{}\n") }
        a.findViewById<Button>(R.id.btnRelink)!!.performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming the relink clears both the pairing and the queue.
        assertFalse(prefs.isPaired() || queue.exists())
        assertNotNull(a.findViewById(R.id.btnScan))
    }

    @Test
    fun diagnosticsShareAndOpenBot() {
        val a = pairedActivity()
        a.findViewById<Button>(R.id.btnDiag)!!.performClick()
        // Confirming the dialog opens a share chooser carrying the diagnostics text.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Dispositivo: dev-1"))
        a.findViewById<Button>(R.id.btnOpenBot)!!.performClick()
        // The bot button opens a link with the expected host.
        assertEquals("t.me", shadowOf(a).nextStartedActivity.data?.host)
    }

    @Test
    fun permissionChainStartsServiceOnceLocationIsGranted() {
        val a = pairedActivity()
        a.findViewById<Button>(R.id.btnPermissions)!!.performClick()
        // The chain asks for camera first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Request code 101 with location now granted makes the activity start the service.
        a.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals("com.evrotec.app.action.START", shadowOf(ctx).nextStartedService?.action)
    }

    @Test
    fun bootStartsServiceOnlyWhenPaired() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // With neither pairing nor a pending code, boot starts nothing.
        assertEquals(null, shadowOf(ctx).nextStartedService)
        // A pending pairing code alone is enough for boot to start the service.
        prefs.pendingPairCode = "ABC123"
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.evrotec.app.action.START", shadowOf(ctx).nextStartedService?.action)
    }

    @Test
    fun shutdownIsReported() {
        pairWithServer()
        ctx.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        // Reported by the shutdown receiver on its own thread, so the test waits for the server's
        // device list to show OFF.
        waitFor("shutdown reported") { server.command("list").contains("OFF") }
    }

    @Test
    fun clipRecordedOnTripIsUploadedOnRequest() {
        val service = startedService()
        val fix = startTrip(service)
        val trip = service.tracker.state!!
        // Ending the trip under the lock finalizes the single recorded clip.
        runBlocking { service.tripMutex.withLock { service.processTripEvent(TripEvent.Ended(trip, 2_000L, "test")) } }
        val clip = ClipStore(ctx, prefs).list().single()
        server.command("upload ${clip.id}")
        // This event only triggers a drain. The server's reply to it carries the upload request,
        // which applyDirective carries out.
        runBlocking { service.processTripEvent(TripEvent.Position(trip, fix)) }
        val device = server.devices.single()
        assertTrue(device.clips.getValue(clip.id).isNotEmpty())
        // The clips_sync item queued when the clip was finished also reached the server.
        assertTrue(device.items.any { it.first == "/v1/ingest/clips" })
        service.onDestroy()
    }

    @Test
    fun heartbeatStartsLiveStreamAndStoresNewerConfigThenLiveIdleStopEndsTheStream() {
        // The socket stands in for the live stream's RTMP ingest endpoint; accept waits for the
        // service to connect.
        ServerSocket(0).use { ingest ->
            ingest.soTimeout = 10_000
            pairWithServer()
            // Stored on the server as config version 1. With recording disabled, only the live
            // stream uses the recorder.
            ApiClient().putDeviceConfig(server.baseUrl, prefs.deviceToken!!, JSONObject().put("record_enabled", false))
            // The next heartbeat reply asks for live with this URL and camera.
            server.command("live rtmp://127.0.0.1:${ingest.localPort}/live/key front")
            val controller = Robolectric.buildService(SentinelService::class.java, Intent("com.evrotec.app.action.START"))
                .create().startCommand(0, 1)
            ingest.accept().use { connection ->
                waitFor("config v1 stored") { prefs.configVersion == 1 }
                assertFalse(DeviceConfig.fromString(prefs.configJson)!!.recordEnabled)
                assertTrue(server.devices.single().status.getJSONObject("permissions").has("camera"))
                // No reply asks for the stream again within liveIdleStopSec (60 s): it is stopped.
                connection.soTimeout = 200
                val now = System.currentTimeMillis()
                runBlocking { controller.get().tick(now) }
                // Just after the request the stream stays open, so the read times out.
                assertThrows(SocketTimeoutException::class.java) { connection.getInputStream().read() }
                // 60 s after the live request, tick stops the stream and the connection closes,
                // which makes the read return -1.
                runBlocking { controller.get().tick(now + 60_000) }
                connection.soTimeout = 5_000
                assertEquals(-1, connection.getInputStream().read())
            }
            controller.destroy()
        }
    }

    @Test
    fun clipOfClipDurationIsFinishedAndTheNextStarted() {
        prefs.configJson = DeviceConfig.DEFAULT.copy(clipDurationSec = 20).toJson().toString()
        val service = startedService()
        startTrip(service)
        val store = ClipStore(ctx, prefs)
        // 10 s into a 20 s clip, nothing has been finalized yet.
        runBlocking { service.tick(System.currentTimeMillis() + 10_000) }
        assertEquals(0, store.list().size)
        runBlocking { service.tick(System.currentTimeMillis() + 20_000) }
        // At 20 s the clip is finalized and the next one is already recording.
        assertEquals(1, store.list().size)
        assertTrue(heartbeatStatus(service).getBoolean("recording"))
        service.onDestroy()
    }

    @Test
    fun thermalHoldFinishesTheClipAndResumesAfterCoolingAndHysteresis() {
        val battery = { tenths: Int -> ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)) }
        // 470 tenths is 47.0 °C, enough for a thermal hold.
        battery(470)
        val service = startedService()
        startTrip(service)
        val t0 = System.currentTimeMillis()
        // Entering hold finalizes the trip's clip, which the list size checks.
        runBlocking { service.tick(t0) }
        heartbeatStatus(service).let {
            assertEquals("THERMAL_HOLD", it.getString("state"))
            assertEquals(47.0, it.getDouble("battery_temp_c"), 0.01)
            assertFalse(it.getBoolean("recording"))
        }
        assertEquals(1, ClipStore(ctx, prefs).list().size)
        battery(390)
        // Cooled to 39 °C after 60 s, the device stays in hold until the hysteresis has passed.
        runBlocking { service.tick(t0 + 60_000) }
        assertEquals("THERMAL_HOLD", heartbeatStatus(service).getString("state"))
        runBlocking { service.tick(t0 + 120_000) }
        // After 120 s the hold ends, and a new clip starts because the trip is still active.
        heartbeatStatus(service).let { assertEquals("TRIP", it.getString("state")); assertTrue(it.getBoolean("recording")) }
        service.onDestroy()
    }

    @Test
    fun noClipStartsBelowMinFreeStorage() {
        // 100 MB is below the minimum free storage, so startClip refuses to record.
        freeSpaceMb(100)
        val service = startedService()
        startTrip(service)
        val status = heartbeatStatus(service)
        assertFalse(status.getBoolean("recording"))
        assertTrue(status.getString("last_error"), status.getString("last_error").startsWith("Almacenamiento libre insuficiente: 100 MB"))
        service.onDestroy()
    }

    @Test
    fun tripInProgressIsSavedOnDestroyAndRestored() {
        val service = startedService()
        startTrip(service)
        // Applied directly to the tracker, whose persist callback saves it to prefs.
        service.tracker.onFix(GpsFix(40.0002, -3.0, 40.0, 5.0, 0))
        service.onDestroy()
        // Only onCreate runs. It restores the trip saved by onDestroy.
        val restarted = Robolectric.buildService(SentinelService::class.java).create().get()
        assertEquals(40.0002, restarted.tracker.state!!.lastLat, 1e-9)
        restarted.onDestroy()
    }
}
