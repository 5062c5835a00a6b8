package com.elnevel.app

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.fragment.ParentMapViewFragment
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.HttpHandlerPOST
import com.elnevel.app.service.AnalyticsApplication
import com.elnevel.backend.Backend
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 5: the parent dashboard loads the profile and draws the chosen route's tracking through BaseMapFragment. */
@RunWith(RobolectricTestRunner::class)
class ParentDashboardTest : BackendTest() {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val green get() = ContextCompat.getColor(app, R.color.colorGreenOntrip)

    @Before
    fun cleanDatabase() {
        DatabaseHelper.initDB(app)
        DatabaseHelper.clearDatabase(app)
    }

    private lateinit var screen: ActivityController<ParentMainActivity>

    private fun open(): ParentMainActivity {
        // Signs in only when no token is stored, so a test can sign in on its own first.
        if (DataHelper.getDefaults(app, "authToken").isEmpty()) signIn()
        // the process lifecycle, which Robolectric does not start, reports the app in the foreground
        (app as AnalyticsApplication).onAppForegrounded()
        screen = Robolectric.buildActivity(ParentMainActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(1))
        return screen.get()
    }

    /**
     * The map fragment must be the first fragment of the screen.
     */
    private val ParentMainActivity.map get() = supportFragmentManager.fragments[0] as ParentMapViewFragment
    private val ParentMainActivity.gmap: GoogleMap get() = map.googleMap!!
    private fun ParentMainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single() fails unless exactly one marker has that title.
     */
    private fun GoogleMap.at(title: String?) = markers.single { it.title == title }.position
    private fun GoogleMap.line(color: Int) = polylines.single { it.color == color }.points
    private fun List<Double>.latLng() = LatLng(this[0], this[1])
    private fun hhmm(ms: Any) = DataHelper.convertTimeStampToDate(ms.toString(), "hh:mm a")
    /**
     * Heartbeat commands the backend has received for the route.
     */
    private fun beats(route: String) = Backend.commands(route).count { it.get("command").asString == "heartbeat" }

    /** The route's tracking as the server answers a client that holds nothing yet. */
    private fun serverTracking(vehicle: String, userid: String): JSONObject {
        val body = JSONObject().put("vehicleId", vehicle).put("userid", userid).toString()
        val auth = hashMapOf("Authorization" to DataHelper.getDefaults(app, "authToken"))
        // The request names no last point, so the answer holds the whole track so far.
        val answer = JSONObject(HttpHandlerPOST.makeServiceCall(Constants.URL_USER_TRACKING, body, auth, "POST"))
        return answer.getJSONArray("data").getJSONObject(0).getJSONArray("routeTrackings").getJSONObject(0)
    }

    private fun JSONObject.points(trip: String) = getJSONObject(trip).getJSONArray("locations").let { l ->
        (0 until l.length()).map { LatLng(l.getJSONObject(it).getDouble("lat"), l.getJSONObject(it).getDouble("lon")) }
    }

    private fun ParentMainActivity.onTripDrawn() = idleUntil {
        // Drawn means both lines (driven and grey reference) and the child's marker are on the
        // map.
        map.googleMap?.polylines?.size == 2 && map.googleMap!!.markers.any { it.title == "Anya Kumar" }
    }

    @Test
    fun dashboardShowsChildsBusOnTrip() {
        val a = open()
        a.onTripDrawn()
        assertEquals(listOf("Anya Kumar", "Ravi Kumar", "KA-01-F-7007", "Bus 7 - Morning"),
            listOf(R.id.txtChildName, R.id.txtName, R.id.txtClassStandard, R.id.txtSpinnerTitle).map { a.text(it) })
        val server = serverTracking("r1", "c101")
        val driven = a.gmap.line(green)
        // The drawn line must be a prefix of the server's, which may have grown since.
        assertEquals(server.points("onTripData").take(driven.size), driven)
        // The child's marker sits on the last driven point.
        assertEquals(driven.last(), a.gmap.at("Anya Kumar"))
        val path = Backend.route("r1")!!.path
        val reference = a.gmap.line(ContextCompat.getColor(app, R.color.bgColorGrey3))
        // The grey line and the grey home and school markers span the route's full path.
        assertEquals(listOf(path.first().latLng(), path.last().latLng()), listOf(reference.first(), reference.last()))
        assertEquals(listOf(path.first().latLng(), path.last().latLng()), listOf(a.gmap.at("homeGrey"), a.gmap.at("schoolGrey")))
        // The coloured home marker is at the child's last boarding point.
        Backend.child("c101")!!.boardingPoints.last().let { assertEquals(LatLng(it.lat, it.lon), a.gmap.at("homeColor")) }
        val trip = server.getJSONObject("onTripData")
        val eta = trip.getJSONArray("eta")
        // Start, middle and end labels show the trip start and the first two ETAs.
        assertEquals(listOf(hhmm(trip.getString("startTime")), hhmm(eta.getJSONObject(0).getString("time")), hhmm(eta.getJSONObject(1).getString("time"))),
            listOf(R.id.txtStartProgressTime, R.id.txtMiddleProgressTime, R.id.txtEndProgressTime).map { a.text(it) })
        assertTrue(visibleTexts(a.findViewById(R.id.recyclerView)).contains("Bus 7 - Morning started the trip"))
    }

