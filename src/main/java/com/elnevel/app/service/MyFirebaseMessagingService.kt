/*
 * Shows incoming Firebase Cloud Messaging messages as heads-up notifications that open
 * NotificationActivity. onMessageReceived turns the data map into a JSONObject for
 * sendMyNotification, which picks the title, body, user ID and vehicle ID. createNotification then
 * logs these through DataHelper and posts the notification, but only when a non-empty "authToken"
 * is stored. Each stage catches and prints its own exceptions, so a malformed message is dropped
 * without stopping the service.
 */
package com.elnevel.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elnevel.app.R
import com.elnevel.app.activity.NotificationActivity
import com.elnevel.app.model.helper.DataHelper

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Used both for the channel created in createNotification and for the builder's channel ID, so
     * the two agree.
     */
    private val NOTIFICATION_CHANNEL_ID = "NeoTrack_PUSH_NOTIFICATION"
    private val NOTIFICATION_CHANNEL_NAME = "NeoTrack"

    fun getNOTIFICATION_CHANNEL_ID():String{
        return NOTIFICATION_CHANNEL_ID
    }
    fun getNOTIFICATION_CHANNEL_NAME():String{
        return NOTIFICATION_CHANNEL_NAME
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        if (remoteMessage!= null) {
            try {
                var jsonObj = JSONObject(remoteMessage.data)
                sendMyNotification(jsonObj,remoteMessage)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }


    }

    private fun sendMyNotification(mydata: JSONObject,remoteMessage:RemoteMessage) {
        try{
            var title = "NeoTrack notification"
            var message = "You have received a notification"
            var userid = ""
            var vehicleid = ""
            // Title order: a non-empty data "title", else a non-empty notification-payload title,
            // else the default above; e.g. data title "" with payload title "Alert" yields
            // "Alert".
            try {
                if (mydata.has("title") && mydata.getString("title").length > 0) {
                    title = mydata.getString("title")
                } else {
                    if (remoteMessage.notification != null && remoteMessage.notification!!.title != null && remoteMessage.notification!!.title!!.length > 0) {
                        title = remoteMessage.notification?.title!!
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            // The body follows the same order using the data key "msg" and the payload body; a
            // failure here keeps the default and does not affect the title.
            try {
                if (mydata.has("msg") && mydata.getString("msg").length > 0) {
                    message = mydata.getString("msg")
                } else {
                    if (remoteMessage.notification != null && remoteMessage.notification!!.body != null && remoteMessage.notification!!.body!!.length > 0) {
                        message = remoteMessage.notification?.body!!
                    }
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

            if (mydata.has("userid")) {
                userid = mydata.getString("userid")
            }
            if (mydata.has("vehicleid")) {
                vehicleid = mydata.getString("vehicleid")
            }
            if (message.length > 0 && title.length > 0) {
                createNotification(title, message, userid, vehicleid)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    fun createNotification(title: String, message: String, userid: String, vehicleid: String) {
        try {
            val intent = Intent(this, NotificationActivity::class.java)
            // Extras are attached only when both IDs are non-empty; e.g. userid "7" with no
            // vehicleid opens NotificationActivity without either extra.
            if (userid.length > 0 && vehicleid.length > 0) {
                intent.putExtra("userid", userid)
                intent.putExtra("vehicleid", vehicleid)
            }
            DataHelper.appendLog("NOTIFICATION - msg-"+message+" title-"+title+" userid-"+userid+" vehicleid-"+vehicleid)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer message
            // replaces the extras that an older notification would open with.
            val pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = NotificationCompat.Builder(this)
            val bm = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
            builder.setContentTitle(title)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.parseColor("#CCCCCC"))
            }
            // On Android O and later the channel's IMPORTANCE_HIGH governs this instead.
            builder.setPriority(Notification.PRIORITY_MAX) //heads-up
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this again with an existing ID does not add a second channel, and the lights
            // settings only take effect when the channel is first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                mChannel.enableLights(true)
                mChannel.lightColor = Color.RED
                builder.setChannelId(NOTIFICATION_CHANNEL_ID)
                manager.createNotificationChannel(mChannel)
            }
            // With no stored auth token, the message is logged above but never shown.
            val authoken = DataHelper.getDefaults(this, "authToken")
            if (authoken.length > 0) {
                // The fixed ID 0 makes each message replace the one shown before; geofence alerts
                // use ID 1, so the two do not replace each other.
                manager.notify(0, builder.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
