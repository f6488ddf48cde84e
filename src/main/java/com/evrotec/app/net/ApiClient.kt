/*
 * Wraps the device's HTTP calls to an ingest backend: pairing, heartbeats, queued trip and clip
 * sends, shutdown reports, and device reads and edits. The class holds three OkHttp clients. The
 * default one handles JSON calls, a long-timeout one handles clip content, and a short,
 * non-retrying one handles the shutdown report. JSON calls go through postJson, postJsonStatus or
 * requestJson. These log non-2xx replies and thrown errors and turn them into null (or status 0),
 * and they parse a blank body as an empty object. Replies to heartbeats and queued sends are then
 * turned into an IngestDirective by parseDirective.
 */
package com.evrotec.app.net

import android.util.Log
import com.evrotec.app.data.DeviceConfig
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente mínimo del ingest API sobre OkHttp. Todas las llamadas son
 * bloqueantes y deben ejecutarse fuera del hilo principal.
 */
class ApiClient {

    /**
     * Media type for every JSON body sent by requestJson, postJson, postJsonStatus and
     * ingestShutdown.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Default client for pairing, heartbeats, queued sends and device reads and edits; OkHttp may
     * retry a failed connection.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Cliente dedicado a subir clips (archivos grandes) con timeouts largos,
    // separado del cliente normal.
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Sube un clip al ingest API, autenticado con el bearer `token`. Devuelve
     * `true` si el servidor confirmó la subida (2xx). Bloqueante.
     */
    fun uploadClip(baseUrl: String, token: String, clipId: String, file: File): Boolean {
        // Any exception, such as a malformed URL or a file that cannot be read while the body is
        // written, ends in the catch and returns false instead of propagating.
        return try {
            val request = Request.Builder()
                .url("$baseUrl/v1/ingest/clips/$clipId/content")
                .header("Authorization", "Bearer $token")
                .put(file.asRequestBody("application/octet-stream".toMediaType()))
                .build()
            // `use` closes the response so the connection is released; only the status is checked
            // and the body is never read.
            uploadClient.newCall(request).execute().use { it.isSuccessful }
        } catch (t: Throwable) {
            Log.w(TAG, "Error subiendo clip $clipId: ${t.message}")
            false
        }
    }

    /**
     * Da de alta el dispositivo contra el backend (`/v1/pair`). Acepta un
     * `token` de aprovisionamiento y/o un `code` de pairing.
     */
    fun pair(baseUrl: String, code: String, deviceName: String): PairResult? =
        pair(baseUrl, code = code, token = null, deviceName = deviceName)

    /**
     * At least one of code or token must be non-blank, otherwise null is returned without sending
     * any request.
     */
    fun pair(
        baseUrl: String,
        code: String? = null,
        token: String? = null,
        deviceName: String,
    ): PairResult? {
        val body = JSONObject().put("name", deviceName)
        // Blank values are left out of the body and present ones are trimmed, so " ABC " is sent
        // as "ABC".
        code?.takeIf { it.isNotBlank() }?.let { body.put("code", it.trim()) }
        token?.takeIf { it.isNotBlank() }?.let { body.put("token", it.trim()) }
        if (code.isNullOrBlank() && token.isNullOrBlank()) return null
        // Pairing has no device token yet, so a null bearer makes postJson leave out the
        // Authorization header.
        val json = postJson("$baseUrl/v1/pair", bearer = null, body = body) ?: return null
        val deviceId = json.optString("device_id")
        val deviceToken = json.optString("device_token")
        // Both fields must be non-blank; optString yields "" for a missing key, so a 2xx reply
        // lacking either one gives null.
        return if (deviceId.isNotBlank() && deviceToken.isNotBlank())
            PairResult(deviceId, deviceToken) else null
    }

