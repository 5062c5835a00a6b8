/*
 * Runnable that scans a list of Location records, summing their di values and tracking the largest
 * and last sp. It then posts the three results to the hosting AdminMapActivity on the UI thread.
 * Exceptions, including failed casts, are logged.
 */
package com.elnevel.app.fragment

import android.util.Log
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.model.Location
import com.elnevel.app.model.helper.Constants

internal class MaxSpeedDataTask (val fragment: BaseMapFragment, private val routes: ArrayList<*>): Runnable {
    override fun run() {
        try {
            var maxSpeed = 0
            var speed = 0
            var totalDistance = 0.0f
            val size = routes.size
            var i = 0
            while (i < size) {
                // An element that is not a Location throws here and aborts the whole scan.
                val location = routes[i] as Location
                totalDistance += location.di
                maxSpeed = if (maxSpeed < location.sp) location.sp else maxSpeed
                // speed ends as the last element's sp: sp values 10, 40, 25 give maxSpeed 40 and
                // speed 25. An empty list leaves every result at zero.
                speed = location.sp
                i++
            }
            if (fragment.context != null) {
                (fragment.context as AdminMapActivity).runOnUiThread {
                    // The context is checked again because the fragment may have detached before
                    // this block runs.
                    if (fragment.context != null) (fragment.context as AdminMapActivity).setMaxSpeedAndDistance(
                        maxSpeed.toString(),
                        totalDistance.toString(),
                        speed.toString()
                    )
                }
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on getMaxSpeedData - $e")
        }
    }
}
