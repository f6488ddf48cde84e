/*
 * Sends a shutdown event to the backend, labelled "battery" or "manual" from the current battery
 * state. report throttles calls by timestamp, then works on a new thread, reading the token and
 * base URL from Prefs and the battery level through batteryState. The done callback runs whether
 * the call is skipped, sent, has no token or fails.
 */
package com.evrotec.app.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import com.evrotec.app.data.Prefs
import com.evrotec.app.net.ApiClient
import org.json.JSONObject

/**
 * Envia al backend un evento de apagado con su causa.
 *
 * Los reportes repetidos dentro de THROTTLE_MS se ignoran.
 */
object ShutdownReporter {
    private const val TAG = "ShutdownReporter"
    private const val LOW_BATTERY_SHUTDOWN_PCT = 10
    private const val THROTTLE_MS = 5000L

    /**
     * Starting at zero lets the first call through.
     */
    @Volatile private var lastReportAt = 0L

    /** Reporta el apagado en un hilo de fondo. */
    fun report(context: Context, done: () -> Unit = {}) {
        val now = System.currentTimeMillis()
        // The check and the update share one lock, so two near-simultaneous calls cannot both
        // pass. A skipped call still runs done, so the caller is not left waiting.
        synchronized(this) {
            if (now - lastReportAt < THROTTLE_MS) {
                done()
                return
            }
            lastReportAt = now
        }
        val appCtx = context.applicationContext
        Thread {
            try {
                val prefs = Prefs(appCtx)
                val token = prefs.deviceToken
                // Without a device token nothing is sent, but done still runs in the finally
                // block.
                if (!token.isNullOrBlank()) {
                    val (batteryPct, charging) = batteryState(appCtx)
                    // Batería baja = muerte probable. Si estaba cargando, no infiere batería aunque esté baja.
                    val reason = if (batteryPct != null && batteryPct < LOW_BATTERY_SHUTDOWN_PCT && !charging) {
                        "battery"
                    } else {
                        "manual"
                    }
                    val body = JSONObject()
                        .put("reason", reason)
                        .put("ts_ms", now)
                        .put("charging", charging)
                    if (batteryPct != null) body.put("battery_pct", batteryPct)
                    ApiClient().ingestShutdown(prefs.baseUrl, token, body)
                    Log.i(TAG, "Apagado reportado: $reason (${batteryPct ?: "?"}%, charging=$charging)")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Error reportando apagado: ${e.message}")
            } finally {
                // runCatching keeps an exception thrown by done from escaping the thread.
                runCatching { done() }
            }
        }.start()
    }

    /** Retorna (nivel de batería 0-100, cargando). */
    internal fun batteryState(context: Context): Pair<Int?, Boolean> {
        val intent = try {
            // A null receiver just returns the sticky battery broadcast, without registering
            // anything.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Throwable) {
            null
        } ?: return null to false
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // The scale normalises the level, so level 45 with scale 50 gives 90. A missing level
        // yields null, which makes the reason "manual".
        val pct = if (level >= 0 && scale > 0) (level * 100) / scale else null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return pct to charging
    }
}