    /**
     * Envía un heartbeat. Devuelve las directivas, una directiva revocada ante
     * un 401, o null ante cualquier otro fallo.
     */
    fun heartbeat(baseUrl: String, token: String, payload: JSONObject): IngestDirective? {
        val (status, json) = postJsonStatus("$baseUrl/v1/ingest/heartbeat", token, payload)
        // The 401 check comes before the body check because postJsonStatus returns no JSON for
        // non-2xx. The revoked directive lets callers tell a rejected token apart from a transient
        // failure, which returns null below.
        if (status == 401) return IngestDirective(
            config = null,
            configVersion = null,
            liveActive = false,
            ingestUrl = null,
            uploadClipId = null,
            unauthorized = true,
        )
        if (json == null) return null
        return parseDirective(json)
    }

    /**
     * GET /v1/device/me: siempre devuelve un código HTTP (los fallos de red dan
     * 0) junto con el cuerpo JSON, que es null si la respuesta no fue 2xx.
     */
    fun deviceMeResult(baseUrl: String, token: String): Pair<Int, JSONObject?> {
        return try {
            val request = Request.Builder()
                .url("$baseUrl/v1/device/me")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The body is read before the status check, and on error only the code is kept. A
                // 2xx body that is not valid JSON throws inside the try and ends as 0 to null.
                if (!resp.isSuccessful) resp.code to null
                else resp.code to if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Fallo de red en GET /v1/device/me: ${t.message}")
            0 to null
        }
    }

    /**
     * Reintenta un ítem encolado contra el endpoint que corresponde a su tipo,
     * con el bearer del dispositivo. El resultado es exitoso solo si el backend
     * respondió 2xx; tipos desconocidos y fallos dan un resultado no exitoso.
     * Incluye las directivas del dispositivo que venían en la respuesta.
     */
    fun sendQueued(baseUrl: String, token: String, type: String, payload: JSONObject): SendOutcome {
        // The type string picks the endpoint; an unknown type returns an unsuccessful outcome
        // without any network call.
        val path = when (type) {
            "trip_start" -> "/v1/ingest/trip/start"
            "trip_end" -> "/v1/ingest/trip/end"
            "positions" -> "/v1/ingest/trip/positions"
            "clips_sync" -> "/v1/ingest/clips"
            else -> return SendOutcome(false)
        }
        // postJson gives null on non-2xx or a network error, so reaching the next line means a 2xx
        // reply. A blank body parses to an empty object, which yields a directive with everything
        // unset.
        val reply = postJson("$baseUrl$path", token, payload) ?: return SendOutcome(false)
        return SendOutcome(true, parseDirective(reply))
    }

    /**
     * Reporta un apagado (`POST /v1/ingest/shutdown`) usando el cliente de
     * timeouts cortos. Devuelve true si el backend respondió 2xx.
     */
    fun ingestShutdown(baseUrl: String, token: String, payload: JSONObject): Boolean {
        return try {
            val request = Request.Builder()
                .url("$baseUrl/v1/ingest/shutdown")
                .header("Authorization", "Bearer $token")
                .post(payload.toString().toRequestBody(jsonType))
                .build()
            // The short-timeout client without retries keeps this call to about three seconds per
            // connect, write and read stage.
            quickClient.newCall(request).execute().use { it.isSuccessful }
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo reportar apagado: ${t.message}")
            false
        }
    }

    /** Lee el dispositivo (GET /v1/device/me); null ante fallo. */
    fun deviceMe(baseUrl: String, token: String): JSONObject? =
        deviceMeResult(baseUrl, token).second

    /**
     * Guarda la configuración (PUT /v1/device/config) con el bearer del
     * dispositivo. Devuelve la respuesta o null ante fallo.
     */
    fun putDeviceConfig(baseUrl: String, token: String, body: JSONObject): JSONObject? =
        requestJson("PUT", "$baseUrl/v1/device/config", token, body)

    /** Renombra el dispositivo (PATCH /v1/device). Null ante fallo. */
    fun patchDevice(baseUrl: String, token: String, body: JSONObject): JSONObject? =
        requestJson("PATCH", "$baseUrl/v1/device", token, body)

