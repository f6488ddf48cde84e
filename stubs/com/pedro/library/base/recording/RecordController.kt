/*
 * Stand-in for RootEncoder's RecordController (not served here): the recording status callbacks.
 */
package com.pedro.library.base.recording

interface RecordController {
    enum class Status { STARTED, RECORDING, STOPPED }

    interface Listener {
        fun onStatusChange(status: Status)
        fun onError(e: Exception?)
    }
}
