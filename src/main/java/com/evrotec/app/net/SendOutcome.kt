package com.evrotec.app.net

/** Resultado de un envío al backend; `directive` viene si el servidor la devuelve. */
data class SendOutcome(val success: Boolean, val directive: IngestDirective? = null)
