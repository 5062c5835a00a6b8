package com.elnevel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.RatingBar
import androidx.appcompat.widget.Toolbar
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.LoginWithMobileActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.SettingsActivity
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.HttpHandlerGET
import com.elnevel.app.service.FirebaseConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 6: the side menus, the rating and update popups and the help overlay. */
@RunWith(RobolectricTestRunner::class)
class MenuTest : BackendTest() {
    /**
     * Milliseconds in one day, used to backdate the stored install and rating times.
     */
    private val day = 86_400_000L

    @Before
    fun freshInstall() {
        // Cleared so open() waits for this test's profile load instead of finding one left by an
        // earlier test.
        DataHelper.arrUserMeta = null
        // Each test starts as if the app had just been installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
    }

    @After
    fun tearDown() {
        // Undoes setAppVersion so a raised remote version does not carry into later tests.
        FirebaseConfig.applyRemoteConfig()
    }

    /**
     * Advances the main looper's clock and runs the posted work that falls due in that time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun <T : Activity> open(type: Class<T>, mobile: String, password: String): T {
        signIn(mobile, password)
        val activity = Robolectric.buildActivity(type).setup().get()
        idleFor(1)
        // The screen is returned only after the user profile has loaded.
        idleUntil { DataHelper.arrUserMeta != null }
        return activity
    }

    private fun parent() = open(ParentMainActivity::class.java, PARENT, PARENT_PASSWORD)

    private fun tap(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        // Consumes the started activity, so each call sees only what this tap started; null if it
        // started none.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Simple class name of the screen each tap starts, in tap order, or null where nothing
     * started.
     */
    private fun opened(activity: Activity, vararg ids: Int) = ids.map { tap(activity, it)?.component?.className?.substringAfterLast('.') }

    private fun openMenu(activity: Activity, toolbarId: Int) {
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
    }

    /**
     * Null when no popup was shown or the latest one has been dismissed.
     */
    private fun popupTexts() = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.let { visibleTexts(it.contentView) }

    @Test
    fun parentMenuOpensItsScreens() {
        val main = parent()
        openMenu(main, R.id.toolbarMain)
        assertTrue(main.findViewById<View>(R.id.txtDashboard).isShown)
        // The dashboard item only closes the menu and starts no screen.
        assertNull(tap(main, R.id.txtDashboard))
        assertFalse(main.findViewById<View>(R.id.txtDashboard).isShown)
        assertEquals(listOf("AboutUsActivity", "ProfileActivity", "NotificationActivity", "ContactUsActivity"),
            opened(main, R.id.txtAbout, R.id.txtMyProfile, R.id.txtNotifications, R.id.txtContactUs))
        val settings = tap(main, R.id.txtMySettings)!!
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // Settings receives the signed-in child's id, route and name as extras.
        assertEquals(listOf("c101", "r1", "Anya Kumar"), listOf("userId", "vehicleId", "userName").map { settings.getStringExtra(it) })
    }

    @Test
    fun logoutEndsTheSession() {
        val main = parent()
        val token = DataHelper.getDefaults(app, "authToken")
        // Stored so the test can see logout clear it; -1 means no key.
        DatabaseHelper.addReturnBackKeyToDb(42, "menu_key")
        main.findViewById<View>(R.id.btnLogout).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginWithMobileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("", DataHelper.getDefaults(app, "authToken"))
        assertEquals(-1L, DatabaseHelper.getReturnKey("menu_key"))
        // The token from before logout must now be refused by the server.
        assertTrue(HttpHandlerGET.makeServiceCall(Constants.URL_PROFILE + "1.22", hashMapOf("Authorization" to token))!!.contains("401"))
    }

