/*
 * Persists typed JSON items to a line-per-item file and delivers them in first-in order through a
 * caller-supplied sender. Enqueue appends one line and then trims the file to a cap. Drain reads
 * every item, sends them until the first failure, and rewrites the file without the delivered
 * prefix. One mutex serialises enqueue, drain and size on this instance, so a read and a rewrite
 * never overlap, and all file work runs on Dispatchers.IO.
 */
package com.evrotec.app.data

import android.util.Log
import com.evrotec.app.net.IngestDirective
import com.evrotec.app.net.SendOutcome
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Cola local del lado teléfono. Se persiste en un fichero JSONL (un item
 * { "type", "payload" } por línea) y se drena en orden; los items se conservan
 * hasta que su envío se confirma.
 */
class LocalQueue(private val file: File) {

    /**
     * Drain holds this lock while the sender runs, so an enqueue waits for the whole drain pass to
     * finish.
     */
    private val mutex = Mutex()

    /** Encola un item { "type", "payload" }. */
    suspend fun enqueue(type: String, payload: JSONObject): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                file.parentFile?.mkdirs()
                file.appendText(JSONObject().put("type", type).put("payload", payload).toString() + "\n")
                // Trimming runs under the same lock after the append, so the new item counts
                // toward the cap.
                trimIfNeeded()
            }.onFailure { Log.w(TAG, "No se pudo encolar $type", it) }
        }
    }

    /**
     * Intenta drenar la cola en orden. sender devuelve éxito y, opcionalmente, una directiva
     * de esa respuesta. Los items confirmados del principio se eliminan; al primer fallo se
     * detiene y el resto se conserva intacto. Devuelve la última directiva recibida en esta
     * pasada (o null).
     */
    suspend fun drain(sender: suspend (QueueItem) -> SendOutcome): IngestDirective? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val items = readItems()
            if (items.isEmpty()) return@withLock null
            var delivered = 0
            var lastDirective: IngestDirective? = null
            for (item in items) {
                // An exception thrown by the sender is treated as a failed send and stops the
                // pass.
                val sent = runCatching { sender(item) }.getOrElse { SendOutcome(false) }
                if (sent.success) {
                    delivered++
                    if (sent.directive != null) lastDirective = sent.directive
                } else break
            }
            // Only the confirmed prefix is removed. For example, with five items where the third
            // fails, delivered is 2 and items three to five stay. With nothing delivered, the file
            // is left untouched.
            if (delivered > 0) rewrite(items.drop(delivered))
            lastDirective
        }
    }

    suspend fun size(): Int = withContext(Dispatchers.IO) { mutex.withLock { readItems().size } }

    private fun readItems(): List<QueueItem> {
        if (!file.exists()) return emptyList()
        // Lines that fail to parse are skipped here and disappear at the next rewrite.
        return file.readLines().mapNotNull { line ->
            runCatching {
                val o = JSONObject(line)
                QueueItem(o.getString("type"), o.getJSONObject("payload"))
            }.getOrNull()
        }
    }

    /** Escribe los items en un temporal y lo renombra; si el renombrado falla, copia su contenido. */
    private fun rewrite(items: List<QueueItem>) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(items.joinToString("") {
            JSONObject().put("type", it.type).put("payload", it.payload).toString() + "\n"
        })
        // If the rename fails, the text is copied into the queue file and the temporary file is
        // deleted.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    /**
     * Tope de la cola para que el fichero no crezca sin límite. Al pasarse, se descartan
     * primero las posiciones más antiguas, conservando siempre los demás tipos de item.
     */
    private fun trimIfNeeded() {
        val items = readItems()
        if (items.size <= MAX_ITEMS) return
        // For example, with 5003 items of which 10 are positions, drop is 3 and the three oldest
        // positions are removed. With only 2 positions, both go and 5001 items remain, because
        // other types are never dropped.
        val drop = items.size - MAX_ITEMS
        val positions = items.filter { it.type == "positions" }
        val others = items.filter { it.type != "positions" }
        // Se eliminan posiciones hasta ajustarse al cap; el resto se mantiene entero.
        val keptPositions = positions.drop(drop.coerceAtMost(positions.size))
        // Sorting by index in the list as read restores the original order.
        rewrite((others + keptPositions).sortedBy { items.indexOf(it) })
    }

    companion object {
        private const val TAG = "LocalQueue"
        private const val MAX_ITEMS = 5000
    }
}
