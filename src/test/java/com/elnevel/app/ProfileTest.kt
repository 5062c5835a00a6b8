package com.elnevel.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.EditProfileActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.ProfileActivity
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 10 and 11: the profile of a parent or an admin, and editing the parent's. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : BackendTest() {
    @Before
    fun noProfile() {
        // DataHelper.arrUserMeta outlives each test, so it is cleared here; otherwise the wait in
        // profileFrom would pass at once on profile data left by an earlier test.
        DataHelper.arrUserMeta = null
    }

    private fun profileFrom(type: Class<out Activity>, mobile: String, password: String, ready: (Activity) -> Boolean = { true }): Activity {
        signIn(mobile, password)
        val main = Robolectric.buildActivity(type).setup().get()
        // Advancing the clock one second runs delayed work posted during the main screen's setup
        // before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // ready lets a caller also wait for its own screen data, such as the admin's vehicle list,
        // before the profile is opened.
        idleUntil { DataHelper.arrUserMeta != null && ready(main) }
        main.findViewById<View>(R.id.txtMyProfile).performClick()
        return followStarted(main)!!
    }

    private fun parentProfile() = profileFrom(ParentMainActivity::class.java, PARENT, PARENT_PASSWORD)

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun parentSeesDetailsAndChildren() {
        val profile = parentProfile()
        assertEquals(listOf("Profile", "Ravi Kumar", "9876543210", "12 MG Road, Bengaluru", "Children",
            "Anya Kumar", "[ Grade 3 ]", "KA-01-F-7007", "Arjun Kumar", "[ Grade 6 ]", "W-35-0001"),
            visibleTexts(profile.window.decorView))
    }

    @Test
    fun adminSeesSchoolAndVehicleCount() {
        val profile = profileFrom(AdminMainActivity::class.java, ADMIN, ADMIN_PASSWORD) {
            (it.findViewById<RecyclerView>(R.id.rvVehicles).adapter?.itemCount ?: 0) > 0
        }
        assertEquals(listOf("Profile", "Green Valley School", "9123456780", "Koramangala, Bengaluru", "School: ", "Green Valley School",
            "Total vehicles: ", "4"), visibleTexts(profile.window.decorView))
    }

    @Test
    fun editedProfileIsSavedAndReloaded() {
        val profile = parentProfile()
        profile.findViewById<View>(R.id.btnEditProfile).performClick()
        // The edit screen is started for a result, so it is taken from the result queue and its
        // result is handed back to the profile by hand further down.
        val request = shadowOf(profile).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        edit.findViewById<EditText>(R.id.txtEditParentName).setText("Ravi K")
        edit.findViewById<EditText>(R.id.txtEditAddress).setText("7 Park Street")
        val children = edit.findViewById<RecyclerView>(R.id.rvEditChildList)
        row(children, 0).findViewById<EditText>(R.id.txtChildName).setText("Anya K")
        row(children, 1).findViewById<EditText>(R.id.txtChildClass).setText("Grade 7")
        edit.findViewById<View>(R.id.btnSaveProfile).performClick()
        idleUntil { edit.isFinishing }
        // The profile screen is given this same code below through receiveResult.
        assertEquals(1, shadowOf(edit).resultCode)
        // The second row is child c102, so the class change must already be on the server before
        // the profile reloads.
        assertEquals("Grade 7", Backend.child("c102")!!.classStd)
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).resultCode, null)
        idleUntil { visibleTexts(profile.window.decorView).contains("Ravi K") }
        assertEquals(listOf("Profile", "Ravi K", "9876543210", "7 Park Street", "Children",
            "Anya K", "[ Grade 3 ]", "KA-01-F-7007", "Arjun Kumar", "[ Grade 7 ]", "W-35-0001"),
            visibleTexts(profile.window.decorView))
    }

    @Test
    fun failedSaveShowsServerMessage() {
        val profile = parentProfile()
        // Removing c102 after the profile has loaded means the edit screen still sends that child,
        // and the server rejects the save.
        Backend.account(PARENT)!!.children.remove("c102")
        profile.findViewById<View>(R.id.btnEditProfile).performClick()
        val edit = followStarted(profile)!!
        edit.findViewById<View>(R.id.btnSaveProfile).performClick()
        idleUntil { lastToast() != null }
        assertEquals("Unknown child c102", lastToast())
        // A failed save keeps the edit screen open.
        assertTrue(!edit.isFinishing)
    }
}
