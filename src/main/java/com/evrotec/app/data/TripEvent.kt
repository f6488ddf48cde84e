/*
 * What TripTracker reports: a trip started, a position within it, or its end.
 */
package com.evrotec.app.data

sealed class TripEvent {
    abstract val state: TripState

    data class Started(override val state: TripState) : TripEvent()
    data class Position(override val state: TripState, val fix: GpsFix) : TripEvent()
    data class Ended(override val state: TripState, val endedAtWall: Long, val reason: String) : TripEvent()
}
