/*
 * Describes the device's recording, live-stream, thermal, timing and storage settings as one
 * immutable value whose constructor defaults form DEFAULT. fromJson reads each snake_case key,
 * falls back to the default for any key that is missing or unreadable, and then passes the result
 * through clamped(), so every parsed config is bounded. toJson writes the same keys back, which
 * lets a config round-trip through JSON. fromString adds string parsing on top of fromJson and
 * turns blank or broken input into null.
 */
package com.evrotec.app.data

import org.json.JSONObject

/**
 * Переопределяемые настройки устройства.
 */
data class DeviceConfig(
    val version: Int = 0,
    // событийная запись
    val startSpeedKmh: Double = 8.0,
    val startConfirmFixes: Int = 3,
    val stationaryRadiusM: Double = 50.0,
    val stationaryTimeoutMin: Int = 10,
    val gpsLostTimeoutMin: Int = 15,
    val clipDurationSec: Int = 300,
    val maxClips: Int = 10,
    val recordEnabled: Boolean = true, // общий выключатель записи
    val audioEnabled: Boolean = true, // захватывать ли звук
    // качество записи
    val recordWidth: Int = 1280,
    val recordHeight: Int = 720,
    val recordFps: Int = 20,
    val recordBitrate: Int = 1_800_000,
    // стрим (live)
    val streamWidth: Int = 640,
    val streamHeight: Int = 360,
    val streamFps: Int = 15,
    val streamBitrate: Int = 700_000,
    val audioBitrate: Int = 64_000,
    // термозонтик
    val thermalPauseC: Double = 45.0,
    val thermalResumeC: Double = 40.0,
    val thermalHysteresisSec: Int = 120,
    // частоты
    val heartbeatSec: Int = 30,
    val locationIntervalSec: Int = 5,
    val liveIdleStopSec: Int = 60,
    // хранилище
    val minFreeStorageMb: Int = 300,
) {
    /** Ограничивает присланное значение безопасным диапазоном телефона. */
    fun clamped(): DeviceConfig {
        // An out-of-range or odd value is replaced by the default instead of being moved to the
        // nearest bound: 1281 gives 1280, 2560 gives 1280, and 641 also gives 1280 rather than
        // 640.
        val recW = recordWidth.takeIf { it in 640..1920 && it % 2 == 0 } ?: 1280
        // Same rule for height: 1081 or 361 gives 720.
        val recH = recordHeight.takeIf { it in 360..1080 && it % 2 == 0 } ?: 720
        // The stream's own fallback is used when the value is odd or outside 320..1280.
        val strW = streamWidth.takeIf { it in 320..1280 && it % 2 == 0 } ?: 640
        // Height follows the same rule. The four results then feed the aspect check below.
        val strH = streamHeight.takeIf { it in 240..720 && it % 2 == 0 } ?: 360
        // аспект стрима должен совпадать с аспектом записи, иначе стрим
        // откатывается к 640×360
        val sameAspect = recW.toLong() * strH == recH.toLong() * strW
        // pause is bounded first because it sets the upper end of the resume range. Because pause
        // is at least 35, pause - 1.0 is at least 34 and never below 30, so that range is never
        // empty. For example, pause 70 and resume 65 become 60 and 59.
        val pause = thermalPauseC.coerceIn(35.0, 60.0)
        // version, recordEnabled and audioEnabled are copied unchanged. For the stream size,
        // record 1280×720 with stream 640×360 gives 1280·360 = 720·640 = 460800, so the stream
        // size is kept. A 640×480 stream gives 614400 ≠ 460800 and is replaced by 640×360. The
        // products are taken as Long so they cannot overflow.
        return copy(
            startSpeedKmh = startSpeedKmh.coerceIn(1.0, 120.0),
            startConfirmFixes = startConfirmFixes.coerceIn(1, 10),
            stationaryRadiusM = stationaryRadiusM.coerceIn(10.0, 500.0),
            stationaryTimeoutMin = stationaryTimeoutMin.coerceIn(1, 120),
            gpsLostTimeoutMin = gpsLostTimeoutMin.coerceIn(1, 120),
            clipDurationSec = clipDurationSec.coerceIn(10, 300),
            maxClips = maxClips.coerceIn(1, 30),
            recordWidth = recW,
            recordHeight = recH,
            recordFps = recordFps.coerceIn(10, 30),
            recordBitrate = recordBitrate.coerceIn(300_000, 8_000_000),
            streamWidth = if (sameAspect) strW else 640,
            streamHeight = if (sameAspect) strH else 360,
            streamFps = streamFps.coerceIn(5, 30),
            streamBitrate = streamBitrate.coerceIn(200_000, 4_000_000),
            audioBitrate = audioBitrate.coerceIn(32_000, 128_000),
            thermalPauseC = pause,
            thermalResumeC = thermalResumeC.coerceIn(30.0, pause - 1.0),
            thermalHysteresisSec = thermalHysteresisSec.coerceIn(10, 1800),
            heartbeatSec = heartbeatSec.coerceIn(10, 300),
            locationIntervalSec = locationIntervalSec.coerceIn(1, 60),
            liveIdleStopSec = liveIdleStopSec.coerceIn(10, 600),
            minFreeStorageMb = minFreeStorageMb.coerceIn(50, 5000),
        )
    }

    /** Сериализует все поля в JSON. */
    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("start_speed_kmh", startSpeedKmh)
        .put("start_confirm_fixes", startConfirmFixes)
        .put("stationary_radius_m", stationaryRadiusM)
        .put("stationary_timeout_min", stationaryTimeoutMin)
        .put("gps_lost_timeout_min", gpsLostTimeoutMin)
        .put("clip_duration_sec", clipDurationSec)
        .put("max_clips", maxClips)
        .put("record_enabled", recordEnabled)
        .put("audio_enabled", audioEnabled)
        .put("record_width", recordWidth)
        .put("record_height", recordHeight)
        .put("record_fps", recordFps)
        .put("record_bitrate", recordBitrate)
        .put("stream_width", streamWidth)
        .put("stream_height", streamHeight)
        .put("stream_fps", streamFps)
        .put("stream_bitrate", streamBitrate)
        .put("audio_bitrate", audioBitrate)
        .put("thermal_pause_c", thermalPauseC)
        .put("thermal_resume_c", thermalResumeC)
        .put("thermal_hysteresis_sec", thermalHysteresisSec)
        .put("heartbeat_sec", heartbeatSec)
        .put("location_interval_sec", locationIntervalSec)
        .put("live_idle_stop_sec", liveIdleStopSec)
        .put("min_free_storage_mb", minFreeStorageMb)

    /**
     * Replaces the generated data-class text, so logs show only the version, such as "v3", and
     * none of the field values.
     */
    override fun toString(): String = "v$version"

    companion object {
        /**
         * Every constructor default already lies inside the ranges used by clamped(), so clamping
         * DEFAULT leaves it unchanged.
         */
        val DEFAULT = DeviceConfig()

        /**
         * A key that is absent or cannot be read as the expected type takes DEFAULT's value.
         * Out-of-range numbers are bounded by clamped() rather than rejected.
         */
        fun fromJson(obj: JSONObject?): DeviceConfig {
            // Null returns DEFAULT directly. This is equivalent to clamping it, because its values
            // are already in range.
            if (obj == null) return DEFAULT
            val d = DEFAULT
            return DeviceConfig(
                version = obj.optInt("version", d.version),
                startSpeedKmh = obj.optDouble("start_speed_kmh", d.startSpeedKmh),
                startConfirmFixes = obj.optInt("start_confirm_fixes", d.startConfirmFixes),
                stationaryRadiusM = obj.optDouble("stationary_radius_m", d.stationaryRadiusM),
                stationaryTimeoutMin = obj.optInt("stationary_timeout_min", d.stationaryTimeoutMin),
                gpsLostTimeoutMin = obj.optInt("gps_lost_timeout_min", d.gpsLostTimeoutMin),
                clipDurationSec = obj.optInt("clip_duration_sec", d.clipDurationSec),
                maxClips = obj.optInt("max_clips", d.maxClips),
                recordEnabled = obj.optBoolean("record_enabled", d.recordEnabled),
                audioEnabled = obj.optBoolean("audio_enabled", d.audioEnabled),
                recordWidth = obj.optInt("record_width", d.recordWidth),
                recordHeight = obj.optInt("record_height", d.recordHeight),
                recordFps = obj.optInt("record_fps", d.recordFps),
                recordBitrate = obj.optInt("record_bitrate", d.recordBitrate),
                streamWidth = obj.optInt("stream_width", d.streamWidth),
                streamHeight = obj.optInt("stream_height", d.streamHeight),
                streamFps = obj.optInt("stream_fps", d.streamFps),
                streamBitrate = obj.optInt("stream_bitrate", d.streamBitrate),
                audioBitrate = obj.optInt("audio_bitrate", d.audioBitrate),
                thermalPauseC = obj.optDouble("thermal_pause_c", d.thermalPauseC),
                thermalResumeC = obj.optDouble("thermal_resume_c", d.thermalResumeC),
                thermalHysteresisSec = obj.optInt("thermal_hysteresis_sec", d.thermalHysteresisSec),
                heartbeatSec = obj.optInt("heartbeat_sec", d.heartbeatSec),
                locationIntervalSec = obj.optInt("location_interval_sec", d.locationIntervalSec),
                liveIdleStopSec = obj.optInt("live_idle_stop_sec", d.liveIdleStopSec),
                minFreeStorageMb = obj.optInt("min_free_storage_mb", d.minFreeStorageMb),
            ).clamped()
        }

        /** Парсит JSON-строку; null если строка пустая или не парсится. */
        fun fromString(json: String?): DeviceConfig? = try {
            // Null or blank text yields null rather than DEFAULT, so callers can tell "no config"
            // apart from a parsed one. Malformed text, or valid JSON that is not an object such as
            // "[]", makes the JSONObject constructor throw.
            if (json.isNullOrBlank()) null else fromJson(JSONObject(json))
        } catch (_: Throwable) {
            // Any exception thrown during parsing, including one from fromJson, ends here as null.
            null
        }
    }
}
