/*
 * Immutable value holding one location reading with speed, accuracy and timestamp.
 */
package com.evrotec.app.data

data class GpsFix(
    val lat: Double,
    val lon: Double,
    val speedKmh: Double,
    val accuracyM: Double,
    val tsMs: Long,
)
