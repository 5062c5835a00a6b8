package com.elnevel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.activity.SplashActivity
import com.elnevel.app.activity.TimeFilterActivity
import com.elnevel.app.fragment.AdminMapViewFragment
import com.elnevel.app.model.Location
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.backend.Backend
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Jobs 7, 8 and 9: the admin's vehicle list, a vehicle's map and its history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminTest : BackendTest() {
    /**
     * Saved here so the zone changed by historyDrawsTheChosenWindow is restored after each test.
     */
    private val zone = TimeZone.getDefault()

    /** A fresh install: no tracks stored by an earlier test's trip. */
    @Before
    fun clearTracks() = DatabaseHelper.clearDatabase(app)

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Advances the main looper's clock by ms, running every task that falls due.
     */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun rows(a: Activity) = visibleTexts(a.findViewById(R.id.rvVehicles))
    /**
     * Each row gives a name and then a status, for the first school's vehicles in list order.
     */
    private val s1Rows = listOf("Bus 7 - Morning", "On Trip", "Bus 8", "Off Trip", "Bus 9 - Evening", "Yet To Start", "Bus 10", "Trip Completed")

    private lateinit var screen: ActivityController<AdminMainActivity>

    private fun dashboard(): AdminMainActivity {
        signIn(ADMIN, ADMIN_PASSWORD)
        screen = Robolectric.buildActivity(AdminMainActivity::class.java).setup()
        val a = screen.get()
        // Waits until all four of the first school's vehicles are laid out.
        framesUntil { a.findViewById<RecyclerView>(R.id.rvVehicles).childCount == 4 }
        return a
    }

    private fun tapVehicle(a: AdminMainActivity, name: String): Intent {
        val rv = a.findViewById<RecyclerView>(R.id.rvVehicles)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.txtVehicleName).text == name }.performClick()
        return shadowOf(a).nextStartedActivity
    }

    private fun openMap(name: String): AdminMapActivity {
        val intent = tapVehicle(dashboard(), name)
        return Robolectric.buildActivity(AdminMapActivity::class.java, intent).setup().get()
    }

    private fun fragment(map: AdminMapActivity) =
        map.supportFragmentManager.findFragmentById(R.id.lytMapContainerAdmin) as AdminMapViewFragment?

    /** The map once the live track is drawn with its distance and speed. */
    private fun tracked(map: AdminMapActivity): AdminMapViewFragment {
        framesUntil { fragment(map)?.getDrivenTripRoutes()?.isNotEmpty() == true && text(map, R.id.txtUserMessage).matches(Regex("Speed - [1-9].*")) }
        return fragment(map)!!
    }

    /**
     * Total distance is the sum of every point's di, formatted the way the app does for IN.
     */
    private fun km(points: List<Location>) = DataHelper.milesAndKmsConversion("IN", points.sumOf { it.di.toDouble() }.toFloat().toString())

    @Test
    fun dashboardListsVehiclesAndOpensOne() {
        val a = dashboard()
        val spinner = a.findViewById<Spinner>(R.id.spinnerItems)
        assertEquals(listOf("Green Valley School", "Lakeside Public School"),
            (0 until spinner.count).map { spinner.adapter.getView(it, null, spinner).findViewById<TextView>(R.id.txtChild).text })
        assertEquals("Green Valley School", a.findViewById<Toolbar>(R.id.toolbarAdmin).title)
        assertEquals(s1Rows, rows(a))
        // Yet To Start counts under the in-progress tab, so that tab shows 02 (Bus 7 and Bus 9).
        assertEquals(listOf("04", "02", "01", "01"),
            listOf(R.id.txtAllVehicles, R.id.txtOnTripInProgress, R.id.txtOnTripCompleted, R.id.txtOffTrip).map { text(a, it) })

        val intent = tapVehicle(a, "Bus 7 - Morning")
        assertEquals(AdminMapActivity::class.java.name, intent.component!!.className)
        assertEquals("919800000007", intent.getStringExtra("driverNumber"))
        assertTrue(intent.getBooleanExtra("showCallDriver", false))
        assertEquals(1, intent.getIntExtra("badgeCount", 0))
        assertEquals("r1", DataHelper.vehicleData!!.clientId)
        val map = Robolectric.buildActivity(AdminMapActivity::class.java, intent).setup().get()
        framesUntil { text(map, R.id.txtVehicleTitle) == "Bus 7 - Morning" }
        assertEquals("On Trip", text(map, R.id.txtType))
    }

    @Test
    fun tabsAndSearchNarrowTheList() {
        val a = dashboard()
        // The 100 ms lets the posted filter run before the rows are read.
        fun tab(id: Int) { a.findViewById<View>(id).performClick(); clock(100) }
        fun search(s: String) { a.findViewById<TextView>(R.id.etSearch).text = s; clock(100) }
        tab(R.id.lytOnTripCompleted)
        assertEquals(listOf("Bus 10", "Trip Completed"), rows(a))
        tab(R.id.lytOnTripProgress)
        assertEquals(listOf("Bus 7 - Morning", "On Trip", "Bus 9 - Evening", "Yet To Start"), rows(a))
        search("evening")
        assertEquals(listOf("Bus 9 - Evening", "Yet To Start"), rows(a))
        search("Bus 8")
        // No rows match, so only the empty-list message is visible.
        assertEquals(listOf("No vehicle here"), rows(a) + visibleTexts(a.findViewById(R.id.txtContext)))
        tab(R.id.lytOffTrip)
        assertEquals(listOf("Bus 8", "Off Trip"), rows(a))
        tab(R.id.lytAllVehicles)
        assertEquals(s1Rows, rows(a))
    }

    @Test
    fun listRefreshesOnTimerAndFollowsTheSchool() {
        val a = dashboard()
        Backend.route("r2")!!.name = "Bus 8A"
        // 30 s is one refresh period, and the renamed route must show without reopening the
        // screen.
        clock(30000)
        framesUntil { "Bus 8A" in rows(a) }

        a.findViewById<Spinner>(R.id.spinnerItems).setSelection(1)
        clock(100)
        assertEquals("Lakeside Public School", a.findViewById<Toolbar>(R.id.toolbarAdmin).title)
        clock(30000)
        framesUntil { "Bus 22" in rows(a) }
        assertEquals(listOf("Bus 21", "On Trip", "Bus 22", "Off Trip", "Bus 23 - Morning", "Yet To Start", "Bus 24", "Trip Completed"), rows(a))

        val intent = tapVehicle(a, "Bus 22")
        // The true default proves the extra is sent as false for Bus 22, not just missing.
        assertEquals(false, intent.getBooleanExtra("showCallDriver", true))
        val map = Robolectric.buildActivity(AdminMapActivity::class.java, intent).setup().get()
        framesUntil { text(map, R.id.txtVehicleTitle) == "Bus 22" && fragment(map)?.googleMap?.polylines?.isNotEmpty() == true }
        assertEquals("Off Trip", text(map, R.id.txtType))
        assertEquals(View.GONE, map.findViewById<View>(R.id.callBtn).visibility)
    }

    // One refresh chain however often the network comes back, and none once the screen is gone
    @Test
    fun listRefreshRunsOnceAndStopsWithTheScreen() {
        dashboard()
        // Counts the dashboard requests served while the clock advances ms.
        fun refreshes(ms: Long) = served("admin/dashboard/").let { before -> clock(ms); drainRequests(); served("admin/dashboard/") - before }
        // Dropping and restoring the network must not start a second refresh chain.
        network(false)
        network(true)
        assertEquals(1, refreshes(30000))
        // Once the screen is destroyed, a further 60 s must bring no request.
        screen.pause().stop().destroy()
        assertEquals(0, refreshes(60000))
    }

    // Opened without its vehicle in memory, as after the app was restarted under it, the map starts the app again
    @Test
    fun mapWithoutItsVehicleStartsTheAppAgain() {
        signIn(ADMIN, ADMIN_PASSWORD)
        // Clearing both fields matches a process that was restarted under the map screen.
        DataHelper.vehicleData = null
        DataHelper.runnableRef = null
        val map = Robolectric.buildActivity(AdminMapActivity::class.java).setup().get()
        clock(1000)
        assertEquals(SplashActivity::class.java.name, shadowOf(map).nextStartedActivity?.component?.className)
    }

    @Test
    fun vehicleMapTracksAndPlaysBack() {
        val map = openMap("Bus 7 - Morning")
        val frag = tracked(map)
        val stop = Backend.child("c101")!!.boardingPoints.last()
        framesUntil { frag.googleMap!!.markers.filter { it.title == "busStop" }.map { it.position } == listOf(LatLng(stop.lat, stop.lon)) }
        assertEquals("Bus 7 - Morning", text(map, R.id.txtVehicleTitle))
        assertEquals("On Trip", text(map, R.id.txtType))
        // The percentage runs from 1 to 99, with at most one decimal.
        assertTrue(text(map, R.id.txtPercentage), text(map, R.id.txtPercentage).matches(Regex("[1-9][0-9]?(\\.[0-9])?%")))
        assertTrue(text(map, R.id.txtETATime).matches(Regex("[01][0-9]:[0-5][0-9] [AP]M")))
        val track = ArrayList(frag.getDrivenTripRoutes())
        assertTrue(track.size > 30)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.notiColorAdmin).visibility)
        val drawn = frag.googleMap!!.polylines.map { it.points }
        // One drawn polyline must be exactly the live track.
        assertTrue(track.map { LatLng(it.lat, it.lon) } in drawn)
        assertTrue(frag.googleMap!!.markers.any { it.position == LatLng(track.last().lat, track.last().lon) })
        assertEquals("Speed - 18 kmph", text(map, R.id.txtUserMessage))
        assertEquals("Total Distance - ${km(track)}", text(map, R.id.txtKms))

        val seek = map.findViewById<SeekBar>(R.id.seekBar)
        // The seek bar has one step per track point.
        assertEquals(track.size, seek.max)
        seek.progress = 10
        val at = track[10]
        assertEquals(LatLng(at.lat, at.lon), frag.googleMap!!.markers.first { it.title == "busLive" }.position)
        // The duration label is the time of point 10 followed by " - ".
        assertEquals(DataHelper.convertTimeStampToDate(at.ti.toString(), "hh:mm aa") + " - ", text(map, R.id.txtDuration))
        assertEquals("18", text(map, R.id.txtKm))
        // The distance so far is the sum of di over points 0 to 9.
        framesUntil { text(map, R.id.txtTotalDistance) == km(track.take(10)) }

        map.findViewById<View>(R.id.callBtn).performClick()
        val dial = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The app puts a space after "tel:".
        assertEquals("tel: +919800000007", dial.data.toString())
    }

    /**
     * Opens the time filter, picks the day and the list positions for the hours, then hands the
     * result back to the map.
     */
    private fun filter(map: AdminMapActivity, pickDay: (Date) -> Boolean, fromHour: Int, toHour: Int, toMinute: Int) {
        map.findViewById<View>(R.id.btnTimeFilter).performClick()
        val request = shadowOf(map).nextStartedActivityForResult
        val tf = Robolectric.buildActivity(TimeFilterActivity::class.java, request.intent).setup().get()
        val grid = tf.findViewById<GridView>(R.id.gridCalendar)
        val day = (0 until grid.count).first { pickDay(grid.adapter.getItem(it) as Date) }
        grid.performItemClick(grid.adapter.getView(day, null, grid), day, 0)
        for ((id, pos) in listOf(R.id.lstFromHour to fromHour, R.id.lstToHour to toHour, R.id.lstToMinutes to toMinute)) {
            val list = tf.findViewById<ListView>(id)
            list.performItemClick(list.adapter.getView(pos, null, list), pos, 0)
        }
        tf.findViewById<View>(R.id.btnApplyTimeFilter).performClick()
        assertTrue(tf.isFinishing)
        shadowOf(map).receiveResult(request.intent, shadowOf(tf).resultCode, shadowOf(tf).resultIntent)
    }

    @Test
    fun historyDrawsTheChosenWindow() {
        // the admin's clock reads 12:30 now: the bus started at 12:27
        val now = System.currentTimeMillis()
        val noon = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
        // This is the zone offset that makes the local clock read 12:30 now. At 09:10 UTC it is +3
        // h 20 min. Values past ±12 h wrap by a day, so 00:10 UTC gives −11 h 40 min.
        val offset = ((noon.timeInMillis - now) % 86_400_000L).let { if (it > 43_200_000L) it - 86_400_000L else if (it <= -43_200_000L) it + 86_400_000L else it }
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Admin"))
        val map = openMap("Bus 7 - Morning")
        val frag = tracked(map)
        val live = ArrayList(frag.getDrivenTripRoutes())

        val today = Calendar.getInstance()
        // Today, from 12:00 to 12:28.
        filter(map, { Calendar.getInstance().apply { time = it }.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) }, 12, 12, 28)
        framesUntil { frag.getCurrentItemType() == Type.HISTORY && frag.googleMap!!.polylines.isNotEmpty() }
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(today.time)
        // Choosing minute 28 includes that whole minute, up to 12:28:59 local time.
        val window = live.filter { it.ti in f.parse("$day 12:00:00")!!.time..f.parse("$day 12:28:59")!!.time }
        // The window must be a real part of the trip: at least 20 points, but fewer than the live
        // track.
        assertTrue(window.size in 20 until live.size)
        assertEquals(window.map { LatLng(it.lat, it.lon) }, frag.googleMap!!.polylines.single().points)
        val date = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(today.time)
        assertEquals("$date - $date", text(map, R.id.txtCalSelDate))

        val strip = map.findViewById<RecyclerView>(R.id.rvCalenderDates)
        // The strip holds seven dates, and index 3, in the middle, is today, so the whole day
        // draws more points than the window.
        framesUntil { strip.childCount == 7 }
        strip.getChildAt(3).performClick()
        framesUntil { text(map, R.id.txtCalSelDate) == date && frag.googleMap!!.polylines.isNotEmpty() }
        assertTrue(frag.googleMap!!.polylines.single().points.size > window.size)
    }

    @Test
    fun historyOfADayWithoutDataSaysSo() {
        val map = openMap("Bus 7 - Morning")
        val frag = tracked(map)
        val today = Date()
        // Day 1 of this month, or day 2 when today is the 1st, so the chosen day is never today.
        filter(map, { it.month == today.month && it.date == if (today.date == 1) 2 else 1 }, 0, 23, 59)
        framesUntil { lastToast() == "No Data for given time" }
        assertTrue(frag.googleMap!!.polylines.isEmpty())
    }
}
