package com.elnevel.app

import android.content.Intent
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.LoginWithMobileActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.SplashActivity
import com.elnevel.app.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the launcher routes by the stored session and keeps a notification's ids. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Not a BackendTest, so the install-time permissions are granted here.
     */
    @Before
    fun setUp() = grantInstallPermissions()

    private fun launch(intent: Intent = Intent(app, SplashActivity::class.java)): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun routesBySession() {
        // With no stored token, the launcher opens mobile login.
        assertEquals(LoginWithMobileActivity::class.java.name, launch())
        DataHelper.setDefaults(app, "authToken", "token-1")
        DataHelper.setDefaults(app, "isAdmin", "false")
        assertEquals(ParentMainActivity::class.java.name, launch())
        DataHelper.setDefaults(app, "isAdmin", "true")
        assertEquals(AdminMainActivity::class.java.name, launch())
    }

    @Test
    fun keepsNotificationIds() {
        // Ids from a notification's extras are kept in the defaults under notification_ keys.
        launch(Intent(app, SplashActivity::class.java).putExtra("userid", "u7").putExtra("vehicleid", "v3"))
        assertEquals("u7", DataHelper.getDefaults(app, "notification_userId"))
        assertEquals("v3", DataHelper.getDefaults(app, "notification_vehicleid"))
    }
}
