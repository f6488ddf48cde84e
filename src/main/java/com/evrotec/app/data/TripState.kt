/*
 * Immutable snapshot of the trip in progress, built and copied by TripTracker.
 */
package com.evrotec.app.data

data class TripState(
    val tripId: String,
    val startedAtMs: Long,
    val startLat: Double,
    val startLon: Double,
    val anchorLat: Double,
    val anchorLon: Double,
    val lastLat: Double,
    val lastLon: Double,
    val lastMoveMono: Long,
    val lastFixMono: Long,
    val distanceM: Double,
    val maxSpeedKmh: Double,
    val lastSpeedKmh: Double,
)
