/*
 * Reports device shutdown through ShutdownReporter and uses goAsync to keep the broadcast alive
 * until the reporter's callback finishes it.
 */
package com.evrotec.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Al apagarse el dispositivo lo notifica mediante [ShutdownReporter] y cierra la recepción
 * asíncrona cuando termina.
 */
class ShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SHUTDOWN) return
        val pending = goAsync()
        // runCatching stops a failing finish call from throwing into the reporter's callback.
        ShutdownReporter.report(context) { runCatching { pending.finish() } }
    }
}
