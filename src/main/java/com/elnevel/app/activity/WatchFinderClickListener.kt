/*
 * Handles the watch finder button. It logs an analytics event first. Then it either asks for
 * confirmation before sending finder request 11, or, when the activity's finderFlag is false,
 * shows an "Already sent!" dialog. Pressing Yes calls RequestManager.finder under the tag
 * "finderResponse" and at once shows a "Done" dialog. Every exception inside onClick is caught and
 * discarded.
 */
package com.elnevel.app.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication
import org.json.JSONObject

internal class WatchFinderClickListener(private val activity: SettingsActivity,
                                                private val params: Bundle?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            // This writes into the caller's Bundle itself, so the key stays in it after the click.
            params?.putString("button_events", "watchFinder")
            val applicationContext = activity.application as AnalyticsApplication
            // When params is null, the non-null assertion throws and the catch ends the click
            // without a dialog or request.
            applicationContext.logEvent("elnevel_button_events", params!!)
            // finderFlag is only read here. This class never changes it.
            if (activity.finderFlag) {
                val obj = JSONObject()
                obj.put("userId", activity.userId)
                obj.put("vehicleId", activity.vehicleId)
                obj.put("requestId", 11)
                val authToken = DataHelper.getDefaults(activity.applicationContext, "authToken")
                // Connectivity is checked at click time only, not again when Yes is pressed.
                if (DataHelper.checkInternetConnection(activity)) {
                    val alertDialogDone = AlertDialog.Builder(
                        activity,
                        R.style.AlertDialogTheme
                    )
                    val alertDialogAreYouSure =
                        AlertDialog.Builder(
                            activity,
                            R.style.AlertDialogTheme
                        )
                    alertDialogAreYouSure
                        .setMessage(
                            "This will ring your watch. Are you sure to send this command?"
                        )
                        .setIcon(R.drawable.sure).setPositiveButton(
                            "Yes"
                        ) { _, _ ->
                            RequestManager.finder(activity, "finderResponse",
                                obj.toString(), authToken)

                            // This dialog is shown as soon as the request call returns, without
                            // waiting for the "finderResponse" result.
                            alertDialogDone.setTitle("Done")
                                .setIcon(R.drawable.elnevel_done)
                                .setMessage("Watch finder command sent. Your watch will ring now.").show()
                        }
                        .setNegativeButton("No") { _, _ -> }
                    alertDialogAreYouSure.show()
                } else {
                    Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show()
                }
            } else {
                // This dialog only has a title, icon and message, with no buttons. It is reached
                // whenever finderFlag is false.
                AlertDialog.Builder(
                    activity,
                    R.style.AlertDialogTheme
                )
                    .setTitle("Already sent!")
                    .setIcon(R.drawable.elnevel_done)
                    .setMessage("Watch finder command already sent.").show()
            }
        } catch (e: Exception) {
        }
    }
}
