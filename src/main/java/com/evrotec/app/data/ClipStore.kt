/*
 * Manages clip video files and their index. A clip is written to a per-id staging file, then
 * finalizeClip syncs it, moves it into recordings, adds its entry to a JSON index kept in
 * Prefs.clipsJson, and trims the oldest clips down to a limit. cleanupOnStartup removes leftover
 * staging files and index entries whose file is gone. Every public operation that reads or writes
 * the index runs under one lock, so the index and the folders change together.
 */
package com.evrotec.app.data

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray

/**
 * Almacén de clips: máximo N clips COMPLETOS.
 *
 * Garantías de integridad:
 *  - Los clips en grabación van a `staging/` (invisibles en la UI).
 *  - finalizeClip() mueve staging→recordings/ con rename + fsync, y solo
 *    entonces el clip "existe" en el índice (guardado en Prefs).
 *  - El FIFO borra el clip más viejo SOLO después de que el nuevo ya quedó finalizado.
 *  - cleanupOnStartup() purga staging y las entradas del índice sin archivo.
 *
 * Todas las operaciones sobre archivos e índice se hacen bajo un mismo lock.
 */
class ClipStore(context: Context, private val prefs: Prefs) {

    companion object {
        private const val TAG = "ClipStore"
    }

    /**
     * Uses the app's external Movies folder, or internal filesDir when that returns null.
     */
    private val root: File =
        File(context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir, "evrotec")

    /** Carpeta con los clips finalizados (lo que ve el usuario). */
    val recordingsDir: File = File(root, "recordings").apply { mkdirs() }

    /** Carpeta de trabajo: aquí se escribe el clip hasta cerrarlo. */
    val stagingDir: File = File(root, "staging").apply { mkdirs() }

    /**
     * Guards both folders and the index. Private helpers such as trimLocked expect the caller to
     * already hold it.
     */
    private val lock = Any()

    /**
     * With nowMs = 5000 this yields something like "clip_5000_4821". The four-digit random suffix
     * lowers the chance that two ids created in the same millisecond collide.
     */
    fun newClipId(nowMs: Long = System.currentTimeMillis()): String =
        "clip_" + nowMs + "_" + (1000..9999).random()

    /**
     * finalizeClip looks for a clip's data at exactly this path.
     */
    fun stagingFile(clipId: String): File = File(stagingDir, clipId + ".part.mp4")

    fun fileFor(meta: ClipMeta): File = File(recordingsDir, meta.fileName)

    /**
     * Returns entries sorted oldest first by startedAtMs.
     */
    fun list(): List<ClipMeta> = synchronized(lock) { readIndex() }

    /** Borra staging y clips fantasma del índice. */
    fun cleanupOnStartup() = synchronized(lock) {
        // Staging: cualquier resto es basura de una toma incompleta.
        stagingDir.listFiles()?.forEach { f ->
            runCatching { f.delete() }
                .onFailure { Log.w(TAG, "No se pudo borrar staging ${f.name}", it) }
        }
        // Índice: fuera entradas cuyo archivo ya no existe.
        val valid = readIndex().filter { fileFor(it).exists() }
        // Writing back the filtered list also replaces an index that failed to parse with an empty
        // one.
        writeIndex(valid)
    }

    /** Borra TODO (clips, staging e índice). */
    fun wipeAll() = synchronized(lock) {
        // Failures deleting files are ignored. The index is cleared regardless.
        recordingsDir.listFiles()?.forEach { runCatching { it.delete() } }
        stagingDir.listFiles()?.forEach { runCatching { it.delete() } }
        writeIndex(emptyList())
    }

