/*
 * Decides the first screen at launch. navigate records the screen size, a log file name and a
 * device id in DataHelper, and it saves user and vehicle ids from a notification's extras. It then
 * starts the admin or parent main screen when an auth token is saved, or the mobile login screen
 * otherwise. When the network-state permission is missing, checkPermissions requests it and
 * navigate runs from onRequestPermissionsResult instead of onCreate.
 */
package com.elnevel.app.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.AnalyticsApplication

import java.util.Date

class SplashActivity : AppCompatActivity() {
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_NETWORK_STATE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // navigate is called here only when nothing needs requesting; otherwise the permission
        // callback reaches it.
        if (checkPermissions()) {
            navigate()
        }
    }

    private fun navigate() {
        // initLog is reset to "false" every time navigate runs.
        DataHelper.setDefaults(this, "initLog", "false")
        try {
            // getSize stores the display size in pixels; if it fails, the exception is logged and
            // DataHelper's sizes are left unchanged.
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            DataHelper.screenWidth = size.x
            DataHelper.screenHeight = size.y
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

        // Date().toString() puts the current date and time text, including spaces and colons, into
        // the file name.
        DataHelper.logFileName = "log" + Date().toString() + ".txt"
        val authToken = DataHelper.getDefaults(this, "authToken")
        val isAdmin = DataHelper.getDefaults(this, "isAdmin")

        try {
            // The id is written only when the saved value equals the empty string, so the first
            // stored ANDROID_ID is kept on later launches; if reading it throws, "livetest" is
            // stored instead.
            if (DataHelper.getDefaults(this, "DeviceId") == "") {
                DataHelper.setDefaults(this, "DeviceId", Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            DataHelper.setDefaults(this, "DeviceId", "livetest")
        }

        // The lowercase keys userid and vehicleid are saved under notification_ keys only when
        // both are present.
        val extras = intent.extras
        if (extras != null) {
            val userId = extras.getString("userid")
            val vehicleId = extras.getString("vehicleid")
            if (vehicleId != null && userId != null) {
                DataHelper.setDefaults(this, "notification_userId", userId)
                DataHelper.setDefaults(this, "notification_vehicleid", vehicleId)
            }
        }

        // Any non-empty saved token counts as signed in, and isAdmin must equal "true" exactly to
        // choose AdminMainActivity; finish removes the splash screen from the back stack.
        if (authToken.isNotEmpty()) {
            val i = Intent(this, if (isAdmin == "true") AdminMainActivity::class.java else ParentMainActivity::class.java)
            startActivity(i)
            finish()
        } else {
            val i = Intent(this, LoginWithMobileActivity::class.java)
            startActivity(i)
            finish()
        }
    }


    /**
     * Collects every permission that is not yet granted and requests them in one call with code
     * 100, returning false so that onCreate leaves navigation to the callback.
     */
    private fun checkPermissions(): Boolean {
        var allSuccess = true
        val permissionsToRequest = ArrayList<String>()
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allSuccess = false
                permissionsToRequest.add(permissions[i])
            }
        }
        if (!allSuccess) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 100)
        }
        return allSuccess
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 100) {
            // Only the first result is checked, and both branches call navigate, so a denial shows
            // a toast and then continues the same way.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigate()
            } else {
                Toast.makeText(this, "The app was not allow permission.", Toast.LENGTH_LONG).show()
                navigate()
            }
        }
    }
}
