package com.elnevel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.SettingsActivity
import com.elnevel.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 22: NetworkManager tells the four main screens when the network goes and when it comes back. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest : BackendTest() {
    /**
     * Banner the screens show while offline; shows() looks for it anywhere in the window.
     */
    private val offline = "No internet connection!!"

    private fun shows(a: Activity) = offline in visibleTexts(a.window.decorView)

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)) = Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun eachMainScreenShowsLostNetwork() {
        signIn(ADMIN, ADMIN_PASSWORD)
        // Both screens stay open, so each must react to the change while running.
        val admin = listOf(start(AdminMainActivity::class.java), start(AdminMapActivity::class.java))
        network(false)
        assertEquals(listOf(true, true), admin.map { shows(it) })
        network(true)
        assertEquals(listOf(false, false), admin.map { shows(it) })
        // Switches to the default account for the parent screens.
        signIn()
        val settings = Intent(app, SettingsActivity::class.java).putExtra("userId", "c102").putExtra("vehicleId", "w1").putExtra("userName", "Arjun Kumar")
        val parent = listOf(start(ParentMainActivity::class.java), start(SettingsActivity::class.java, settings))
        network(false)
        assertEquals(listOf(true, true), parent.map { shows(it) })
        network(true)
        assertEquals(listOf(false, false), parent.map { shows(it) })
    }

    @Test
    fun dashboardRefreshesWhenNetworkReturns() {
        signIn()
        val a = start(ParentMainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { "Bus 7 - Morning started the trip" in visibleTexts(a.findViewById(R.id.recyclerView)) }
        network(false)
        // Renamed while offline, so seeing the new name proves the screen reloaded once the
        // network came back.
        Backend.route("r1")!!.name = "Bus 7 - Relief"
        network(true)
        idleUntil { "Bus 7 - Relief started the trip" in visibleTexts(a.findViewById(R.id.recyclerView)) }
        assertEquals(false, shows(a))
    }
}
