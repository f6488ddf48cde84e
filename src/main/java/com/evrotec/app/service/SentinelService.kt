/*
 * Foreground service that joins the parts: location fixes feed TripTracker, trip events become
 * LocalQueue items drained through ApiClient, clips are recorded during trips, and a heartbeat
 * reports status and carries out the server's directives (config, live stream, clip upload, revoke).
 */
package com.evrotec.app.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import com.evrotec.app.BuildConfig
import com.evrotec.app.R
import com.evrotec.app.data.ClipStore
import com.evrotec.app.data.DeviceConfig
import com.evrotec.app.data.GpsFix
import com.evrotec.app.data.LocalQueue
import com.evrotec.app.data.Prefs
import com.evrotec.app.data.TripEvent
import com.evrotec.app.data.TripTracker
import com.evrotec.app.media.RecorderManager
import com.evrotec.app.net.ApiClient
import com.evrotec.app.net.IngestDirective
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the device's background work as one foreground service. GPS fixes from the location
 * listener go to TripTracker, and the trip events it returns are turned into LocalQueue items
 * under tripMutex. The queue is drained to ApiClient right after each event. Clips are recorded
 * while a trip is active and finalized into ClipStore. A 10-second watchdog loop and a heartbeat
 * loop run on scope, and any directive returned by a drain or heartbeat is applied by
 * applyDirective. That directive can unpair the device, store a newer config, start or stop the
 * live stream, or upload a clip. onCreate must run before any other method, because every other
 * method relies on the lateinit fields it sets.
 */
class SentinelService : Service() {
    /**
     * SupervisorJob keeps one failed coroutine, such as a heartbeat that throws, from cancelling
     * the watchdog and heartbeat loops. Dispatchers.IO keeps file and network work off the main
     * thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes trip-event processing, so the location listener and tick never enqueue, start or
     * finish clips at the same time. Tests take the same lock when they inject events.
     */
    val tripMutex = Mutex()
    /**
     * While true, real GPS fixes are dropped by the listener.
     */
    var debugSimulation = false
    /**
     * Set in onCreate. It is public so that tests can feed fixes and read state directly.
     */
    lateinit var tracker: TripTracker
    private lateinit var prefs: Prefs
    private lateinit var queue: LocalQueue
    private lateinit var clips: ClipStore
    private val api = ApiClient()
    private var recorder: RecorderManager? = null
    /**
     * Id of the clip being recorded, or null when none is. startClip sets it only after the
     * recorder accepts the file, and finishClip clears it.
     */
    private var clipId: String? = null
    /**
     * Wall-clock start of the current clip. It is used for the clip-length rollover in tick and
     * passed to finalizeClip.
     */
    private var clipStartedMs = 0L
    /**
     * Non-null while in thermal hold, holding the time the hold began. It blocks startClip, sets
     * the heartbeat state to THERMAL_HOLD, and starts the hysteresis wait.
     */
    private var thermalHoldSinceMs: Long? = null
    /**
     * Last time a directive asked for the live stream. tick stops the stream once this is older
     * than liveIdleStopSec.
     */
    private var liveAskedMs = 0L
    /**
     * Repeated start commands only refresh the notification; this flag keeps a second location
     * request and duplicate loops from starting.
     */
    private var started = false
    /**
     * Latest recording, storage or live error, sent as last_error in each heartbeat until a later
     * error replaces it.
     */
    private var lastError: String? = null
    /**
     * Built once, so the same instance that was registered is the one unregistered in onDestroy.
     */
    private val debugReceiver by lazy { DebugFixReceiver(this) }
    /**
     * Runs on the main looper. onFix runs synchronously here, and only the resulting events are
     * handed to the IO scope under tripMutex.
     */
    private val locationListener = LocationListener { loc: Location ->
        if (debugSimulation) return@LocationListener
        // Location speed is in m/s and is multiplied by 3.6 to get km/h: for example, 10 m/s
        // becomes 36 km/h.
        val events = tracker.onFix(GpsFix(loc.latitude, loc.longitude, loc.speed * 3.6, loc.accuracy.toDouble(), loc.time))
        scope.launch { tripMutex.withLock { events.forEach { processTripEvent(it) } } }
    }

