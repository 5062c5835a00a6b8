/*
 * Runnable that saves one tracking record's location list to the database through DatabaseHelper.
 * It picks the on-trip or off-trip list and type by the record's status, and prints and swallows
 * any exception.
 */
package com.elnevel.app.fragment

import com.elnevel.app.model.RouteTrack
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.DatabaseHelper

internal class AddWrongDataToDbTask(private val childObject: RouteTrack.RouteTracking, private val clientId: String, private val returnBackKey: Long, private val returnBackKeyName: String): Runnable {
    override fun run() {
        try {
            // Only a status of exactly 1 selects on-trip data; every other value, such as 0 or 2,
            // stores the off-trip locations.
            if (childObject.status.toInt() == 1) {
                DatabaseHelper.addLocationDataToDb(childObject.onTripData.locations, clientId, Type.ON_TRIP, returnBackKey, returnBackKeyName)
            } else DatabaseHelper.addLocationDataToDb(childObject.offTripData.locations, clientId, Type.OFF_TRIP, returnBackKey, returnBackKeyName)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