    private fun requestJson(method: String, url: String, token: String, body: JSONObject?): JSONObject? {
        return try {
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
            // A null body is sent as "{}"; for GET the content is built but never attached.
            val content = (body ?: JSONObject()).toString()
            // Any method other than GET, PUT or PATCH falls through to POST.
            when (method) {
                "GET" -> builder.get()
                "PUT" -> builder.put(content.toRequestBody(jsonType))
                "PATCH" -> builder.patch(content.toRequestBody(jsonType))
                else -> builder.post(content.toRequestBody(jsonType))
            }
            client.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} en $method $url")
                    // This is a non-local return out of the `use` lambda: the response is still
                    // closed and requestJson returns null.
                    return null
                }
                val raw = resp.body?.string().orEmpty()
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Fallo de red en $method $url: ${t.message}")
            null
        }
    }

    private fun postJson(url: String, bearer: String?, body: JSONObject): JSONObject? {
        return try {
            val builder = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonType))
            // A null or blank bearer sends no Authorization header, which pair relies on.
            if (!bearer.isNullOrBlank()) builder.header("Authorization", "Bearer $bearer")
            client.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP ${resp.code} en $url")
                    return null
                }
                val raw = resp.body?.string().orEmpty()
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Fallo de red en $url: ${t.message}")
            null
        }
    }

    // Cliente con timeouts cortos y sin reintentos, para el reporte de apagado.
    private val quickClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /** Como postJson, pero devuelve también el código HTTP (0 si el error fue de red). */
    private fun postJsonStatus(url: String, bearer: String?, body: JSONObject): Pair<Int, JSONObject?> {
        return try {
            val builder = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonType))
            if (!bearer.isNullOrBlank()) builder.header("Authorization", "Bearer $bearer")
            client.newCall(builder.build()).execute().use { resp ->
                val code = resp.code
                val raw = resp.body?.string().orEmpty()
                // Unlike postJson, the status code is kept for non-2xx replies so heartbeat can
                // react to a 401.
                if (!resp.isSuccessful) {
                    Log.w(TAG, "HTTP $code en $url")
                    return code to null
                }
                code to if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Fallo de red en $url: ${t.message}")
            // Status 0 marks failures with no usable HTTP result, including a 2xx body that fails
            // to parse as JSON.
            0 to null
        }
    }

    private fun parseDirective(json: JSONObject): IngestDirective {
        val configJson = json.optJSONObject("config")
        // config stays null unless the reply carries a "config" object.
        val config = configJson?.let { DeviceConfig.fromJson(it) }
        val live = json.optJSONObject("live")
        // A JSON null or a missing upload_clip_id becomes "". The literal string "null" is also
        // rejected further down, so all these cases end as null in the directive.
        val uploadClipId = if (json.isNull("upload_clip_id")) "" else json.optString("upload_clip_id", "")
        // The same handling applies to live.ingest_url, and without a live object there is no
        // ingest URL.
        val ingestUrl = if (live == null || live.isNull("ingest_url")) "" else live.optString("ingest_url", "")
        val camera = live?.optString("camera", "back") ?: "back"
        // configVersion prefers "config_version", then the parsed config's version, then -1, and
        // negatives become null. For example, no config_version with a config version of 3 gives
        // 3, and neither present gives -1, so null. liveActive is false without a live object, and
        // any camera other than "front" or "back" becomes "back".
        return IngestDirective(
            config = config,
            configVersion = json.optInt("config_version", config?.version ?: -1).takeIf { it >= 0 },
            liveActive = live?.optBoolean("active", false) ?: false,
            ingestUrl = ingestUrl.takeIf { it.isNotBlank() && it != "null" },
            uploadClipId = uploadClipId.takeIf { it.isNotBlank() && it != "null" },
            liveCamera = if (camera == "front" || camera == "back") camera else "back",
        )
    }

    companion object {
        /**
         * Log tag shared by every warning in this class.
         */
        private const val TAG = "ApiClient"
    }
}
