package com.elnevel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.GeofenceActivity
import com.elnevel.app.activity.NotificationActivity
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.GeofenceTrasitionService
import com.elnevel.app.service.MyFireBaseInstanceIDService
import com.elnevel.app.service.MyFirebaseMessagingService
import com.elnevel.backend.Backend
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Jobs 15, 18, 19 and 20: the notifications list, push messages, token refresh and geofence alerts. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest : BackendTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private fun posted(): List<Notification> = shadowOf(manager).allNotifications
    private fun Notification.texts() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE).toString(), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    /**
     * Date as the list prints it for a moment that many minutes ago; 90 gives the previous day's
     * date when run in the first 90 minutes after midnight.
     */
    private fun day(minutesAgo: Int) = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date(System.currentTimeMillis() - minutesAgo * 60_000L))

    private fun list(): NotificationActivity {
        val list = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // Waits until either the empty or offline message or the first row is in view.
        framesUntil { list.findViewById<View>(R.id.txtContext) != null || list.findViewById<RecyclerView>(R.id.rvNotifications).childCount > 0 }
        return list
    }

    @Test
    fun dashboardBadgeOpensNewestFirstList() {
        signIn(ADMIN, ADMIN_PASSWORD)
        val dashboard = Robolectric.buildActivity(AdminMainActivity::class.java).setup().get()
        // Waits for the unread count to load before opening the list.
        framesUntil { dashboard.findViewById<TextView>(R.id.txtNotificationsCount).text.toString() == "01" }
        dashboard.findViewById<View>(R.id.txtNotifications).performClick()
        val list = followStarted(dashboard) as NotificationActivity
        val rv = list.findViewById<RecyclerView>(R.id.rvNotifications)
        framesUntil { rv.childCount == 2 }
        // Newest first: the item from 50 minutes ago comes before the one from 90.
        assertEquals(listOf(day(50), "Bus 9 completed the trip", day(90), "Bus 8 has had no signal since morning"), visibleTexts(rv))
        fun color(row: Int) = rv.getChildAt(row).findViewById<TextView>(R.id.txtDesc).currentTextColor
        // The unread row is black, the read one faded; opening the list marks every item read on
        // the server.
        assertEquals(listOf(ContextCompat.getColor(app, R.color.black), ContextCompat.getColor(app, R.color.textColorBlackAlpha)), listOf(color(0), color(1)))
        assertTrue(Backend.account(ADMIN)!!.notifications.all { it.read })
    }

    @Test
    fun emptyListAndOffline() {
        signIn()
        Backend.account(PARENT)!!.notifications.clear()
        assertEquals(listOf("Notifications", "No Notifications yet."), visibleTexts(list().window.decorView))
        // With no active network the list shows the offline message.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals(listOf("Notifications", "No Internet connection!!"), visibleTexts(list().window.decorView))
    }

    private fun push(data: Map<String, String>, notification: RemoteMessage.Notification? = null): Notification? {
        // Cleared first so the last posted notification belongs to this message, and null means
        // none was posted.
        manager.cancelAll()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data, notification))
        return posted().lastOrNull()
    }

    @Test
    fun pushOpensNotificationsWithItsIds() {
        signIn()
        val n = push(mapOf("title" to "Bus 7", "msg" to "Bus 7 reached the stop", "userid" to "c101", "vehicleid" to "r1"))!!
        assertEquals(listOf("Bus 7", "Bus 7 reached the stop"), n.texts())
        // The intent the content PendingIntent was built from.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("c101", "r1"), listOf(open.getStringExtra("userid"), open.getStringExtra("vehicleid")))
    }

    @Test
    fun pushFallsBackAndNeedsSession() {
        signIn()
        // Title and text come from the notification part when the data has none; a userid on its
        // own is not passed on.
        val fromNotification = push(mapOf("userid" to "c101"), RemoteMessage.Notification("Trip", "Bus 7 started"))!!
        assertEquals(listOf("Trip", "Bus 7 started"), fromNotification.texts())
        assertFalse(shadowOf(fromNotification.contentIntent).savedIntent.hasExtra("userid"))
        // With neither source, fixed default texts are used.
        assertEquals(listOf("NeoTrack notification", "You have received a notification"), push(mapOf())!!.texts())
        DataHelper.clearDefaults(app)
        // Without a stored session nothing is posted.
        assertEquals(null, push(mapOf("title" to "Bus 7", "msg" to "Bus 7 reached the stop")))
    }

    @Test
    fun tokenRefreshStoresHasToken() {
        // Needs no signed-in user.
        Robolectric.buildService(MyFireBaseInstanceIDService::class.java).create().get().onTokenRefresh()
        assertEquals("true", DataHelper.getDefaults(app, "hasToken"))
    }

    private fun geofence(intent: Intent) {
        Robolectric.buildService(GeofenceTrasitionService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Extras in the form the service parses: the transition type and each fence as marshalled
     * parcel bytes.
     */
    private fun transition(type: Int, vararg fences: String) = Intent(app, GeofenceTrasitionService::class.java)
        .putExtra("com.google.android.location.intent.extra.transition", type)
        .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(fences.map {
            val fence = Geofence.Builder().setRequestId(it).setCircularRegion(12.9352, 77.6245, 200f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(0).setTransitionTypes(type).build() as Parcelable
            // The parcel is recycled after its bytes are taken.
            Parcel.obtain().run { fence.writeToParcel(this, 0); marshall().also { recycle() } }
        }))

    @Test
    fun geofenceEnterOpensItsMessage() {
        geofence(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "School", "Home"))
        idleUntil { posted().isNotEmpty() }
        // The title names the transition and joins the fence ids in their given order.
        assertEquals(listOf("Entering School, Home", "Geofence Notification Alert!"), posted()[0].texts())
        val open = shadowOf(posted()[0].contentIntent).savedIntent
        // The notification's intent carries its message into GeofenceActivity.
        val screen = Robolectric.buildActivity(GeofenceActivity::class.java, open).setup().get()
        assertEquals("Entering School, Home", screen.findViewById<TextView>(R.id.txtGeofenceMsg).text.toString())
    }

    @Test
    fun geofenceExitDwellAndError() {
        // Dwell posts nothing, so the only posted notification is the exit.
        geofence(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "School"))
        geofence(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "School"))
        idleUntil { posted().isNotEmpty() }
        assertEquals(listOf("Exiting School"), posted().map { it.texts()[0] })
        // An error code gives a toast instead of a notification.
        geofence(Intent(app, GeofenceTrasitionService::class.java).putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
        idleUntil { lastToast() == "GeoFence not available" }
    }
}
