/*
 * Stand-in for RootEncoder's Camera2Source (not served here). The camera is a device and is not
 * rebuilt: it only keeps which camera faces the road.
 */
package com.pedro.encoder.input.sources.video

import android.content.Context
import com.pedro.encoder.input.video.CameraHelper

class Camera2Source(@Suppress("UNUSED_PARAMETER") context: Context) {
    var cameraFacing: CameraHelper.Facing = CameraHelper.Facing.BACK
        private set

    fun switchCamera() {
        cameraFacing = if (cameraFacing == CameraHelper.Facing.BACK) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
    }
}
