/*
 * Stand-in for RootEncoder's RtmpStream (not served by the registries here). The camera, microphone
 * and encoders are a device and are not rebuilt: startRecord writes a file at the given path and
 * reports its status, and startStream opens a real TCP connection to the rtmp:// URL's host and
 * port (1935 by default) and reports the outcome through ConnectChecker.
 */
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.base.recording.RecordController
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpStream(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val connectChecker: ConnectChecker,
    @Suppress("UNUSED_PARAMETER") videoSource: Camera2Source,
    @Suppress("UNUSED_PARAMETER") audioSource: AudioSource,
) {
    private var socket: Socket? = null
    private var recordFile: FileOutputStream? = null
    private var recordListener: RecordController.Listener? = null

    @Volatile var isStreaming = false
        private set
    val isRecording: Boolean get() = recordFile != null

    @Suppress("UNUSED_PARAMETER")
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int,
                     profile: Int, level: Int, recordWidth: Int = width, recordHeight: Int = height,
                     recordBitrate: Int = bitrate): Boolean = width > 0 && height > 0 && bitrate > 0 && fps > 0

    @Suppress("UNUSED_PARAMETER")
    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int,
                     echoCanceler: Boolean = false, noiseSuppressor: Boolean = false): Boolean =
        sampleRate > 0 && bitrate > 0

    fun startRecord(path: String, @Suppress("UNUSED_PARAMETER") tracks: Any?, listener: RecordController.Listener) {
        recordListener = listener
        // Writes one fixed text line instead of encoded media, unlike RootEncoder, which records
        // the camera and microphone into the file.
        recordFile = FileOutputStream(path).also { it.write("stand-in clip\n".toByteArray()) }
        listener.onStatusChange(RecordController.Status.STARTED)
        listener.onStatusChange(RecordController.Status.RECORDING)
    }

    fun stopRecord() {
        val file = recordFile ?: return
        recordFile = null
        file.close()
        recordListener?.onStatusChange(RecordController.Status.STOPPED)
    }

    /**
     * Reports success as soon as a TCP connection opens, with no RTMP handshake and no media sent,
     * unlike RootEncoder, which streams over RTMP.
     */
    fun startStream(url: String) {
        isStreaming = true
        connectChecker.onConnectionStarted(url)
        Thread {
            runCatching {
                val uri = URI(url)
                Socket().also { socket = it }
                    .connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5_000)
            }.onSuccess { connectChecker.onConnectionSuccess() }
                .onFailure { isStreaming = false; connectChecker.onConnectionFailed(it.message ?: "connect failed") }
        }.start()
    }

    fun stopStream() {
        isStreaming = false
        runCatching { socket?.close() }
        socket = null
        connectChecker.onDisconnect()
    }

    fun release() {
        if (isStreaming) stopStream()
        stopRecord()
    }
}
