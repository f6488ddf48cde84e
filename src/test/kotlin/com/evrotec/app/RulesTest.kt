/*
 * Unit tests of the rules the service relies on, each run against the real classes. TripTracker
 * start confirmation and timeout reasons are checked with a hand-driven monotonic clock. The tests
 * also cover how LocalQueue drain keeps unsent items in order, how ClipStore drops empty clips and
 * prunes to maxClips, and how ApiClient parses heartbeat replies, HTTP errors and blank pairing
 * codes.
 */
package com.evrotec.app

import com.evrotec.app.data.ClipStore
import com.evrotec.app.data.DeviceConfig
import com.evrotec.app.data.GpsFix
import com.evrotec.app.data.LocalQueue
import com.evrotec.app.data.Prefs
import com.evrotec.app.data.TripEvent
import com.evrotec.app.data.TripTracker
import com.evrotec.app.net.ApiClient
import com.evrotec.app.net.SendOutcome
import java.io.File
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun tripStartsOnConsecutiveFastFixesAndEndsOnTimeouts() {
        // Advanced by hand, so timeouts can be reached without waiting.
        var mono = 0L
        val tracker = TripTracker({ DeviceConfig.DEFAULT }, {}, { mono })
        // Each fix is 5 s after the previous one on the monotonic clock.
        fun fix(lat: Double, kmh: Double, acc: Double = 5.0) = run { mono += 5_000; tracker.onFix(GpsFix(lat, -3.0, kmh, acc, 0)) }
        // The slow third fix breaks the run of fast fixes.
        fix(40.0, 30.0); fix(40.0, 30.0); fix(40.0, 2.0)
        // A fix with 500 m accuracy does not count towards a start.
        fix(40.0, 30.0, acc = 500.0)
        fix(40.0, 30.0); fix(40.0, 30.0)
        // With the default config, the third fast, accurate fix in a row starts the trip.
        assertTrue(fix(40.0, 30.0).first() is TripEvent.Started)
        // Nine minutes later, the position barely moves, staying inside the stationary radius.
        mono += 9 * 60_000; fix(40.0001, 0.0)
        assertNull("within the radius, not yet 10 min", tracker.tick(mono))
        fix(40.001, 20.0)
        assertNull("moving beyond the radius resets the stationary timer", tracker.tick(mono + 9 * 60_000))
        // Ten minutes after the last move, the stationary timeout ends the trip.
        assertEquals("stationary_10m", tracker.tick(mono + 10 * 60_000)!!.reason)
        repeat(3) { fix(41.0, 30.0) }
        // Fifteen minutes without a fix ends the new trip with gps_lost.
        assertEquals("gps_lost", tracker.tick(mono + 15 * 60_000)!!.reason)
    }

    @Test
    fun queueDrainKeepsTheUnsentTailInOrder() = runBlocking {
        val queue = LocalQueue(File(ctx.filesDir, "q.jsonl"))
        listOf("trip_start", "positions", "trip_end").forEach { queue.enqueue(it, JSONObject()) }
        val sent = mutableListOf<String>()
        // Only trip_start succeeds. Drain stops at the first failed item, keeping positions and
        // trip_end.
        queue.drain { sent += it.type; SendOutcome(it.type == "trip_start") }
        assertEquals(2, queue.size())
        // A throwing send also keeps the item. The sent list shows positions was tried again.
        queue.drain { sent += it.type; throw IllegalStateException("offline") }
        // The third drain sends the tail in its original order and empties the queue.
        queue.drain { sent += it.type; SendOutcome(true) }
        assertEquals(listOf("trip_start", "positions", "positions", "positions", "trip_end"), sent)
        assertEquals(0, queue.size())
    }

    @Test
    fun clipStoreDropsEmptyClipsAndKeepsTheNewestWithinMaxClips() {
        val store = ClipStore(ctx, Prefs(ctx))
        // Ids come from increasing times, so their order is oldest first.
        val ids = (1..3).map { n -> store.newClipId(n * 1_000L).also { store.stagingFile(it).writeText("clip $n") } }
        store.stagingFile("empty").writeText("")
        // An empty staging file is not kept and yields null.
        assertNull(store.finalizeClip("empty", "t", 0, 1, false, 2))
        // With maxClips 2, the third clip pushes out the oldest, leaving the last two ids.
        ids.forEachIndexed { i, id -> store.finalizeClip(id, "t", i * 1_000L, i * 1_000L + 500, false, 2) }
        assertEquals(ids.drop(1), store.list().map { it.id })
        assertTrue(store.list().all { store.fileFor(it).exists() })
    }

    @Test
    fun directivesFromRepliesAndHeartbeatErrors() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().body("""{"config":{"version":4,"heartbeat_sec":1},"live":{"active":true,"ingest_url":"rtmp://h/k","camera":"side"},"upload_clip_id":"null"}""").build())
            server.enqueue(MockResponse.Builder().code(500).build())
            server.enqueue(MockResponse.Builder().code(401).build())
            server.start()
            val api = ApiClient()
            val base = server.url("/").toString().trimEnd('/')
            val d = api.heartbeat(base, "tok", JSONObject())!!
            assertEquals(4, d.configVersion)
            // The test expects the requested 1 s to come back as 10.
            assertEquals(10, d.config!!.heartbeatSec)
            // The test expects side to be read as back and the string null to mean no upload.
            assertEquals(listOf(true, "rtmp://h/k", "back", null), listOf(d.liveActive, d.ingestUrl, d.liveCamera, d.uploadClipId))
            assertNull("a server error is transient", api.heartbeat(base, "tok", JSONObject()))
            assertTrue(api.heartbeat(base, "tok", JSONObject())!!.unauthorized)
            // The first request carried the token as a Bearer header.
            assertEquals("Bearer tok", server.takeRequest().headers["Authorization"])
            assertNull("no code, no request", api.pair(base, code = " ", token = null, deviceName = "x"))
            // The blank pairing code made no request, so only the three heartbeats reached the
            // server.
            assertEquals(3, server.requestCount)
        }
    }
}
