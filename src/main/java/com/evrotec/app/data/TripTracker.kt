package com.evrotec.app.data

import android.os.SystemClock
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Trip state machine:
 *  - Start: a fix with speed >= startSpeedKmh held for `startConfirmFixes`
 *    consecutive fixes (anti-GPS-jitter).
 *  - Accumulate distance + max speed; a Position event is emitted for every fix.
 *  - End rules (checked by the watchdog tick):
 *    * no fix for >= gpsLostTimeoutMin,
 *    * zero "real movement" for >= stationaryTimeoutMin ("10 min no movement"):
 *      real movement = displacement >= stationaryRadiusM from the stationary
 *      anchor.
 * The tracker only produces events (TripEvent) and persists state.
 *
 * Persistence: while the trip is active, the state is reported via the
 * [persist] callback with throttling (>=1 s apart). After a process restart,
 * [restore] re-hydrates an active trip — so an ongoing trip is not lost.
 *
 * Time is injected (clockMono: the elapsedRealtime analog / wallClock).
 */
class TripTracker(
    private val configProvider: () -> DeviceConfig,
    /** Trip JSON for persistence; null = trip ended (clear). */
    private val persist: (json: String?) -> Unit,
    private val clockMono: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val newTripId: () -> String = { UUID.randomUUID().toString() },
) {
    // Holds the active trip, or null while no trip is running; only onFix, restore and tick change
    // it, and each change replaces the whole immutable snapshot.
    var state: TripState? = null
        private set

    val isActive: Boolean get() = state != null

    // Counts consecutive qualifying fixes while no trip is active. It is reset to 0 by any slower
    // fix, on start, on restore and on end.
    private var consecutiveMoving: Int = 0
    // Monotonic time of the last throttled write. persistNow and the clearing in tick leave it
    // unchanged.
    private var lastPersistedAt: Long = 0L

    /** Restore an active trip after restart. */
    fun restore(json: String?) {
        if (json.isNullOrBlank()) return
        // A malformed or incomplete JSON (for example a missing trip_id) throws inside runCatching
        // and is swallowed, so state keeps its previous value.
        runCatching {
            val j = JSONObject(json)
            // runCatching is inline, so this return leaves restore itself and no trip is restored.
            if (!j.optBoolean("active", false)) return
            val now = clockMono()
            // Monotonic times are not written by toJson, so both timers restart from the current
            // clock instead of being read back.
            state = TripState(
                tripId = j.getString("trip_id"),
                startedAtMs = j.getLong("started_at_ms"),
                startLat = j.getDouble("start_lat"),
                startLon = j.getDouble("start_lon"),
                anchorLat = j.getDouble("anchor_lat"),
                anchorLon = j.getDouble("anchor_lon"),
                lastLat = j.getDouble("last_lat"),
                lastLon = j.getDouble("last_lon"),
                lastMoveMono = now,   // restored trip is treated as alive (the timeouts start from now)
                lastFixMono = now,
                distanceM = j.optDouble("distance_m", 0.0),
                maxSpeedKmh = j.optDouble("max_speed_kmh", 0.0),
                lastSpeedKmh = j.optDouble("last_speed_kmh", 0.0),
            )
            consecutiveMoving = 0
        }
    }

    /**
     * Process a fix. Returns a list of events (usually 0-1; the first of
     * a trip is ordered as [Started, Position]).
     */
    fun onFix(fix: GpsFix, nowMono: Long = clockMono(), nowWall: Long = wallClock()): List<TripEvent> {
        val cfg = configProvider()
        // Inaccurate or zero fixes are not used for movement detection
        if (fix.accuracyM > MAX_ACCURACY_M) return emptyList()
        // A fix is rejected when either coordinate is exactly 0.0, not only when both are.
        if (fix.lat == 0.0 || fix.lon == 0.0) return emptyList()

        val cur = state
        if (cur == null) {
            // No active trip: look for a start — N consecutive fixes >= startSpeedKmh
            consecutiveMoving = if (fix.speedKmh >= cfg.startSpeedKmh) consecutiveMoving + 1 else 0
            // Example with startSpeedKmh 15 and startConfirmFixes 3: speeds 20, 25, 5, 20, 20, 20
            // give counts 1, 2, 0, 1, 2, 3, so the trip starts on the sixth fix.
            if (consecutiveMoving < cfg.startConfirmFixes) return emptyList()
            // The start time comes from the fix timestamp when it is positive, otherwise from the
            // wall clock. The starting fix contributes no distance.
            val started = TripState(
                tripId = newTripId(),
                startedAtMs = if (fix.tsMs > 0) fix.tsMs else nowWall,
                startLat = fix.lat, startLon = fix.lon,
                anchorLat = fix.lat, anchorLon = fix.lon,   // stationary anchor = start
                lastLat = fix.lat, lastLon = fix.lon,
                lastMoveMono = nowMono, lastFixMono = nowMono,
                distanceM = 0.0,
                maxSpeedKmh = fix.speedKmh,
                lastSpeedKmh = fix.speedKmh,
            )
            state = started
            consecutiveMoving = 0
            // This is the first write of the trip, but it can still be dropped if another save
            // happened less than 1 s earlier.
            save(started)
            return listOf(TripEvent.Started(started), TripEvent.Position(started, fix))
        }

        // Active trip
        val segment = haversineMeters(cur.lastLat, cur.lastLon, fix.lat, fix.lon)

        // Was there "real movement" on this segment?
        val displacement = haversineMeters(cur.anchorLat, cur.anchorLon, fix.lat, fix.lon)
        val moved = displacement >= cfg.stationaryRadiusM
        // Distance adds every fix-to-fix segment, including jitter while parked. The anchor jumps
        // only once a fix lies at least stationaryRadiusM from it. Example: with a radius of 50 m,
        // a fix 30 m away keeps the anchor, while a later fix 60 m away moves the anchor there and
        // refreshes lastMoveMono.
        val updated = cur.copy(
            anchorLat = if (moved) fix.lat else cur.anchorLat,
            anchorLon = if (moved) fix.lon else cur.anchorLon,
            lastLat = fix.lat, lastLon = fix.lon,
            lastMoveMono = if (moved) nowMono else cur.lastMoveMono,
            lastFixMono = nowMono,
            distanceM = cur.distanceM + segment,
            maxSpeedKmh = max(cur.maxSpeedKmh, fix.speedKmh),
            lastSpeedKmh = fix.speedKmh,
        )
        state = updated
        // State is updated in memory even when the throttled write is skipped, so the stored copy
        // can lag behind by up to about 1 s of fixes.
        save(updated)
        return listOf(TripEvent.Position(updated, fix))
    }

    /** Periodic watchdog check — ends the trip on timeouts. */
    fun tick(nowMono: Long = clockMono(), nowWall: Long = wallClock()): TripEvent.Ended? {
        val cur = state ?: return null
        val cfg = configProvider()
        // lastFixMono is set on every fix and lastMoveMono only on movement, so sinceFix never
        // exceeds sinceMove. When both limits are passed, gps_lost wins because it is checked
        // first.
        val sinceFix = nowMono - cur.lastFixMono
        val sinceMove = nowMono - cur.lastMoveMono
        val reason = when {
            sinceFix >= cfg.gpsLostTimeoutMin * 60_000L -> "gps_lost"
            sinceMove >= cfg.stationaryTimeoutMin * 60_000L -> "stationary_10m"
            else -> return null
        }
        // Clearing happens before the event is returned. persist(null) is called directly, so the
        // throttle cannot skip it.
        state = null
        consecutiveMoving = 0
        persist(null)
        return TripEvent.Ended(cur, nowWall, reason)
    }

    private fun save(s: TripState) {
        val now = clockMono()
        // Skipped writes are dropped, not deferred. persistNow writes regardless.
        if (now - lastPersistedAt < 1_000) return  // throttle: >= 1 s
        lastPersistedAt = now
        persist(toJson(s).toString())
    }

    /** Force-save the current active trip, or clear it when there is none. */
    fun persistNow() {
        val cur = state
        if (cur != null) persist(toJson(cur).toString()) else persist(null)
    }

    // The keys must match those read in restore. Because active is always true here, a stored trip
    // is cleared only by passing null to persist.
    private fun toJson(s: TripState): JSONObject = JSONObject()
        .put("active", true)
        .put("trip_id", s.tripId)
        .put("started_at_ms", s.startedAtMs)
        .put("start_lat", s.startLat)
        .put("start_lon", s.startLon)
        .put("anchor_lat", s.anchorLat)
        .put("anchor_lon", s.anchorLon)
        .put("last_lat", s.lastLat)
        .put("last_lon", s.lastLon)
        .put("distance_m", s.distanceM)
        .put("max_speed_kmh", s.maxSpeedKmh)
        .put("last_speed_kmh", s.lastSpeedKmh)

    companion object {
        /** Fixes with accuracy worse than this are ignored. */
        const val MAX_ACCURACY_M = 80.0

        /** Haversine distance in meters. */
        fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius in metres. Example: 0.001° of latitude gives dLat ≈ 1.745e-5 rad,
            // which is about 111 m.
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val sinDLat = sin(dLat / 2)
            val sinDLon = sin(dLon / 2)
            val a = sinDLat * sinDLat +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * (sinDLon * sinDLon)
            // a stays within 0..1 for real coordinates, so asin(sqrt(a)) gives the central angle
            // in radians.
            return 2 * r * asin(sqrt(a))
        }
    }
}
