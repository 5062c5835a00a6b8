/*
 * Adds up the di values of the first index entries of the activity's pathLocation, on whatever
 * thread runs this Runnable. It then posts the converted total to the txtTotalDistance view on the
 * UI thread.
 */
package com.elnevel.app.activity

import android.widget.TextView
import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.AnalyticsApplication

internal class TotalDistanceTask(private val activity: AdminMapActivity, private val index: Int) : Runnable {

    override fun run() {

        var meters = 0.0f
        try {
            // An index of 3 sums entries 0 to 2. An empty list or an index beyond the size leaves
            // 0, and an exception keeps the partial sum.
            if (activity.pathLocation.size > 0 && index <= activity.pathLocation.size) {
                for (d in 0 until index) {
                    meters += activity.pathLocation[d].di
                }
            }
        } catch (e: Exception) {
            (activity.application as AnalyticsApplication).logException(e)
        }

        val metersString = meters.toString()
        activity.runOnUiThread {
            // Convert the distance to the unit used for the activity's country code
            val convertedDistance = DataHelper.milesAndKmsConversion(activity.countrycode, metersString)

            activity.findViewById<TextView>(R.id.txtTotalDistance).text = convertedDistance
        }

    }
}
