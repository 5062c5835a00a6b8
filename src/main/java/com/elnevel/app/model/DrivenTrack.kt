/*
 * Mutable record of a track's start time, end time and status, all defaulting to zero.
 */
package com.elnevel.app.model

data class DrivenTrack(
    var startTime: Long = 0L,
    var endTime: Long = 0L,
    var status: Int = 0
    ) {



    override fun toString(): String {
        return "DrivenTrack(startTime=$startTime, endTime=$endTime, status=$status)"
    }

}
