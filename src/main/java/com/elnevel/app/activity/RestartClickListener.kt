/*
 * Handles the restart button. When a connection is available, it asks for confirmation, and Yes
 * sends restart request 18 through RequestManager.restart under the tag "restartResponse". There
 * is no analytics event, no sent-flag check and no "Done" dialog. Every exception inside onClick
 * is caught and discarded.
 */
package com.elnevel.app.activity

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import org.json.JSONObject

internal class RestartClickListener(private val activity: SettingsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        try {
            // Connectivity is checked before the payload and the dialog are built. Without it,
            // only the toast is shown.
            if (DataHelper.checkInternetConnection(activity)) {
                val obj = JSONObject()
                obj.put("userId", activity.userId)
                obj.put("vehicleId", activity.vehicleId)
                obj.put("requestId", 18)
                val authToken = DataHelper.getDefaults(activity.applicationContext, "authToken")
                val alertDialogAreYouSure =
                    AlertDialog.Builder(
                        activity,
                        R.style.AlertDialogTheme
                    )
                // "No" and dismissing the dialog both send nothing.
                alertDialogAreYouSure
                    .setMessage("This will restart your watch. Are you sure to send this command?")
                    .setIcon(R.drawable.sure).setPositiveButton(
                        "Yes"
                    ) { _, _ ->
                        RequestManager.restart(activity, "restartResponse",
                            obj.toString(), authToken)
                    }
                    .setNegativeButton("No") { _, _ -> }
                alertDialogAreYouSure.show()
            } else {
                Toast.makeText(activity, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
        }
    }
}