    @Test
    fun trackIsKeptAndOnlyNewPointsAreAdded() {
        val a = open()
        a.onTripDrawn()
        val first = a.gmap.line(green)
        // The drawn track is the one saved under the route and child key.
        assertEquals(first, DatabaseHelper.getTracks("r1_c101", Type.ON_TRIP, 0).map { LatLng(it.lat, it.lon) })
        // The return key holds the time of the last driven point.
        assertEquals(a.map.drivenTripRoutes.last().ti, DatabaseHelper.getReturnKey("r1_c101_key"))
        // Real time passes so the backend has newer points; looper time then runs the refresh.
        Thread.sleep(5500)
        looper.idleFor(Duration.ofSeconds(5))
        framesUntil { a.gmap.line(green).size > first.size }
        val later = a.gmap.line(green)
        assertEquals(serverTracking("r1", "c101").points("onTripData").take(later.size), later)
        // Destroyed and reopened: the saved track must come back with new points added after it.
        screen.pause().stop().destroy()
        val photos = served("photo/c101.png")
        val restarted = open()
        restarted.onTripDrawn()
        // The photo being fetched again marks the restarted screen's load as done.
        framesUntil { served("photo/c101.png") > photos }
        assertEquals(later, restarted.gmap.line(green).take(later.size))
    }

    @Test
    fun childPopupAndRouteSpinnerSwitchTracking() {
        val a = open()
        a.onTripDrawn()
        a.findViewById<View>(R.id.lytChildImage).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerViewTrip)
        // The popup list needs measure and layout before it binds view holders.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { a.map.googleMap!!.markers.any { it.title == "Arjun Kumar" } && a.text(R.id.lytNotificationsEmptyMessage).startsWith("Last seen") }
        val watch = Backend.route("w1")!!
        assertEquals(listOf("Arjun Kumar", watch.sno, watch.name), listOf(a.text(R.id.txtChildName), a.text(R.id.txtClassStandard), a.text(R.id.txtSpinnerTitle)))
        assertEquals(watch.path.last().latLng(), a.gmap.at("Arjun Kumar"))
        assertEquals(watch.sos, DataHelper.sos!!.toList())
        assertEquals(watch.contacts.map { it.name to it.phone }, DataHelper.contacts!!.map { it.name to it.phone })
        // A reporting frequency of 600 is expected alongside the DND times.
        assertEquals(watch.dndTimes to 600, DataHelper.dndTimes!!.toList() to DataHelper.frequency)
        assertTrue(a.text(R.id.statusLabelMsg).startsWith("Your watch is stationary since"))
        a.findViewById<Spinner>(R.id.spinnerBus).setSelection(1)
        val bus = Backend.route("r7")!!
        idleUntil { a.text(R.id.lytNotificationsEmptyMessage).startsWith("Trip starts at") }
        assertEquals(bus.name, a.text(R.id.txtSpinnerTitle))
        idleUntil { a.gmap.markers.any { it.title == "Arjun Kumar" && it.position == bus.path.first().latLng() } }
        // the heartbeat follows the child shown: Anya's bus gets no more
        val anyas = beats("r1")
        // Twenty seconds of heartbeats after switching must leave the first route's count
        // unchanged.
        looper.idleFor(Duration.ofSeconds(20))
        drainRequests()
        assertEquals(anyas, beats("r1"))
    }

    @Test
    fun watchOutOfTouchShowsNoCommunication() {
        // Set before sign-in and opening, so the first tracking answer already carries it.
        Backend.route("w1")!!.lastSeen = 20.0
        signIn()
        // Opens on the second child.
        DataHelper.setDefaultsInt(app, "childPosition", 1)
        val a = open()
        val since = DataHelper.convertTimeStampToDate(serverTracking("w1", "c102").getString("lastContactTime"), "dd-MM-yyy hh:mm a")
        idleUntil { a.text(R.id.statusLabelMsg) == "No communication with your watch since $since" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.statusLabel).visibility)
    }

    @Test
    fun seekBarPlaysTheDaysTrackBack() {
        val a = open()
        a.onTripDrawn()
        val track = a.map.drivenTripRoutes
        val bar = a.findViewById<SeekBar>(R.id.seekBarParent)
        // One seek step per driven point.
        assertEquals(track.size, bar.max)
        // Two moves check that the live marker follows the latest progress.
        bar.progress = 2
        bar.progress = 5
        assertEquals(LatLng(track[5].lat, track[5].lon), a.gmap.at("busLive"))
        assertEquals(hhmm(track[5].ti), a.text(R.id.seekbar_text).trim())
    }

    @Test
    fun heartbeatRepeatsAndMapButtons() {
        val a = open()
        a.onTripDrawn()
        idleUntil { beats("r1") > 0 }
        val first = beats("r1")
        looper.idleFor(Duration.ofSeconds(10))
        idleUntil { beats("r1") > first }
        a.findViewById<View>(R.id.btnMyLocation).performClick()
        assertEquals(a.gmap.at("Anya Kumar"), a.gmap.cameraPosition.target)
        a.findViewById<View>(R.id.btnMobLocation).performClick()
        // Without the permission the button requests fine location; once granted it enables the
        // my-location layer.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.findViewById<View>(R.id.btnMobLocation).performClick()
        assertTrue(a.gmap.isMyLocationEnabled)
        a.findViewById<View>(R.id.layers).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mapStyles).visibility)
        a.findViewById<View>(R.id.layers).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.mapStyles).visibility)
    }
}
