/*
 * The app's settings and pairing state, kept in SharedPreferences.
 */
package com.evrotec.app.data

import android.content.Context
import com.evrotec.app.BuildConfig
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Ajustes persistentes: servidor, vinculación, configuración, viaje en curso e índice de clips. */
class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("evrotec_prefs", Context.MODE_PRIVATE)

    /** A nullable String setting stored under [key]. */
    private inner class StringPref(private val key: String) : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = sp.getString(key, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            sp.edit().putString(key, value).apply()
    }

    var baseUrl: String
        get() = sp.getString("base_url", null) ?: BuildConfig.DEFAULT_BASE_URL
        set(v) = sp.edit().putString("base_url", v).apply()
    var deviceId: String? by StringPref("device_id")
    var deviceToken: String? by StringPref("device_token")
    var pendingPairCode: String? by StringPref("pending_pair_code")
    var tripStateJson: String? by StringPref("trip_state")
    var configJson: String? by StringPref("config")
    var clipsJson: String? by StringPref("clips")
    var configVersion: Int
        get() = sp.getInt("config_version", 0)
        set(v) = sp.edit().putInt("config_version", v).apply()

    fun isPaired(): Boolean = !deviceId.isNullOrBlank() && !deviceToken.isNullOrBlank()

    /** Olvida el dispositivo vinculado; el servidor (baseUrl) se conserva. */
    fun clearPairing() {
        sp.edit().remove("device_id").remove("device_token").remove("pending_pair_code").apply()
    }
}
