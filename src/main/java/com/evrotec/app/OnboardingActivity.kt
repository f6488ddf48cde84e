package com.evrotec.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evrotec.app.data.ClipStore
import com.evrotec.app.data.Prefs
import com.evrotec.app.net.ApiClient
import com.evrotec.app.service.SentinelService
import com.google.zxing.integration.android.IntentIntegrator

import java.io.File
import java.util.Locale

import org.json.JSONObject

class OnboardingActivity : Activity() {
    /**
     * Every call on this client (pair, deviceMeResult, putDeviceConfig) is made from a background
     * Thread, never from the UI thread.
     */
    private val api = ApiClient()
    /**
     * Assigned first thing in onCreate, before handleIntent reads isPaired; any earlier access
     * would throw.
     */
    private lateinit var prefs: Prefs
    /**
     * Carries both the posted deep-link confirmation and the poll timer, so one
     * removeCallbacksAndMessages(null) cancels both.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Request codes already asked in the current pass; Set.add returns false on a duplicate, so
     * each dialog appears at most once until a permissions button or completePairing clears the
     * set.
     */
    private val asked = mutableSetOf<Int>()
    /**
     * True from the moment a pair request starts until its result reaches the UI thread; it blocks
     * new pairing attempts and the layout switching in onResume.
     */
    private var pairing = false
    /**
     * True exactly while activity_setup is showing; polling and in-flight poll results check it
     * before touching views.
     */
    private var pairedMode = false
    /**
     * Limits the battery-exemption screen to one launch per permission pass.
     */
    private var batteryAsked = false
    /**
     * Must be reset wherever the handler is cleared, because the cancelled runnable was the only
     * thing that would set it back to false.
     */
    private var pollScheduled = false   // evita pollers duplicados
    private var resumed = false         // solo sondear si la Activity está visible

    /**
     * Only the onboarding layout has tvStatus; the paired layout sets it to null so
     * setStatusMessage falls back to tvSaveMsg.
     */
    private var tvStatus: TextView? = null
    private var tvDevice: TextView? = null
    private var btnScan: Button? = null
    private var btnPermissions: Button? = null
    private var btnManual: Button? = null
    private var etCode: EditText? = null

