/*
 * Stand-in for RootEncoder's CameraHelper (not served here): the camera facing values.
 */
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
