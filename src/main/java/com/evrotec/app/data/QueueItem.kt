/*
 * One pending ingest message in LocalQueue: its type and JSON payload.
 */
package com.evrotec.app.data

import org.json.JSONObject

data class QueueItem(val type: String, val payload: JSONObject)
