/*
 * Turns geofencing events delivered as intents into notifications. For each intent, onHandleIntent
 * reads the GeofencingEvent. On error it shows a toast with text from getErrorString. On an enter
 * or exit transition it builds a summary with getGeofenceTrasitionDetails and passes it to
 * sendNotification, which posts the Notification built by createNotification.
 */
package com.elnevel.app.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.elnevel.app.R
import com.elnevel.app.activity.GeofenceActivity

class GeofenceTrasitionService : IntentService(GeofenceTrasitionService::class.java.simpleName) {
    /**
     * The channel created in sendNotification and the builder in createNotification both use this
     * ID; on Android O and later they must match for the notification to show.
     */
    internal var NOTIFICATION_CHANNEL_ID = "ElneVel_PUSH_NOTIFICATION"
    internal var NOTIFICATION_CHANNEL_NAME = "ElneVel"

    override fun onHandleIntent(intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            val errorMsg = getErrorString(geofencingEvent.errorCode)
            Toast.makeText(applicationContext, errorMsg, Toast.LENGTH_SHORT).show()
            return
        }
        val geoFenceTransition = geofencingEvent.geofenceTransition
        // Dwell and any other transition types are dropped here, so getGeofenceTrasitionDetails
        // only receives ENTER or EXIT.
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            val triggeringGeofences = geofencingEvent.triggeringGeofences
            val geofenceTransitionDetails = getGeofenceTrasitionDetails(geoFenceTransition, triggeringGeofences)
            sendNotification(geofenceTransitionDetails)
        }
    }

    /**
     * Joins the request IDs of the triggering geofences after a direction prefix; e.g. ENTER with
     * IDs home and work gives "Entering home, work", and an empty list gives just "Entering ".
     */
    private fun getGeofenceTrasitionDetails(geoFenceTransition: Int, triggeringGeofences: List<Geofence>): String {
        val triggeringGeofencesList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesList.add(geofence.requestId)
        }

        var status: String? = null
        if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering "
        else if (geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting "
        // The non-null assertion depends on the caller passing only ENTER or EXIT; any other value
        // would throw here.
        return status!! + TextUtils.join(", ", triggeringGeofencesList)
    }

    private fun sendNotification(msg: String) {
        val notificationIntent = GeofenceActivity.makeNotificationIntent(
                applicationContext, msg
        )
        val stackBuilder = TaskStackBuilder.create(this)
        // Adds the parent activities declared for GeofenceActivity, so pressing Back after tapping
        // the notification walks up that hierarchy.
        stackBuilder.addParentStack(GeofenceActivity::class.java)
        stackBuilder.addNextIntent(notificationIntent)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new transition
        // overwrites the extras of the previous one.
        val notificationPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(mChannel)
        }
        // The fixed ID 1 makes each transition replace the previous geofence notification instead
        // of adding another.
        notificationManager.notify(1, createNotification(msg, notificationPendingIntent))
    }

    private fun createNotification(msg: String, notificationPendingIntent: PendingIntent): Notification {
        val notificationBuilder = NotificationCompat.Builder(this)
        notificationBuilder
                .setSmallIcon(R.drawable.elnevel_marker)
                .setColor(Color.RED)
                .setContentTitle(msg)
                .setContentText("Geofence Notification Alert!")
                .setContentIntent(notificationPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
        return notificationBuilder.build()
    }

    /**
     * Maps three geofencing status codes to short messages; every other code falls back to
     * "Unknown error."
     */
    private fun getErrorString(errorCode: Int): String {
        when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> return "GeoFence not available"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> return "Too many GeoFences"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> return "Too many pending intents"
            else -> return "Unknown error."
        }
    }
}
