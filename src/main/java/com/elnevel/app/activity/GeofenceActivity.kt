package com.elnevel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elnevel.app.R

class GeofenceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geofence)

        findViewById<TextView>(R.id.txtGeofenceMsg).text = intent.getStringExtra(NOTIFICATION_MSG)
        findViewById<ImageButton>(R.id.btnBackGeofence).setOnClickListener { finish() }
    }

    companion object {
        private const val NOTIFICATION_MSG = "notificationMsg"

        /**
         * Intent opened by the geofence notification, carrying its message
         */
        fun makeNotificationIntent(context: Context, msg: String): Intent {
            val intent = Intent(context, GeofenceActivity::class.java)
            intent.putExtra(NOTIFICATION_MSG, msg)
            return intent
        }
    }
}