    /**
     * Finaliza un clip: staging→recordings/, lo registra en el índice y aplica el FIFO.
     * @return el ClipMeta o null si el clip quedó inválido (vacío/error) y se descartó.
     */
    fun finalizeClip(
        clipId: String,
        tripId: String,
        startedAtMs: Long,
        endedAtMs: Long,
        hasAudio: Boolean,
        maxClips: Int,
        protectedClipId: String? = null,
    ): ClipMeta? = synchronized(lock) {
        val staged = stagingFile(clipId)
        // A missing or zero-length staging file counts as a failed recording. It returns null and
        // leaves the index unchanged.
        if (!staged.exists() || staged.length() <= 0L) {
            Log.w(TAG, "Clip $clipId sin datos; se descarta")
            runCatching { staged.delete() }
            return@synchronized null
        }

        val finalName = "$clipId.mp4"
        val dest = File(recordingsDir, finalName)
        try {
            fsyncFile(staged)                 // datos a disco ANTES del rename
            // Removing any existing target first lets the rename succeed where renameTo refuses to
            // overwrite.
            if (dest.exists()) dest.delete()
            // renameTo can fail, for example across filesystems, so the clip is copied and the
            // staging file deleted instead.
            if (!staged.renameTo(dest)) {
                // Si el rename falla: copia y borra el original.
                staged.copyTo(dest, overwrite = true)
                staged.delete()
            }
            fsyncFile(dest)                   // y los datos del destino tras el movimiento

            // durationMs is clamped at 0. Start 3000 and end 1000 gives 0, not -2000.
            val meta = ClipMeta(
                id = clipId,
                fileName = finalName,
                tripId = tripId,
                startedAtMs = startedAtMs,
                endedAtMs = endedAtMs,
                durationMs = (endedAtMs - startedAtMs).coerceAtLeast(0),
                sizeBytes = dest.length(),
                hasAudio = hasAudio,
            )
            // Dropping any entry with the same id keeps the index free of duplicates if a clip is
            // finalized twice.
            val next = (readIndex().filterNot { it.id == clipId }) + meta
            writeIndex(next.sortedBy { it.startedAtMs })

            // Defaulting the protected id to the new clip means the trim step never deletes the
            // clip just added.
            trimLocked(maxClips, protectedClipId = protectedClipId ?: clipId)
            return@synchronized meta
        } catch (t: Throwable) {
            Log.e(TAG, "Error finalizando clip $clipId", t)
            return@synchronized null
        }
    }

    /** Borra un clip. Devuelve true si estaba en el índice. */
    fun deleteClip(clipId: String): Boolean = synchronized(lock) {
        val all = readIndex()
        // An unknown id returns false and touches no files.
        val meta = all.firstOrNull { it.id == clipId } ?: return@synchronized false
        runCatching { fileFor(meta).delete() }
        writeIndex(all.filterNot { it.id == clipId })
        true
    }

    /** FIFO: mantiene como mucho [maxClips], borrando los más viejos. Nunca borra `protectedClipId`. */
    private fun trimLocked(maxClips: Int, protectedClipId: String) {
        val mutable = readIndex().toMutableList()
        while (mutable.size > maxClips) {
            // The index is oldest first. With maxClips 2, clips [A,B,C] and C protected, A is
            // deleted and the loop stops at [B,C]. If only the protected clip remains, the loop
            // breaks even when it is over the limit.
            val victim = mutable.firstOrNull { it.id != protectedClipId } ?: break
            runCatching { fileFor(victim).delete() }
            mutable.remove(victim)
            Log.i(TAG, "FIFO: eliminado ${victim.fileName}")
        }
        writeIndex(mutable)
    }

    /**
     * Unparseable JSON is treated as an empty index instead of throwing.
     */
    private fun readIndex(): List<ClipMeta> {
        val raw = prefs.clipsJson ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { ClipMeta.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList()).sortedBy { it.startedAtMs }
    }

    private fun writeIndex(clips: List<ClipMeta>) {
        val arr = JSONArray()
        clips.forEach { arr.put(it.toJson()) }
        prefs.clipsJson = arr.toString()
    }

    /**
     * Opening in append mode avoids truncating the file. A failed sync is only logged.
     */
    private fun fsyncFile(file: File) {
        runCatching { FileOutputStream(file, true).use { it.fd.sync() } }
            .onFailure { Log.w(TAG, "fsync no soportado para ${file.name}", it) }
    }
}
