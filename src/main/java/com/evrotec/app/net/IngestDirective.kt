package com.evrotec.app.net

import com.evrotec.app.data.DeviceConfig

/** Directiva que devuelve el servidor en la respuesta a un envío. */
data class IngestDirective(
    /** Config enviada por el servidor; null si no hay una nueva. */
    val config: DeviceConfig?,
    val configVersion: Int?,
    /** ¿Pide el servidor vídeo en directo? */
    val liveActive: Boolean,
    /** URL a la que empujar el vídeo en directo. */
    val ingestUrl: String?,
    /** Clip que el servidor pide subir. */
    val uploadClipId: String?,
    /** Token revocado: el móvil debe des-emparejarse. */
    val unauthorized: Boolean = false,
    /** Cámara pedida para el directo. */
    val liveCamera: String? = null,
)
