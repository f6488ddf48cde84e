/*
 * The app's settings and pairing state, kept in SharedPreferences.
 */
package com.evrotec.app.data

import android.content.Context
import com.evrotec.app.BuildConfig

/** Ajustes persistentes: servidor, vinculación, configuración, viaje en curso e índice de clips. */
class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("evrotec_prefs", Context.MODE_PRIVATE)

    private fun str(key: String): String? = sp.getString(key, null)
    private fun put(key: String, value: String?) = sp.edit().putString(key, value).apply()

    var baseUrl: String
        get() = str("base_url") ?: BuildConfig.DEFAULT_BASE_URL
        set(v) = put("base_url", v)
    var deviceId: String?
        get() = str("device_id")
        set(v) = put("device_id", v)
    var deviceToken: String?
        get() = str("device_token")
        set(v) = put("device_token", v)
    var pendingPairCode: String?
        get() = str("pending_pair_code")
        set(v) = put("pending_pair_code", v)
    var tripStateJson: String?
        get() = str("trip_state")
        set(v) = put("trip_state", v)
    var configJson: String?
        get() = str("config")
        set(v) = put("config", v)
    var clipsJson: String?
        get() = str("clips")
        set(v) = put("clips", v)
    var configVersion: Int
        get() = sp.getInt("config_version", 0)
        set(v) = sp.edit().putInt("config_version", v).apply()

    fun isPaired(): Boolean = !deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()

    /** Olvida el dispositivo vinculado; el servidor (baseUrl) se conserva. */
    fun clearPairing() {
        sp.edit().remove("device_id").remove("device_token").remove("pending_pair_code").apply()
    }
}
