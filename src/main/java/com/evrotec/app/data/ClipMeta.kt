/*
 * Describes one finished clip as a single index entry and converts it to and from a JSON object
 * with snake_case keys, so the clip index can be stored as text and read back.
 */
package com.evrotec.app.data

import org.json.JSONObject

/** Metadatos de un clip en disco (entrada del índice de clips). */
data class ClipMeta(
    val id: String,
    val fileName: String,
    val tripId: String,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val durationMs: Long,
    val sizeBytes: Long,
    val hasAudio: Boolean,
) {
    /**
     * Each field is written under a snake_case key, and fromJson reads these same keys, so
     * renaming a key on one side breaks the round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("file_name", fileName)
        .put("trip_id", tripId)
        .put("started_at_ms", startedAtMs)
        .put("ended_at_ms", endedAtMs)
        .put("duration_ms", durationMs)
        .put("size_bytes", sizeBytes)
        .put("has_audio", hasAudio)

    companion object {
        // Only id and file_name are required, and getString throws if either is missing. A missing
        // trip_id becomes an empty string, missing numbers become 0, and a missing has_audio
        // becomes true.
        fun fromJson(o: JSONObject) = ClipMeta(
            id = o.getString("id"),
            fileName = o.getString("file_name"),
            tripId = o.optString("trip_id", ""),
            startedAtMs = o.optLong("started_at_ms"),
            endedAtMs = o.optLong("ended_at_ms"),
            durationMs = o.optLong("duration_ms"),
            sizeBytes = o.optLong("size_bytes"),
            hasAudio = o.optBoolean("has_audio", true),
        )
    }
}
