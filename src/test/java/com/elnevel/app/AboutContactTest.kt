package com.elnevel.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elnevel.app.activity.AboutUsActivity
import com.elnevel.app.activity.ContactUsActivity
import com.elnevel.app.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17: the about text and the contact details come from the server; the contact links open. */
@RunWith(RobolectricTestRunner::class)
class AboutContactTest : BackendTest() {
    /**
     * Returns the view's current text as a plain string.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aboutShowsFetchedThenCachedDescription() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        idleUntil { text(about, R.id.txtContent).isNotEmpty() }
        assertEquals("NeoTrack keeps parents and schools in touch with every school bus and child's watch.", text(about, R.id.txtContent))
        // The fetched text is also cached under "description".
        assertEquals(text(about, R.id.txtContent), DataHelper.getDefaults(app, "description"))
        DataHelper.setDefaults(app, "description", "Cached about text")
        // A second screen shows the cached text at setup, before any fetch has finished.
        val cached = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("Cached about text", text(cached, R.id.txtContent))
    }

    @Test
    fun contactShowsServerDetailsAndOpensLinks() {
        // With the Qatar timezone stored, the Qatar contact details are expected.
        DataHelper.setDefaults(app, "timezone", "Asia/Qatar")
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        idleUntil { text(contact, R.id.txtPhone).isNotEmpty() }
        assertEquals(listOf("Contact us", "+974 55501234", "qatar@neotrack.example", "neotrack.example/qa", "NeoTrack Systems, West Bay, Doha"),
            visibleTexts(contact.window.decorView))
        val opened = listOf(R.id.txtEmail, R.id.txtPhone, R.id.txtWebAddress).map {
            contact.findViewById<View>(it).performClick()
            shadowOf(contact).nextStartedActivity.let { intent -> intent.action to intent.dataString }
        }
        // The web address gains an http scheme, and the dialled number keeps its space.
        assertEquals(listOf(Intent.ACTION_SENDTO to "mailto:qatar@neotrack.example", Intent.ACTION_DIAL to "tel:+974 55501234",
            Intent.ACTION_VIEW to "http://neotrack.example/qa"), opened)
    }
}