    @Test
    fun helpOverlayStepsThroughItsPages() {
        val main = parent()
        idleUntil { DataHelper.showHelpBtn }
        main.findViewById<View>(R.id.help).performClick()
        val overlay = main.findViewById<View>(R.id.overlayLayout)
        val pages = listOf(R.id.watch_layoutHelp, R.id.callLayoutHelp, R.id.currLocLayoutHelp, R.id.settingsLayoutHelp,
            R.id.mobLocLayoutHelp, R.id.mapLayersLayoutHelp, R.id.moreOptionsLayoutHelp)
        for (page in pages) {
            // Exactly one help page is visible at a time, in this order, and each tap on the
            // overlay moves to the next.
            assertEquals(listOf(page), pages.filter { main.findViewById<View>(it).visibility == View.VISIBLE })
            overlay.performClick()
        }
        // The tap after the last page hides the overlay.
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun ratingPopupFollowsInstallTimeAndRating() {
        val installs = app.getSharedPreferences("NeoTrackInstalls", 0)
        fun shownAfter(edit: () -> Unit = {}): List<String>? {
            edit()
            parent()
            // The prompt must appear within 11 seconds of the screen opening.
            idleFor(11)
            return popupTexts()
        }
        fun tapPopup(id: Int) = shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        // A fresh install gets no rating prompt.
        assertNull(shownAfter())
        assertEquals(listOf("Enjoying NeoTrack? Please rate us.", "Later", "Submit"),
            shownAfter { installs.edit().putLong("InstallTime", System.currentTimeMillis() - 4 * day).commit() })
        tapPopup(R.id.rateLater)
        // After "Later" the prompt stays away until the install time is backdated again.
        assertNull(shownAfter())
        assertEquals(3, shownAfter { installs.edit().putLong("InstallTime", System.currentTimeMillis() - 4 * day).commit() }!!.size)
        shadowOf(app).latestPopupWindow.contentView.findViewById<RatingBar>(R.id.ratingBar).rating = 3f
        tapPopup(R.id.submit_btn)
        // A rating of 3 ends with a thank-you toast.
        assertEquals("Thank you for your support!", lastToast())
        // After a submit the prompt stays away until the submit date is eight days back.
        assertNull(shownAfter())
        assertEquals(3, shownAfter { installs.edit().putLong("ratingSubmittedDate", System.currentTimeMillis() - 8 * day).commit() }!!.size)
        val main = parent()
        idleFor(11)
        shadowOf(app).latestPopupWindow.contentView.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        tapPopup(R.id.submit_btn)
        // A rating of 5 sends the user to the store page.
        assertEquals("http://play.google.com/store/apps/details?id=com.elnevel.app", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun updatePopupFollowsRemoteVersion() {
        // At the current version no update popup appears.
        assertNull(run { parent(); idleFor(6); popupTexts() })
        // Raised above the "Version 1.22" the menu shows, which brings the update popup.
        FirebaseConfig.setAppVersion(1.23)
        val main = parent()
        idleFor(6)
        assertEquals(listOf("A new version of NeoTrack is available.", "Maybe later", "Update now"), popupTexts())
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.update_now).performClick()
        assertEquals("http://play.google.com/store/apps/details?id=com.elnevel.app", shadowOf(main).nextStartedActivity.dataString)
        // "Update now" also dismisses the popup.
        assertNull(popupTexts())
    }

    @Test
    fun adminMenu() {
        val admin = open(AdminMainActivity::class.java, ADMIN, ADMIN_PASSWORD)
        openMenu(admin, R.id.toolbarAdmin)
        idleUntil { admin.findViewById<View>(R.id.cardCount).isShown }
        // "01" is the unread notification count shown next to its item.
        assertEquals(listOf("Meera Nair", "Dashboard", "My profile", "Notifications", "01", "About us", "Contact us", "Logout", "Version 1.22"),
            visibleTexts(admin.findViewById<View>(R.id.txtDashboard).parent as View))
        assertEquals(listOf("AboutUsActivity", "NotificationActivity", "ContactUsActivity"),
            opened(admin, R.id.txtAbout, R.id.txtNotifications, R.id.txtContactUs))
        admin.findViewById<View>(R.id.btnLogout).performClick()
        idleUntil { shadowOf(admin).peekNextStartedActivity() != null }
        assertEquals(LoginWithMobileActivity::class.java.name, shadowOf(admin).nextStartedActivity.component!!.className)
        assertEquals("", DataHelper.getDefaults(app, "authToken"))
    }
}
