package com.elnevel.app

import android.location.Location
import android.os.Looper
import android.view.View
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.PinBoardingPointActivity
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.backend.Backend
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** Job 16: pinning the child's boarding point on its route. */
@RunWith(RobolectricTestRunner::class)
class BoardingPointTest : BackendTest() {
    private lateinit var screen: PinBoardingPointActivity
    private lateinit var map: GoogleMap

    private val locale = Locale.getDefault()

    @Before
    fun noProfile() {
        // No profile is cached, so the dashboard must load it before the pin screen opens.
        DataHelper.arrUserMeta = null
    }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun dashboard(): ParentMainActivity {
        signIn()
        val main = Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { DataHelper.arrUserMeta != null }
        return main
    }

    private fun open(main: ParentMainActivity = dashboard()) {
        main.findViewById<View>(R.id.btnPinBoardingPoint).performClick()
        screen = followStarted(main) as PinBoardingPointActivity
        idleUntil { screen.findViewById<MapView>(R.id.map) != null }
        var ready: GoogleMap? = null
        screen.findViewById<MapView>(R.id.map).getMapAsync { ready = it }
        idleUntil { ready != null }
        map = ready!!
        idleUntil { screen.findViewById<View>(R.id.lytBoarding).visibility == View.GONE }
    }

    private fun route() = map.polylines.single().points
    private fun pin() = map.markers.single { it.title == "Boarding Point" }.position
    /**
     * Finds the route point nearest p by Location.distanceBetween.
     */
    private fun nearest(p: LatLng) = route().minByOrNull { FloatArray(1).also { d -> Location.distanceBetween(p.latitude, p.longitude, it.latitude, it.longitude, d) }[0] }!!
    /**
     * Rounds actual to six decimals, about 0.1 m, and compares the text forms.
     */
    private fun assertAt(expected: LatLng, actual: LatLng) = assertEquals(expected.toString(), LatLng(Math.round(actual.latitude * 1e6) / 1e6, Math.round(actual.longitude * 1e6) / 1e6).toString())

    private fun drag(dLat: Double): LatLng {
        val to = map.cameraPosition.target.let { LatLng(it.latitude + dLat, it.longitude) }
        map.moveCamera(CameraUpdateFactory.newLatLng(to))
        // Only runs the pending tasks that the camera move posted.
        idleUntil { true }
        return to
    }

    @Test
    fun pinSavedOnTheRoute() {
        open()
        val saved = Backend.child("c101")!!.boardingPoints[1]
        // The first two markers are home at the route start and school at its end.
        assertEquals(listOf("homeGrey" to route().first(), "schoolGrey" to route().last()), map.markers.take(2).map { it.title to it.position })
        assertEquals(171, route().size)
        // The stored boarding point appears snapped to its nearest route point.
        assertAt(nearest(LatLng(saved.lat, saved.lon)), pin())
        val moved = drag(0.001)
        assertAt(nearest(moved), pin())
        screen.findViewById<View>(R.id.btnSave).performClick()
        idleUntil { screen.isFinishing }
        assertEquals("Save Location Success", lastToast())
        val held = Backend.child("c101")!!.boardingPoints[1]
        assertAt(LatLng(held.lat, held.lon), pin())
    }

    @Test
    fun pinStaysWithin500mOfTheRoute() {
        // The German locale writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY)
        // With no stored point, the pin starts at the middle route point.
        Backend.child("c101")!!.boardingPoints.clear()
        open()
        assertAt(route()[route().size / 2], pin())
        // 0.003° of latitude is about 330 m, within 500 m, so the pin snaps to the nearest route
        // point.
        val good = nearest(drag(0.003))
        assertAt(good, pin())
        // 0.05° is about 5.5 km away, so the pin must stay where it was.
        drag(0.05)
        assertAt(good, pin())
        screen.findViewById<View>(R.id.btnSave).performClick()
        idleUntil { screen.isFinishing }
        val held = Backend.child("c101")!!.boardingPoints.single()
        assertAt(good, LatLng(held.lat, held.lon))
    }

    @Test
    fun failuresShowTheServersMessage() {
        val main = dashboard()
        open(main)
        // Changing the child's id makes the server reject the save, and the server's message is
        // shown.
        Backend.child("c101")!!.userid = "c999"
        screen.findViewById<View>(R.id.btnSave).performClick()
        idleUntil { lastToast() == "Unknown child" }
        assertEquals(false, screen.isFinishing)
        // Reopening fails too, since no route is found for c101 any more.
        open(main)
        assertEquals("No route found for this child", lastToast())
        assertEquals(listOf<Any>(), map.polylines)
        // a route without a recorded path: nothing to pin, so Save sends nothing
        Backend.child("c999")!!.userid = "c101"
        Backend.route("r1")!!.path = listOf()
        open(main)
        assertEquals("Error loading track data", lastToast())
        screen.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.lytBoarding).visibility)
    }
}