    // ===== UI modo vinculado =====
    private var tvPairedState: TextView? = null
    private var tvPairedDevice: TextView? = null
    private var tvStatusInfo: TextView? = null
    private var tvPermissions: TextView? = null
    private var swRecord: Switch? = null
    private var swAudio: Switch? = null
    private var spQuality: Spinner? = null
    private var etClipMin: EditText? = null
    private var etRetention: EditText? = null
    private var etStartSpeed: EditText? = null
    private var etStopMin: EditText? = null
    private var etRadius: EditText? = null
    private var btnSave: Button? = null
    private var tvSaveMsg: TextView? = null
    private var btnRelink: Button? = null
    private var btnDiag: Button? = null
    private var btnOpenBot: Button? = null
    // Guardas contra pisar ediciones del usuario al re-renderizar el formulario.
    private var formDirty = false
    /**
     * True only inside fillForm, so that its setText, setChecked and setSelection calls are not
     * counted as user edits.
     */
    private var filling = false
    /**
     * The quality position that the program last showed. The Spinner reports it later, after
     * layout and outside fillForm, so only a different position counts as the user's choice.
     */
    private var shownQuality = 0
    /**
     * Last successful status response; read by showDiagnostics, and null before the first response
     * or after unpairing.
     */
    private var lastMe: JSONObject? = null
    /**
     * Config version the form currently shows. -1 means none, so a server version of 0 still
     * differs and triggers a fill.
     */
    private var loadedConfigVersion = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // On a cold start while paired, this reaches showPairedLayout, whose schedulePoll(0) is a
        // no-op because resumed is still false; onResume then schedules the first poll.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this link rather than the
        // launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Skipped entirely while pairing is in flight, since the pairing result itself chooses the
     * layout. If already on the paired layout, only the poll is rescheduled, because onPause
     * cancelled it.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (!pairing) {
            if (prefs.isPaired()) {
                // Runs on every resume; it does nothing unless location permission is present.
                startServiceIfNeeded()
                if (!pairedMode) showPairedLayout() else schedulePoll(0)
            } else if (pairedMode) {
                // Stored pairing was cleared while the paired layout was still showing, so fall
                // back to onboarding.
                showOnboardingLayout()
            }
        }
    }

    override fun onPause() {
        // Cleared before the handler is emptied so poll results still running on a worker thread
        // see resumed == false and drop themselves.
        resumed = false
        handler.removeCallbacksAndMessages(null)
        pollScheduled = false
        super.onPause()
    }

    override fun onDestroy() {
        // Drops any pending poll or deep-link confirmation so neither runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Maneja el intent que trae el deep link evrotec://.
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        // Only VIEW intents carrying a data URI are treated as links; any other launch just
        // renders the layout for the current pairing state.
        if (intent?.action == Intent.ACTION_VIEW && data != null) {
            updateUi()                                // pinta la pantalla correspondiente
            handler.post { confirmDeepLink(data) }    // confirmación explícita (no auto-pareo silencioso)
            return
        }
        updateUi()
    }

    /**
     * Resolución del servidor para el deep link, con allowlist de hosts.
     * Solo se acepta un base_url https cuyo host coincida con el oficial
     * o con el actual. Cualquier otro host -> null (rechazado).
     */
    private fun resolveAllowedBaseUrl(candidate: String?): String? {
        if (candidate.isNullOrBlank()) return null
        val cand = candidate.trim().trimEnd('/')
        val uri = runCatching { Uri.parse(cand) }.getOrNull() ?: return null
        // The scheme comparison ignores case; http and schemeless strings return null.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase() ?: return null
        // Only the host is compared, lowercased; path and port are returned as given.
        // listOfNotNull drops a host that cannot be parsed, for example when the stored baseUrl
        // has none.
        val allowed = listOfNotNull(
            runCatching { Uri.parse("https://server.example").host }.getOrNull(),
            runCatching { Uri.parse(prefs.baseUrl).host }.getOrNull()
        ).map { it.lowercase() }.toSet()
        return if (host in allowed) cand else null
    }

    // Confirmación explícita antes de parear/re-parear vía deep link.
    private fun confirmDeepLink(uri: Uri) {
        // A second link arriving mid-request is ignored rather than queued.
        if (pairing) return
        val rawBase = uri.getQueryParameter("base_url")?.trim()?.takeIf { it.isNotBlank() }
        // A base_url that fails the allowlist stops here, before any dialog; a link without
        // base_url targets the stored server.
        if (rawBase != null && resolveAllowedBaseUrl(rawBase) == null) {
            setStatusMessage("El enlace apunta a un servidor no autorizado. Usa el QR oficial de EvroTec.")
            return
        }
        // Calls the resolver again to get the trimmed form; a null rawBase falls through to
        // prefs.baseUrl.
        val serverUrl = resolveAllowedBaseUrl(rawBase) ?: prefs.baseUrl
        // The dialog names only the host; if none parses, the whole URL string is shown.
        val serverHost = runCatching { Uri.parse(serverUrl).host }.getOrNull() ?: serverUrl
        // The wipe this text warns about happens only in completePairing, and only when the server
        // returns a different device id.
        val msg = if (prefs.isPaired())
            "Este enlace re-vinculará el teléfono con $serverHost. Si la cuenta es distinta se borrarán las grabaciones y la cola local. ¿Continuar?"
        else
            "¿Vincular este teléfono con EvroTec en $serverHost?"
        AlertDialog.Builder(this)
            .setTitle("Confirmar vinculación")
            .setMessage(msg)
            .setPositiveButton("Vincular") { _, _ -> parseAndPair(uri.toString()) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun updateUi() {
        // Layout choice depends only on stored pairing; every later transition also ends in one of
        // the two show methods.
        if (prefs.isPaired()) {
            showPairedLayout()
            return
        }
        showOnboardingLayout()
    }

    private fun showOnboardingLayout() {
        // pairedMode and the handler are cleared before the views are swapped, so a poll result
        // already in flight discards itself.
        pairedMode = false
        lastMe = null
        handler.removeCallbacksAndMessages(null)
        pollScheduled = false

        setContentView(R.layout.activity_onboarding)
        tvStatus = findViewById(R.id.tvStatus)
        tvDevice = findViewById(R.id.tvDevice)
        btnScan = findViewById(R.id.btnScan)
        btnPermissions = findViewById(R.id.btnPermissions)
        btnManual = findViewById(R.id.btnManual)
        etCode = findViewById(R.id.etCode)

        btnScan?.setOnClickListener { launchScanner() }
        // Resets the pass so every permission can be asked again; requestNextPermission returns
        // immediately while unpaired, and this button is hidden below.
        btnPermissions?.setOnClickListener { asked.clear(); batteryAsked = false; requestNextPermission() }
        btnManual?.setOnClickListener {
            // Only blank input is rejected here; format checks happen in parseAndPair.
            val code = etCode?.text?.toString()?.trim().orEmpty()
            if (code.isBlank()) {
                tvStatus?.text = "Escribe el código de 6 caracteres o pega el enlace de vinculación."
                return@setOnClickListener
            }
            parseAndPair(code)
        }
        tvStatus?.text = "Vincula este teléfono escaneando el QR que aparece en el bot de Telegram o en el panel del dueño."
        tvDevice?.text = ""
        btnScan?.text = "Escanear QR"
        btnPermissions?.visibility = View.GONE
    }

    private fun launchScanner() {
        // Scan results arrive in onActivityResult; the scanner gives up after 90 seconds.
        IntentIntegrator(this)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setPrompt("Escanea el QR de EvroTec")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setTimeout(90_000)
            .initiateScan()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for request codes the scanner did not start; those go to super. Blank
        // contents cover both cancel and timeout.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            val contents = result.contents
            if (!contents.isNullOrBlank()) {
                parseAndPair(contents)
                return
            }
            setStatusMessage("Escaneo cancelado. Pulsa «Escanear QR» para intentarlo de nuevo.")
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ===== Pareo =====

    private fun parseAndPair(raw: String) {
        if (pairing) return
        // Moves to onboarding first so status messages land in tvStatus and polling stops.
        if (pairedMode) showOnboardingLayout()   // pareo solo desde la pantalla de onboarding
        val text = raw.trim()
        var token: String? = null
        var code: String? = null
        // Defaults to the stored server; only an allowlisted base_url in a link replaces it.
        var baseUrl = prefs.baseUrl

        if (text.startsWith("evrotec://", ignoreCase = true)) {
            val uri = Uri.parse(text)
            // A link may carry a token, a code or both; at least one must be non-blank (checked
            // below).
            token = uri.getQueryParameter("token")?.trim()
            code = uri.getQueryParameter("code")?.trim()
            val rawBase = uri.getQueryParameter("base_url")?.trim()
            // A present but disallowed base_url aborts the whole attempt instead of silently using
            // the stored server.
            if (!rawBase.isNullOrBlank()) {
                val resolved = resolveAllowedBaseUrl(rawBase)
                if (resolved == null) {
                    setStatusMessage("El enlace apunta a un servidor no autorizado. Usa el QR oficial de EvroTec.")
                    return
                }
                baseUrl = resolved
            }
        } else {
            // Solo se acepta el código corto de 6 alfanuméricos del QR/bot.
            if (!text.matches(Regex("^[A-Za-z0-9]{6}$"))) {
                setStatusMessage("QR no reconocido. Debe ser el QR de vinculación generado por EvroTec.")
                return
            }
            code = text.uppercase()
        }

        if (token.isNullOrBlank() && code.isNullOrBlank()) {
            setStatusMessage("El QR no contiene un código de vinculación válido.")
            return
        }

        // Set before the thread starts so a second scan or link arriving meanwhile returns early.
        pairing = true
        setBusy(true)
        setStatusMessage("Vinculando con EvroTec…")
        Thread {
            // Any exception from the request becomes a null result, which is handled as a failed
            // pairing below.
            val result = runCatching { api.pair(baseUrl, code, token, "EvroTec ${Build.MODEL}") }
            result.exceptionOrNull()?.let { Log.w(TAG, "Error canjeando token: ${it.message}") }
            val ok = result.getOrNull()
            runOnUiThread {
                // Reset on the UI thread before either outcome, so the next attempt is allowed
                // even after failure.
                pairing = false
                setBusy(false)
                if (ok == null) {
                    setStatusMessage("No se pudo vincular. El QR pudo vencer o no hay conexión. Genera uno nuevo en el bot e inténtalo otra vez.")
                    // Sin emparejamiento previo seguimos en onboarding. Si re-parear falla, el
                    // emparejamiento anterior queda intacto (no se borra nada hasta el éxito).
                    if (prefs.isPaired()) setStatusMessage("No se pudo re-vincular; el teléfono anterior sigue vinculado.")
                    return@runOnUiThread
                }
                // Passes the baseUrl resolved before the thread started, not a value read from
                // prefs afterwards.
                completePairing(ok.deviceId, ok.deviceToken, baseUrl)
            }
        }.start()
    }

    /**
     * Completa el emparejamiento (re-parear): para el servicio y, si cambia el dispositivo,
     * borra grabaciones y cola local anteriores. Solo se ejecuta tras un pareo confirmado,
     * así que un código/host erróneo NO destruye nada.
     */
    private fun completePairing(deviceId: String, deviceToken: String, baseUrl: String) {
        // Read before clearPairing erases it; it decides whether local data belongs to another
        // device.
        val previousDeviceId = prefs.deviceId
        // Re-parear: detener siempre el servicio mientras se persiste el nuevo emparejamiento.
        stopService(Intent(this, SentinelService::class.java))
        // Borrar cola y grabaciones solo si cambia el device_id.
        if (previousDeviceId != null && previousDeviceId != deviceId) {
            // Each delete is wrapped so a failing wipe does not stop the new pairing from being
            // stored.
            runCatching { ClipStore(this, prefs).wipeAll() }
            runCatching { File(filesDir, "ingest_queue.jsonl").delete() }
        }
        // Emparejamiento nuevo.
        prefs.clearPairing()
        prefs.baseUrl = baseUrl
        prefs.deviceId = deviceId
        prefs.deviceToken = deviceToken
        // Resetear el estado local del nuevo pareo.
        prefs.tripStateJson = null
        prefs.configJson = null
        prefs.configVersion = 0
        loadedConfigVersion = -1
        formDirty = false
        // Re-habilita los diálogos de permisos y la exención de batería.
        asked.clear()
        batteryAsked = false

        // The layout's initial poll only starts if the activity is resumed; the permission chain
        // then starts with the camera.
        showPairedLayout()
        Toast.makeText(this, "✅ Teléfono vinculado. Revisa los permisos.", Toast.LENGTH_LONG).show()
        requestNextPermission()
    }

    private fun setStatusMessage(msg: String) {
        (tvStatus ?: tvSaveMsg)?.text = msg
    }

    private fun setBusy(busy: Boolean) {
        // These references may still point at onboarding views after the switch; btnPermissions is
        // rebound to the paired layout's button.
        btnScan?.isEnabled = !busy
        btnPermissions?.isEnabled = !busy
        btnManual?.isEnabled = !busy
        etCode?.isEnabled = !busy
    }

    // ========================================================================
    // Modo VINCULADO: sondeo del estado del dispositivo + formulario de configuración
    // ========================================================================

    private fun showPairedLayout() {
        // Every call inflates fresh views and attaches new listeners, so the fields always refer
        // to the current layout.
        pairedMode = true
        setContentView(R.layout.activity_setup)
        tvPairedState = findViewById(R.id.tvPairedState)
        tvPairedDevice = findViewById(R.id.tvPairedDevice)
        tvStatusInfo = findViewById(R.id.tvStatusInfo)
        tvPermissions = findViewById(R.id.tvPermissions)
        btnPermissions = findViewById(R.id.btnPermissions)
        swRecord = findViewById(R.id.swRecord)
        swAudio = findViewById(R.id.swAudio)
        spQuality = findViewById(R.id.spQuality)
        etClipMin = findViewById(R.id.etClipMin)
        etRetention = findViewById(R.id.etRetention)
        etStartSpeed = findViewById(R.id.etStartSpeed)
        etStopMin = findViewById(R.id.etStopMin)
        etRadius = findViewById(R.id.etRadius)
        btnSave = findViewById(R.id.btnSave)
        tvSaveMsg = findViewById(R.id.tvSaveMsg)
        btnRelink = findViewById(R.id.btnRelink)
        btnDiag = findViewById(R.id.btnDiag)
        btnOpenBot = findViewById(R.id.btnOpenBot)
        // Este layout no tiene tvStatus; los mensajes de estado van a tvSaveMsg.
        tvStatus = null

        // Position 0 is 720p and position 1 is 1080p; fillForm and saveConfig both rely on this
        // order.
        spQuality?.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            listOf("720p (recomendado)", "1080p")
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        shownQuality = 0

        // Marca el formulario como editado por el usuario (guarda contra pisarlo al
        // re-renderizar). Ignora los cambios programáticos durante [fillForm].
        val markDirty = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { if (!filling) formDirty = true }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        // One watcher is shared by all five numeric fields.
        listOf(etClipMin, etRetention, etStartSpeed, etStopMin, etRadius).forEach { it?.addTextChangedListener(markDirty) }
        swRecord?.setOnCheckedChangeListener { _, _ -> if (!filling) formDirty = true }
        swAudio?.setOnCheckedChangeListener { _, _ -> if (!filling) formDirty = true }
        spQuality?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (!filling && position != shownQuality) formDirty = true }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnPermissions?.setOnClickListener { asked.clear(); batteryAsked = false; requestNextPermission() }
        btnSave?.setOnClickListener { saveConfig() }
        btnRelink?.setOnClickListener { confirmRelink() }
        btnDiag?.setOnClickListener { showDiagnostics() }
        btnOpenBot?.setOnClickListener { openBot() }

        // Placeholder line from prefs until the first poll replaces it with the server's
        // description.
        tvPairedDevice?.text = "ID: ${prefs.deviceId ?: "—"}"
        // Shows permissions checked on this phone until a status response provides the server's
        // view.
        renderLocalPermissions()

        // Pinta de inmediato el último estado guardado (offline) y empieza a sondear.
        prefs.configJson?.let { runCatching { JSONObject(it) }.getOrNull() }?.let {
            fillForm(it, prefs.configVersion)
            loadedConfigVersion = prefs.configVersion
        }
        // Does nothing if not yet resumed; onResume then schedules it.
        schedulePoll(0)
    }

    // ---------- Sondeo del estado del dispositivo cada ~4 s ----------
    // Un solo sondeo programado a la vez, y siempre sobre el base_url guardado en ese momento.
    private fun schedulePoll(delayMs: Long) {
        // Each guard covers a case where a poll must not start: wrong layout, activity not
        // visible, or a poll already pending.
        if (!pairedMode || !resumed || pollScheduled) return
        pollScheduled = true
        // The flag is cleared inside the runnable, before the request, so the reschedule after the
        // response can register.
        handler.postDelayed({ pollScheduled = false; pollDevice() }, delayMs)
    }

    private fun pollDevice() {
        if (!pairedMode || !resumed) return
        // Returns without rescheduling, so polling stops until something calls schedulePoll again.
        if (!prefs.isPaired()) return
        val baseUrl = prefs.baseUrl                       // siempre el servidor vigente
        val token = prefs.deviceToken ?: return
        Thread {
            // Returns the HTTP status code and the parsed body; a missing body with any code other
            // than 401 is handled as a connection failure.
            val (code, me) = api.deviceMeResult(baseUrl, token)
            runOnUiThread {
                if (!pairedMode || !resumed) return@runOnUiThread   // ya se salió de esta vista
                // Only 401 unpairs; other error codes keep the pairing and show the offline state.
                if (code == 401) {
                    // Token revocado por el dueño: desvincular de verdad y volver al
                    // onboarding aunque la Activity no se recree.
                    prefs.clearPairing(); prefs.configJson = null; prefs.configVersion = 0
                    prefs.tripStateJson = null
                    pairedMode = false; lastMe = null
                    showOnboardingLayout()
                    Toast.makeText(this, "Este teléfono fue desvinculado por el dueño. Escanea un QR nuevo para vincularlo.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                if (me != null) {
                    lastMe = me
                    renderPaired(me)
                } else {
                    // Sin respuesta válida: NO desvincular; seguir con el último estado.
                    tvPairedState?.text = "● Sin conexión"
                    tvPairedState?.setTextColor(0xFFFFB3B3.toInt())
                    tvSaveMsg?.text = "Sin conexión con el servidor; mostrando el último estado local."
                }
                // The next poll starts 4 s after this response arrives, so the real interval is 4
                // s plus request time. The early returns above never reschedule.
                schedulePoll(4000)
            }
        }.start()
    }

    /**
     * Known states are translated; any other value is shown as received, and a blank one as a
     * dash.
     */
    private fun stateLabel(state: String): String = when (state) {
        "ARMED" -> "En espera"
        "TRIP" -> "En viaje"
        "THERMAL_HOLD" -> "Pausa térmica"
        else -> state.ifBlank { "—" }
    }

    private fun renderPaired(me: JSONObject) {
        // A response without "state" is displayed as ARMED.
        val state = me.optString("state", "ARMED")
        tvPairedState?.text = "● ${stateLabel(state)}"
        tvPairedState?.setTextColor(0xFF9DF5D0.toInt())

        // Shown in the header and also used below to decide whether the form needs refilling.
        val cfgVersion = me.optInt("config_version", 0)
        tvPairedDevice?.text = "${me.optString("name", "EvroTec")} · ID ${me.optString("device_id", prefs.deviceId ?: "—")} · config v$cfgVersion · app ${me.optString("app_version", "—")}"

        // isNull is true for a missing key and for JSON null alike, so both show a dash.
        val batt = if (me.isNull("battery_pct")) "—" else "${me.optInt("battery_pct")}%"
        val temp = if (me.isNull("battery_temp_c")) "—" else String.format(Locale.US, "%.1f °C", me.optDouble("battery_temp_c"))
        val charging = if (me.optBoolean("charging", false)) "cargando" else "descargando"
        // storage_free_mb llega en MB; se muestra en GB a partir de 1024.
        val freeMb: Int? = if (me.isNull("storage_free_mb")) null else me.optInt("storage_free_mb")
        val storage = when {
            freeMb == null -> "—"
            // For example, 1536 MB shows as "1.5 GB" and 1023 shows as "1023 MB".
            freeMb >= 1024 -> String.format(Locale.US, "%.1f GB", freeMb / 1024.0)
            else -> "$freeMb MB"
        }
        // Requires both coordinates; a lone latitude or longitude shows a dash.
        val lastPosition = if (me.isNull("last_lat") || me.isNull("last_lon")) "—" else String.format(Locale.US, "%.5f, %.5f", me.optDouble("last_lat"), me.optDouble("last_lon"))
        val lastErr = if (me.isNull("last_error")) "" else me.optString("last_error", "")

        tvStatusInfo?.text = buildString {
            // This line is built only from a successful response, so it says "active" whatever the
            // response's own recording flags are.
            append("Servicio: activo · ").append(stateLabel(state))
            append("\nBatería: ").append(batt).append(" · ").append(temp).append(" · ").append(charging)
            append("\nAlmacenamiento libre: ").append(storage)
            append("\nGrabación: ").append(if (me.optBoolean("recording", false)) "sí" else "no")
                .append(" · Vivo: ").append(if (me.optBoolean("live", false)) "sí" else "no")
            append("\nÚltima posición: ").append(lastPosition)
            append("\nCola offline: ").append(me.optInt("queue_size", 0))
            if (lastErr.isNotBlank()) append("\nÚltimo error: ").append(lastErr)
        }

        // The elvis branch runs only when the response has no permissions object, falling back to
        // the local check.
        me.optJSONObject("permissions")?.let { p ->
            val lines = mutableListOf<String>()
            fun row(ok: Boolean, label: String) { lines.add((if (ok) "✅ " else "❌ ") + label) }
            row(p.optBoolean("camera", false), "Cámara")
            row(p.optBoolean("microphone", false), "Micrófono")
            row(p.optBoolean("fine_location", false), "Ubicación precisa")
            row(p.optBoolean("background_location", false), "Ubicación en segundo plano")
            row(p.optBoolean("notifications", false), "Notificaciones")
            row(p.optBoolean("battery_unrestricted", false), "Batería sin optimización")
            // auto_start has three outcomes: allow, ignore, and anything else (including missing)
            // shown as needing a manual check.
            lines.add(
                when (p.optString("auto_start", "unknown")) {
                    "allow" -> "✅ Auto-inicio OEM"
                    "ignore" -> "❌ Auto-inicio OEM (revisa ajustes del fabricante)"
                    else -> "❔ Auto-inicio OEM (revisar manualmente)"
                }
            )
            tvPermissions?.text = lines.joinToString("\n")
        } ?: renderLocalPermissions()

        me.optJSONObject("config")?.let { cfg ->
            prefs.configJson = cfg.toString()
            prefs.configVersion = cfgVersion
            // No repintar el formulario si el usuario tiene cambios sin guardar (evita
            // pisar su edición con el sondeo cada pocos segundos).
            if (!formDirty && cfgVersion != loadedConfigVersion) {
                fillForm(cfg, cfgVersion)
                loadedConfigVersion = cfgVersion
            }
        }
    }

    private fun renderLocalPermissions() {
        // Used when the server sends no permission report, and right after the paired layout is
        // built.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val lines = listOf(
            (if (granted(Manifest.permission.CAMERA)) "✅ " else "❌ ") + "Cámara",
            (if (granted(Manifest.permission.RECORD_AUDIO)) "✅ " else "❌ ") + "Micrófono",
            (if (hasFineLocation()) "✅ " else "❌ ") + "Ubicación precisa",
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) "❌ " else "✅ ") + "Ubicación en segundo plano",
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) "❌ " else "✅ ") + "Notificaciones",
            (if (!pm.isIgnoringBatteryOptimizations(packageName)) "❌ " else "✅ ") + "Batería sin optimización",
            "❔ Auto-inicio OEM (revisar manualmente)"
        )
        tvPermissions?.text = lines.joinToString("\n")
    }

    private fun fmtNumber(v: Double): String =
        if (v == Math.floor(v)) v.toInt().toString() else String.format(Locale.US, "%.1f", v)

    private fun fillForm(cfg: JSONObject, version: Int) {
        filling = true   // evita marcar dirty por repoblar el formulario
        try {
            swRecord?.isChecked = cfg.optBoolean("record_enabled", true)
            swAudio?.isChecked = cfg.optBoolean("audio_enabled", true)
            // Any width of at least 1900 selects 1080p; 1920 does, while 1280 stays at 720p.
            val w1080 = cfg.optInt("record_width", 1280) >= 1900
            shownQuality = if (w1080) 1 else 0
            spQuality?.setSelection(shownQuality)
            // Seconds are rounded to the nearest minute by adding 30 before dividing, then clamped
            // to 1–5: 300 becomes 5, 150 becomes 3, 89 becomes 1, and 600 is clamped to 5.
            etClipMin?.setText(((cfg.optInt("clip_duration_sec", 300) + 30) / 60).coerceIn(1, 5).toString())
            etRetention?.setText(cfg.optInt("max_clips", 10).coerceIn(1, 30).toString())
            // Unlike saveConfig, start speed and radius are shown unclamped here.
            etStartSpeed?.setText(fmtNumber(cfg.optDouble("start_speed_kmh", 8.0)))
            etStopMin?.setText(cfg.optInt("stationary_timeout_min", 10).coerceIn(5, 30).toString())
            etRadius?.setText(fmtNumber(cfg.optDouble("stationary_radius_m", 50.0)))
        } finally {
            filling = false
        }
        // Cleared after filling ends so that the freshly filled form counts as matching the
        // server.
        formDirty = false
        loadedConfigVersion = version
    }

    // ---------- Guardar configuración ----------
    private fun saveConfig() {
        if (!prefs.isPaired()) return
        // Empty or non-numeric text falls back to the default; out-of-range values are clamped, so
        // "7" minutes is saved as 5 and "0" as 1.
        val clipMin = etClipMin?.text?.toString()?.toIntOrNull()?.coerceIn(1, 5) ?: 5
        val retention = etRetention?.text?.toString()?.toIntOrNull()?.coerceIn(1, 30) ?: 10
        // A typed 3 km/h is raised to 4.0 and 25 is lowered to 20.0.
        val startSpeed = etStartSpeed?.text?.toString()?.toDoubleOrNull()?.coerceIn(4.0, 20.0) ?: 8.0
        val stopMin = etStopMin?.text?.toString()?.toIntOrNull()?.coerceIn(5, 30) ?: 10
        val radius = etRadius?.text?.toString()?.toDoubleOrNull()?.coerceIn(25.0, 100.0) ?: 50.0
        val q1080 = (spQuality?.selectedItemPosition ?: 0) == 1

        // Only the form fields vary. Frame rate and the whole stream block are fixed, and the
        // quality choice sets width, height and bitrate together. For example, 3 minutes at 720p
        // sends clip_duration_sec 180, record_width 1280 and record_bitrate 1,800,000.
        val body = JSONObject()
            .put("record_enabled", swRecord?.isChecked ?: true)
            .put("audio_enabled", swAudio?.isChecked ?: true)
            .put("clip_duration_sec", clipMin * 60)
            .put("max_clips", retention)
            .put("start_speed_kmh", startSpeed)
            .put("stationary_timeout_min", stopMin)
            .put("stationary_radius_m", radius)
            .put("record_width", if (q1080) 1920 else 1280)
            .put("record_height", if (q1080) 1080 else 720)
            .put("record_fps", 20)
            .put("record_bitrate", if (q1080) 3_500_000 else 1_800_000)
            .put("stream_width", 640)
            .put("stream_height", 360)
            .put("stream_fps", 15)
            .put("stream_bitrate", 700_000)

        btnSave?.isEnabled = false
        tvSaveMsg?.text = "Guardando…"
        // Read on the UI thread before the thread starts, so the save goes to the server stored at
        // click time.
        val baseUrl = prefs.baseUrl                       // base_url vigente
        val token = prefs.deviceToken ?: return
        Thread {
            // A null result is treated as a failed save and leaves the form dirty, so the user's
            // values stay on screen.
            val updated = api.putDeviceConfig(baseUrl, token, body)
            runOnUiThread {
                btnSave?.isEnabled = true
                if (updated == null) {
                    tvSaveMsg?.text = "No se pudo guardar. Revisa la conexión e inténtalo otra vez."
                    return@runOnUiThread
                }
                val newVersion = updated.optInt("config_version", 0)
                // The version is stored even if the response lacks a config object, in which case
                // the previous cached config remains.
                updated.optJSONObject("config")?.let { prefs.configJson = it.toString() }
                prefs.configVersion = newVersion
                // Tras guardar, el formulario vuelve a representar lo persistido.
                loadedConfigVersion = newVersion
                // The form now counts as saved, so later polls with a different version may refill
                // it again.
                formDirty = false
                tvSaveMsg?.text = "Guardado v$newVersion. Se aplicará en el próximo heartbeat."
                // Wrapped because startService can throw when the app is not allowed to start
                // services, and the save has already succeeded.
                runCatching {
                    startService(
                        Intent(this, SentinelService::class.java)
                            .setAction(SentinelService.ACTION_APPLY_CONFIG)
                    )
                }
                Toast.makeText(this, "Configuración guardada", Toast.LENGTH_SHORT).show()
                // A direct poll; it schedules the following one itself, and the pollScheduled flag
                // stops a second timer being added.
                pollDevice()   // refresca estado/vista con la respuesta del servidor
            }
        }.start()
    }

    // ---------- Re-vincular con otra cuenta ----------
    private fun confirmRelink() {
        // Nothing is deleted until the user confirms.
        AlertDialog.Builder(this)
            .setTitle("Re-vincular teléfono")
            .setMessage("Se detendrá el servicio y se borrarán las grabaciones y la cola local de este teléfono. Después podrás escanear el QR de otra cuenta o del mismo dueño.")
            .setPositiveButton("Re-vincular") { _, _ -> doRelink() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun doRelink() {
        // Unlike completePairing, this wipes recordings and queue unconditionally. The service is
        // stopped before its files are removed.
        stopService(Intent(this, SentinelService::class.java))
        runCatching { ClipStore(this, prefs).wipeAll() }
        runCatching { File(filesDir, "ingest_queue.jsonl").delete() }
        prefs.clearPairing()
        prefs.tripStateJson = null
        prefs.configJson = null
        prefs.configVersion = 0
        loadedConfigVersion = -1
        formDirty = false
        pairedMode = false
        lastMe = null
        // Picks the layout from the just-cleared prefs, which normally lands on onboarding.
        updateUi()
    }

    // ---------- Diagnóstico local ----------
    private fun showDiagnostics() {
        // Server fields come from the last successful poll, so they can be stale while offline.
        val me = lastMe
        val sb = StringBuilder()
        sb.append("EvroTec diagnóstico\n")
        sb.append("App: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
        sb.append("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
        sb.append("Modelo: ${Build.MODEL}\n")
        sb.append("Dispositivo: ${prefs.deviceId ?: "—"}\n")
        sb.append("Backend: ${prefs.baseUrl}\n")
        sb.append("Config local: v${prefs.configVersion}\n")
        if (me != null) {
            sb.append("Estado: ${me.optString("state", "—")}\n")
            sb.append("Config servidor: v${me.optInt("config_version", 0)}\n")
            sb.append("Cola offline: ${me.optInt("queue_size", 0)}\n")
            sb.append("Grabación: ${me.optBoolean("recording", false)} · Vivo: ${me.optBoolean("live", false)}\n")
            sb.append("Batería: ${if (!me.isNull("battery_pct")) "${me.optInt("battery_pct")}%" else "—"}\n")
            sb.append("Último error: ${if (me.isNull("last_error")) "ninguno" else me.optString("last_error")}\n")
        } else {
            sb.append("Sin datos del servidor (offline)\n")
        }
        val queue = File(filesDir, "ingest_queue.jsonl")
        // Size in bytes of the local queue file, or 0 when it does not exist.
        sb.append("Cola local: ${if (queue.exists()) queue.length() else 0L} bytes")
        val text = sb.toString()
        AlertDialog.Builder(this)
            .setTitle("Diagnóstico")
            .setMessage(text)
            .setPositiveButton("Compartir") { _, _ ->
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                // Wrapped so a missing share target does not crash the dialog callback.
                runCatching { startActivity(Intent.createChooser(send, "Compartir diagnóstico")) }
            }
            .setNegativeButton("Cerrar", null)
            .show()
    }

    private fun openBot() {
        // If no activity can open the link, the toast tells the user where to go instead.
        val failed = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/demo_helper_bot")))
        }.isFailure
        if (failed) Toast.makeText(this, "Abre https://t.me/demo_helper_bot en Telegram", Toast.LENGTH_LONG).show()
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun hasFineLocation(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun startServiceIfNeeded() {
        // Without pairing or location the service is not started; the permission chain calls this
        // again once location is granted.
        if (!prefs.isPaired() || !hasFineLocation()) return
        val intent = Intent(this, SentinelService::class.java)
            .setAction("com.evrotec.app.action.START")
        // Uses the foreground-service start, and the START action tells the service to begin.
        ContextCompat.startForegroundService(this, intent)
    }

    // Pide los permisos uno a la vez; el servicio arranca en cuanto hay ubicación.
    private fun requestNextPermission() {
        // Order: camera, location (stop if still missing), start the service, microphone,
        // notifications (Android 13+), background location (Android 10+), then the battery
        // exemption. Each request returns, and onRequestPermissionsResult re-enters here.
        if (!prefs.isPaired()) return
        if (!granted(Manifest.permission.CAMERA) && asked.add(REQ_CAMERA)) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA); return
        }
        if (!hasFineLocation() && asked.add(REQ_LOCATION)) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_LOCATION
            )
            return
        }
        // Location was already asked in this pass and is still missing, so the chain stops here
        // with a hint instead of asking again.
        if (!hasFineLocation()) {
            setStatusMessage("Falta permiso de ubicación para iniciar el servicio. Pulsa «Solicitar / revisar permisos» o usa el modo ADB del bot.")
            return
        }
        // The service starts as soon as location is present, before the remaining optional
        // permissions.
        startServiceIfNeeded()
        if (!granted(Manifest.permission.RECORD_AUDIO) && asked.add(REQ_MIC)) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC); return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS) && asked.add(REQ_NOTIF)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF); return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && asked.add(REQ_BG_LOCATION)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQ_BG_LOCATION); return
        }
        requestBatteryExemption()
        // At the end of the chain, refresh the local list and poll soon so the server's report
        // replaces it.
        if (pairedMode) {
            renderLocalPermissions()
            schedulePoll(300)
        }
    }

    private fun requestBatteryExemption() {
        // Launched once per pass; if the user backs out, it stays skipped until a permissions
        // button or pairing resets the flag.
        if (batteryAsked) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        batteryAsked = true
        runCatching {
            // The intent targets this package directly; a failure to open it is logged and the
            // chain still completes.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }.onFailure { Log.w(TAG, "No se pudo abrir diálogo de batería: ${it.message}") }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Marks the code as handled whatever the user chose, then moves on; denied permissions are
        // not asked again in this pass.
        asked.add(requestCode)
        requestNextPermission()
    }

    companion object {
        private const val TAG = "OnboardingActivity"
        /**
         * Distinct codes let the asked set track each step of the permission chain separately.
         */
        private const val REQ_CAMERA = 101
        private const val REQ_LOCATION = 102
        private const val REQ_MIC = 103
        private const val REQ_NOTIF = 104
        private const val REQ_BG_LOCATION = 105
    }
}