    /**
     * Read fresh on every call, so a config stored by applyDirective applies from the next use. A
     * missing or unparseable JSON falls back to DEFAULT.
     */
    private fun config(): DeviceConfig = DeviceConfig.fromString(prefs.configJson) ?: DeviceConfig.DEFAULT

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters. Prefs comes first because ClipStore and the tracker's persist callback use
     * it. restore runs before any fix arrives, so a trip that was in progress when the process
     * died continues.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        queue = LocalQueue(File(filesDir, "ingest_queue.jsonl"))
        clips = ClipStore(this, prefs)
        clips.cleanupOnStartup()
        // The first lambda lets the tracker see the current config. The second saves each trip
        // snapshot into prefs.tripStateJson, which restore reads back.
        tracker = TripTracker({ config() }, { prefs.tripStateJson = it })
        tracker.restore(prefs.tripStateJson)
        // Delivers simulated fixes to DebugFixReceiver, which the tests use instead of real GPS.
        registerReceiver(debugReceiver, IntentFilter(ACTION_DEBUG_FIX), Context.RECEIVER_EXPORTED)
    }

    /**
     * startForeground is called on every start command. Creating a channel with an existing id
     * does not duplicate it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
            .apply { description = getString(R.string.channel_description) })
        startForeground(1, Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_sentinel)
            .setContentTitle(getString(R.string.app_name)).setOngoing(true).build())
        // Drops the cached recorder, so the next recorder() call builds one with the newly stored
        // config.
        if (intent?.action == ACTION_APPLY_CONFIG) recorder?.release()?.also { recorder = null }
        if (!started) {
            started = true
            requestLocation()
            // Watchdog. It waits first, so the first tick comes 10 s after start.
            scope.launch { while (isActive) { delay(10_000); tick() } }
            // Heartbeat runs immediately, then waits. heartbeatSec is re-read each round: a value
            // of 30 gives a 30_000 ms wait, and a new value takes effect after the current wait
            // ends.
            scope.launch { while (isActive) { heartbeat(); delay(config().heartbeatSec * 1000L) } }
        }
        // After the system kills the service, it may restart it with a null intent. The
        // `intent?.action` check above tolerates that.
        return START_STICKY
    }

    /**
     * Permission is not checked here. runCatching swallows the exception when location access is
     * missing. The interval is read only once, when the service first starts, and a minimum
     * distance of 0 means updates arrive even when standing still.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        runCatching {
            getSystemService(LocationManager::class.java)?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, config().locationIntervalSec * 1000L, 0f, locationListener, Looper.getMainLooper())
        }
    }

    /** The watchdog: trip timeouts, clip length, the thermal hold and the live stream's idle stop. */
    internal suspend fun tick(now: Long = System.currentTimeMillis()) = tripMutex.withLock {
        // Tracker timeouts are processed first, so a trip ended here is already gone when the
        // state is read below.
        tracker.tick()?.let { processTripEvent(it) }
        val cfg = config()
        val trip = tracker.state
        val temp = batteryTempC()
        val holdSince = thermalHoldSinceMs
        // Entering hold finishes the running clip. For example, a sticky battery temperature of
        // 470 tenths gives 47.0 °C, which meets a pause threshold of 47 or less.
        if (holdSince == null && temp != null && temp >= cfg.thermalPauseC) {
            thermalHoldSinceMs = now
            trip?.let { finishClip(it.tripId) }
        } else if (holdSince != null && temp != null && temp <= cfg.thermalResumeC && now - holdSince >= cfg.thermalHysteresisSec * 1000L) {
            thermalHoldSinceMs = null
            if (trip != null) startClip()
        } else if (trip != null && clipId != null && now - clipStartedMs >= cfg.clipDurationSec * 1000L) {
            finishClip(trip.tripId)
            startClip()
        }
        // Runs on every tick, whatever the thermal branch. The stream stops once no directive has
        // renewed liveAskedMs for liveIdleStopSec.
        if (recorder?.streamingRequested == true && now - liveAskedMs >= cfg.liveIdleStopSec * 1000L) recorder?.stopStream()
    }

    /** Battery temperature in °C from the sticky battery broadcast, which gives tenths of a degree. */
    private fun batteryTempC(): Double? = runCatching { registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 }

    /** Turns a trip event into a queue item, records clips during the trip, and drains the queue. */
    suspend fun processTripEvent(event: TripEvent) {
        val s = event.state
        when (event) {
            is TripEvent.Started -> {
                // The clip starts only after trip_start is queued, and only if recording is
                // enabled and no thermal hold is active.
                queue.enqueue("trip_start", JSONObject().put("trip_id", s.tripId).put("started_at_ms", s.startedAtMs)
                    .put("lat", s.startLat).put("lon", s.startLon))
                startClip()
            }
            is TripEvent.Position -> queue.enqueue("positions", JSONObject().put("trip_id", s.tripId).put("positions",
                JSONArray().put(JSONObject().put("lat", event.fix.lat).put("lon", event.fix.lon)
                    .put("speed_kmh", event.fix.speedKmh).put("accuracy_m", event.fix.accuracyM).put("ts_ms", event.fix.tsMs))))
            is TripEvent.Ended -> {
                // The clip is finished first, so its clips_sync item is queued before trip_end.
                finishClip(s.tripId)
                queue.enqueue("trip_end", JSONObject().put("trip_id", s.tripId).put("ended_at_ms", event.endedAtWall)
                    .put("reason", event.reason).put("distance_m", s.distanceM).put("max_speed_kmh", s.maxSpeedKmh))
            }
        }
        // Each event triggers a send attempt. If the device is unpaired or offline, items stay in
        // the queue for a later event.
        drain()
    }

    private suspend fun drain() {
        // Without a token, nothing is sent and the queue is kept.
        val token = prefs.deviceToken ?: return
        // Items are passed in queue order to sendQueued. A directive returned by the drain is
        // applied, so queue replies can also carry live, config and upload requests.
        queue.drain { api.sendQueued(prefs.baseUrl, token, it.type, it.payload) }?.let { applyDirective(it) }
    }

    /**
     * Builds the recorder lazily with the current config. If prepare fails, null is returned and
     * nothing is cached, so the next call tries again.
     */
    private fun recorder(): RecorderManager? {
        recorder?.let { return it }
        val cfg = config()
        val r = RecorderManager(this, cfg, cfg.audioEnabled, object : RecorderManager.Listener {
            override fun onLiveState(connected: Boolean, error: String?) { error?.let { lastError = it } }
            override fun onRecordError(message: String) { lastError = message }
        })
        // Only a prepared recorder is kept.
        return if (r.prepare()) r.also { recorder = it } else null
    }

    private fun startClip() {
        val cfg = config()
        // Recording is skipped when disabled or during thermal hold. Either way clipId stays null,
        // so tick has nothing to roll over.
        if (!cfg.recordEnabled || thermalHoldSinceMs != null) return
        // Free bytes are converted to whole MB by dividing by 1_048_576. For example, 104_857_600
        // bytes gives 100, which is below a 200 MB minimum.
        val freeMb = StatFs(clips.recordingsDir.path).availableBytes / 1_048_576
        if (freeMb < cfg.minFreeStorageMb) { lastError = "Almacenamiento libre insuficiente: $freeMb MB < ${cfg.minFreeStorageMb} MB"; return }
        val id = clips.newClipId()
        // clipId is set only when the recorder accepts the staging file.
        if (recorder()?.startClip(clips.stagingFile(id).path) == true) { clipId = id; clipStartedMs = System.currentTimeMillis() }
    }

    private suspend fun finishClip(tripId: String) {
        val id = clipId ?: return
        // Cleared before the suspending stop, so a repeated call finds no clip to finish.
        clipId = null
        recorder?.stopClipAndAwait()
        val cfg = config()
        // A null result (for example, an empty staging file) means nothing was kept, so nothing is
        // synced. maxClips limits how many clips the store keeps.
        clips.finalizeClip(id, tripId, clipStartedMs, System.currentTimeMillis(), cfg.audioEnabled, cfg.maxClips) ?: return
        // Sends the whole clip list, not just the new clip.
        queue.enqueue("clips_sync", JSONObject().put("clips", JSONArray(clips.list().map { it.toJson() })))
    }

    internal suspend fun heartbeat() {
        // Unpaired devices send no heartbeat.
        val token = prefs.deviceToken ?: return
        val (battery, charging) = ShutdownReporter.batteryState(this)
        val st = tracker.state
        // Missing error and temperature values are sent as JSON null, so the keys are always
        // present. THERMAL_HOLD takes precedence over TRIP.
        val status = JSONObject().put("app_version", BuildConfig.VERSION_NAME).put("config_version", prefs.configVersion)
            .put("battery_pct", battery).put("charging", charging).put("storage_free_mb", filesDir.usableSpace / 1_048_576)
            .put("recording", recorder?.isRecording == true).put("live", recorder?.liveConnected == true)
            .put("queue_size", queue.size()).put("trip_active", st != null)
            .put("last_error", lastError ?: JSONObject.NULL).put("permissions", permissions())
            .put("battery_temp_c", batteryTempC() ?: JSONObject.NULL)
            .put("state", if (thermalHoldSinceMs != null) "THERMAL_HOLD" else if (st != null) "TRIP" else "ARMED")
        // The last position is included only while a trip is active.
        st?.let { status.put("last_lat", it.lastLat).put("last_lon", it.lastLon) }
        api.heartbeat(prefs.baseUrl, token, status)?.let { applyDirective(it) }
    }

    /** What the paired screen lists, as this phone sees it. */
    private fun permissions(): JSONObject {
        // True when the permission is currently granted to this app.
        fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        return JSONObject().put("camera", granted(Manifest.permission.CAMERA)).put("microphone", granted(Manifest.permission.RECORD_AUDIO))
            .put("fine_location", granted(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("background_location", granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .put("notifications", getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled())
            .put("battery_unrestricted", getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(packageName))
    }

    private suspend fun applyDirective(d: IngestDirective) {
        // A revoked device forgets its pairing and stops. The rest of the directive is ignored.
        if (d.unauthorized) {
            prefs.clearPairing()
            stopSelf()
            return
        }
        // Only a strictly newer version is stored. A config without a version counts as 0, so it
        // never replaces the stored one.
        if (d.config != null && (d.configVersion ?: 0) > prefs.configVersion) {
            prefs.configJson = d.config.toJson().toString()
            prefs.configVersion = d.configVersion ?: 0
        }
        // Each directive that asks for live renews liveAskedMs, which keeps the tick's idle stop
        // away.
        if (d.liveActive && d.ingestUrl != null) {
            liveAskedMs = System.currentTimeMillis()
            val rec = recorder()
            // The camera switches only when the directive names one different from the current
            // one.
            if (rec != null && d.liveCamera != null && d.liveCamera != rec.getCurrentCamera()) rec.switchCamera()
            // A stream that is already requested is not restarted by repeated directives.
            if (rec?.streamingRequested != true) rec?.startStream(d.ingestUrl)
        } else if (recorder?.streamingRequested == true) recorder?.stopStream()
        // `return` inside this lambda leaves applyDirective, so an unknown clip id or a missing
        // token skips the upload. It runs last, so the earlier parts are already applied.
        d.uploadClipId?.let { id ->
            val meta = clips.list().firstOrNull { it.id == id } ?: return
            api.uploadClip(prefs.baseUrl, prefs.deviceToken ?: return, id, clips.fileFor(meta))
        }
    }

    /**
     * The trip is persisted before the scope is cancelled, so a trip in progress can be restored
     * by the next onCreate.
     */
    override fun onDestroy() {
        runCatching { unregisterReceiver(debugReceiver) }
        runCatching { getSystemService(LocationManager::class.java)?.removeUpdates(locationListener) }
        tracker.persistNow()
        recorder?.release()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Start action that makes the service rebuild its recorder with the stored config.
         */
        const val ACTION_APPLY_CONFIG = "com.evrotec.app.action.APPLY_CONFIG"
        /**
         * Broadcast action for simulated fixes, handled by debugReceiver.
         */
        const val ACTION_DEBUG_FIX = "com.evrotec.app.action.DEBUG_FIX"
        private const val CHANNEL_ID = "sentinel"
    }
}
