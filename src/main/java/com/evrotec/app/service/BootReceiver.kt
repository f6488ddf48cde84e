/*
 * Restarts the foreground SentinelService after a device boot or an app update, but only when
 * prefs show a paired device or a pending pair code; otherwise it only logs.
 */
package com.evrotec.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.evrotec.app.data.Prefs

/** Rearranca Sentinel tras reinicio del dispositivo o actualización de la app (si ya hay sesión). */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val prefs = Prefs(context)
        // A non-blank pending pair code counts as paired, so an unfinished pairing still starts
        // the service.
        val paired = prefs.isPaired() || !prefs.pendingPairCode.isNullOrBlank()
        if (!paired) {
            Log.i(TAG, "Arranque sin dispositivo emparejado; nada que iniciar")
            return
        }

        val serviceIntent = Intent(context, SentinelService::class.java).apply {
            this.action = "com.evrotec.app.action.START"
        }
        // Because this uses startForegroundService, the service must call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(context, serviceIntent)
        Log.i(TAG, "Servicio arrancado por $action")
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
