/*
 * Handles the OK button of the do-not-disturb popup. It shows the progress layout and builds a
 * JSON array holding one "from-to" string for each switched-on time row. If a connection is
 * available, it sends that array with requestId 17 and the stored auth token through
 * RequestManager.dnd under the tag "dndResponse". Without a connection it hides the progress
 * layout again and shows a toast.
 */
package com.elnevel.app.activity

import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast
import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import org.json.JSONArray
import org.json.JSONObject

internal class DndOkClickListener(
    private val activity: SettingsActivity,
    private val switch1: Switch,
    private val et1from: EditText,
    private val et1to: EditText,
    private val switch2: Switch,
    private val et2from: EditText,
    private val et2to: EditText,
    private val switch3: Switch,
    private val et3from: EditText,
    private val et3to: EditText
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val lytProgress =
            activity.findViewById(R.id.lytProgress) as RelativeLayout
        lytProgress.visibility = View.VISIBLE

        // Each enabled switch contributes a "from-to" time range
        val timesArray = JSONArray()
        // Each row is checked on its own. For example, switch1 on with "22:00" and "06:00" adds
        // "22:00-06:00". If no switch is checked, the empty array is still sent.
        if (switch1.isChecked) timesArray.put(
            et1from.text.toString() + "-" + et1to.text
        )
        if (switch2.isChecked) timesArray.put(
            et2from.text.toString() + "-" + et2to.text
        )
        if (switch3.isChecked) timesArray.put(
            et3from.text.toString() + "-" + et3to.text
        )
        if (DataHelper.checkInternetConnection(activity)) {
            val obj = JSONObject()
            obj.put("userId", activity.userId)
            obj.put("vehicleId", activity.vehicleId)
            obj.put("requestId", 17)
            obj.put("time", timesArray)
            val authToken =
                DataHelper.getDefaults(activity.applicationContext, "authToken")
            RequestManager.dnd(activity, "dndResponse", obj.toString(), authToken)
        } else {
            // The progress layout is hidden only on this branch. On the connected branch it stays
            // visible after onClick returns.
            lytProgress.visibility = View.GONE
            Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show()
        }
        // This runs on both branches. The safe call does nothing when the activity holds no popup.
        activity.dndPopup?.dismiss()
    }

}
