/*
 * Feeds a simulated GPS fix from a debug broadcast into the service's trip tracker, then processes
 * any resulting trip events on the service's coroutine scope.
 */
package com.evrotec.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evrotec.app.data.GpsFix
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Hook de depuración: permite inyectar fixes simulados sin moverse de verdad.
 * Los extras lat, lon, speed_kmh y accuracy_m se leen como texto.
 */
class DebugFixReceiver(private val service: SentinelService) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // A missing or unparsable lat or lon drops the broadcast. Speed defaults to 0.0 and
        // accuracy to 5.0, so a broadcast with only lat and lon gives a stationary fix.
        val lat = intent.getStringExtra("lat")?.toDoubleOrNull() ?: return
        val lon = intent.getStringExtra("lon")?.toDoubleOrNull() ?: return
        val kmh = intent.getStringExtra("speed_kmh")?.toDoubleOrNull() ?: 0.0
        val acc = intent.getStringExtra("accuracy_m")?.toDoubleOrNull() ?: 5.0

        // Marca el servicio en modo de simulación.
        service.debugSimulation = true

        val fix = GpsFix(lat, lon, kmh, acc, System.currentTimeMillis())
        val events = service.tracker.onFix(fix)
        if (events.isNotEmpty()) {
            service.scope.launch {
                // The events are processed under tripMutex so they do not interleave with other
                // trip processing.
                service.tripMutex.withLock { events.forEach { service.processTripEvent(it) } }
            }
        }
    }
}
