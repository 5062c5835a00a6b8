package com.elnevel.app

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.activity.PhonebookActivity
import com.elnevel.app.activity.SettingsActivity
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The contacts app's answer to a pick: one phone row. */
class PickedContact : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query gets the same single row, so whatever contact URI a pick returns resolves to
     * this number and name.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME))
            .apply { addRow(arrayOf("919800077777", "Grandpa")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Jobs 12-14: watch settings, SOS numbers and phonebook for Arjun's watch w1. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : BackendTest() {
    private lateinit var ctl: ActivityController<SettingsActivity>
    /**
     * Read from Backend on each use, so assertions see what the server stored after a save.
     */
    private val w1 get() = Backend.route("w1")!!

    /** The dashboard's settings button for Arjun (c102) on his watch w1; waits for the settings load. */
    private fun open(): SettingsActivity {
        signIn()
        // Cleared so the wait below ends on this screen's own settings load, not on a value left
        // by an earlier test.
        DataHelper.dndTimes = null
        val intent = Intent(app, SettingsActivity::class.java)
            .putExtra("userId", "c102").putExtra("vehicleId", "w1").putExtra("userName", "Arjun Kumar")
        ctl = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        idleUntil { DataHelper.dndTimes != null }
        return ctl.get()
    }

    private fun reload() {
        DataHelper.dndTimes = null
        // The test relies on the resume loading the settings again; clearing dndTimes first makes
        // the wait see that new load.
        ctl.pause().resume()
        idleUntil { DataHelper.dndTimes != null }
    }

    private fun tap(a: Activity, id: Int) = tap(a.window.decorView, id)
    private fun tap(v: View, id: Int) = v.findViewById<View>(id).performClick()
    private fun popup() = shadowOf(app).latestPopupWindow.contentView
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun message(d: Dialog) = d.findViewById<TextView>(android.R.id.message).text.toString()
    private fun answer(yes: Boolean) {
        (dialog() as AlertDialog).getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun commands() = Backend.commands("w1").map { it["command"].asString }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun awaitToast(t: String) = idleUntil { lastToast() == t }

    private fun row(p: Activity, i: Int): View {
        val list = p.findViewById<RecyclerView>(R.id.contactsListview)
        // Rows off screen have no view holder, so the list is scrolled and laid out first; without
        // this the !! fails for a far row such as 9.
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun pickTime(field: View, h: Int, m: Int) {
        field.performClick()
        (dialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Job 12: schedule, do-not-disturb, shutdown, finder and restart from the settings screen reach the watch
    @Test
    fun watchSettings() {
        val s = open()
        assertEquals("Arjun Kumar", text(s.window.decorView, R.id.user))
        tap(s, R.id.locationScheduleLayout)
        // radioButton1 is the one checked when the popup first opens.
        assertEquals(true, popup().findViewById<RadioButton>(R.id.radioButton1).isChecked)
        tap(popup(), R.id.radioButton3)
        tap(popup(), R.id.ok)
        assertEquals("You will get updates every minute", lastToast())
        // radioButton3 is sent as 60 seconds, which the toast above calls every minute.
        idleUntil { DataHelper.frequency == 60 }
        assertEquals("60", w1.frequency)

        tap(s, R.id.dndLayout)
        val dnd = popup()
        // The first range comes from the stored settings; the second is filled by pickTime and
        // switched on with switch2, so it is sent too.
        assertEquals(listOf("08:30", "12:30"), listOf(text(dnd, R.id.et1from), text(dnd, R.id.et1to)))
        pickTime(dnd.findViewById(R.id.et2from), 18, 5)
        pickTime(dnd.findViewById(R.id.et2to), 20, 0)
        tap(dnd, R.id.switch2)
        tap(dnd, R.id.okdnd)
        awaitToast("Do not disturb times saved for Arjun's watch")
        // Ranges are sent as HH:mm-HH:mm, so the pick of 18 and 5 becomes 18:05.
        assertEquals(listOf("08:30-12:30", "18:05-20:00"), w1.dndTimes)

        for ((row, asked, done) in listOf(
            Triple(R.id.remoteShutdownLayout, "This will shutdown your watch.", "Remote shutdown command sent. Your watch will shut down."),
            Triple(R.id.watchFinderLayout, "This will ring your watch.", "Watch finder command sent. Your watch will ring now."),
            Triple(R.id.restartLayout, "This will restart your watch.", null))) {
            tap(s, row)
            assertEquals(true, message(dialog()).startsWith(asked))
            answer(true)
            if (done != null) assertEquals(done, message(dialog()))
        }
        awaitToast("Restart command sent to Arjun's watch")
        // The server records commands from background requests, so the test waits until all five
        // have arrived.
        idleUntil { commands().size == 5 }
        assertEquals(listOf("locationSchedule", "dnd", "shutdown", "finder", "restart"), commands())
    }

    // Job 13: stored SOS numbers shown, saved to the server and shown again after the next settings load
    @Test
    fun sosNumbers() {
        val s = open()
        tap(s, R.id.sosLayout)
        var sos = followStarted(s)!!
        val fields = listOf(R.id.sosNumber1, R.id.sosNumber2, R.id.sosNumber3)
        // The third field is empty because only two numbers are stored.
        assertEquals(listOf("919876543210", "919876500002", ""), fields.map { text(sos.window.decorView, it) })
        sos.findViewById<EditText>(R.id.sosNumber3).setText("919800011111")
        tap(sos, R.id.saveSos)
        awaitToast("SOS numbers saved for Arjun's watch")
        assertEquals(listOf("919876543210", "919876500002", "919800011111"), w1.sos)

        sos.finish()
        // The next settings load replaces what the screen held, so the third number shown after it
        // comes from the server.
        reload()
        tap(s, R.id.sosLayout)
        sos = followStarted(s)!!
        assertEquals("919800011111", text(sos.window.decorView, R.id.sosNumber3))
    }

    // Job 14: ten rows from the stored contacts, typed and picked contacts saved to the server
    @Test
    fun phonebook() {
        // The provider is registered under the contacts authority before the screen opens, so the
        // pick result is resolved through PickedContact.
        Robolectric.setupContentProvider(PickedContact::class.java, ContactsContract.AUTHORITY)
        val s = open()
        tap(s, R.id.phonebookLayout)
        val p = followStarted(s) as PhonebookActivity
        fun row(i: Int) = row(p, i)
        // The list always has ten rows; only rows with both a name and a number are saved.
        assertEquals(10, p.findViewById<RecyclerView>(R.id.contactsListview).adapter!!.itemCount)
        assertEquals(listOf("Mom", "919876500002"), listOf(text(row(0), R.id.name), text(row(0), R.id.number)))
        row(1).findViewById<EditText>(R.id.name).setText("Dad")
        row(1).findViewById<EditText>(R.id.number).setText("919800033333")
        tap(row(9), R.id.pickContact)
        val pick = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The URI's id does not matter, because PickedContact answers every query the same way.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertEquals(listOf("Grandpa", "919800077777"), listOf(text(row(9), R.id.name), text(row(9), R.id.number)))
        tap(p, R.id.savePhonebook)
        awaitToast("Phonebook saved for Arjun's watch")
        assertEquals(listOf("Mom 919876500002", "Dad 919800033333", "Grandpa 919800077777"), w1.contacts.map { "${it.name} ${it.phone}" })
    }

    // Empty SOS fields and phonebook rows without both name and number are left out
    @Test
    fun emptyEntriesAreNotSent() {
        val s = open()
        tap(s, R.id.sosLayout)
        val sos = followStarted(s)!!
        sos.findViewById<EditText>(R.id.sosNumber1).setText("")
        tap(sos, R.id.saveSos)
        awaitToast("SOS numbers saved for Arjun's watch")
        // The emptied first number is dropped rather than sent as an empty string, and the empty
        // third one is dropped as well.
        assertEquals(listOf("919876500002"), w1.sos)

        tap(s, R.id.phonebookLayout)
        val p = followStarted(s)!!
        // Row 0 loses its number, row 1 gets only a name and row 2 only a number, so no row has
        // both and nothing is saved.
        row(p, 0).findViewById<EditText>(R.id.number).setText("")
        row(p, 1).findViewById<EditText>(R.id.name).setText("Dad")
        row(p, 2).findViewById<EditText>(R.id.number).setText("919800033333")
        tap(p, R.id.savePhonebook)
        awaitToast("Phonebook saved for Arjun's watch")
        assertEquals(0, w1.contacts.size)
    }

    // Each schedule button sends its frequency and stays chosen; Cancel sends nothing
    @Test
    fun scheduleButtonsMapToModesAndStay() {
        val s = open()
        for ((button, freq) in listOf(R.id.radioButton2 to "3600", R.id.radioButton4 to "300", R.id.radioButton1 to "600")) {
            tap(s, R.id.locationScheduleLayout)
            tap(popup(), button)
            tap(popup(), R.id.ok)
            // Waiting on DataHelper.frequency shows the app took the new value before the server's
            // copy is checked.
            idleUntil { DataHelper.frequency == freq.toInt() }
            assertEquals(freq, w1.frequency)
            tap(s, R.id.locationScheduleLayout)
            assertEquals(true, popup().findViewById<RadioButton>(button).isChecked)
            tap(popup(), R.id.cancel)
        }
        // One command per OK: three OKs and three Cancels give three commands.
        assertEquals(3, commands().size)
    }

    // Only switched-on ranges are sent; Cancel sends nothing
    @Test
    fun dndSendsOnlySwitchedOnRanges() {
        val s = open()
        tap(s, R.id.dndLayout)
        // Cancel comes first; the single dnd command counted at the end shows that it sent
        // nothing.
        tap(popup(), R.id.canceldnd)
        tap(s, R.id.dndLayout)
        // Tapping switch1 turns off the stored range, so no range is left on and an empty list is
        // sent.
        tap(popup(), R.id.switch1)
        tap(popup(), R.id.okdnd)
        awaitToast("Do not disturb times saved for Arjun's watch")
        assertEquals(listOf<String>(), w1.dndTimes)
        assertEquals(listOf("dnd"), commands())
    }

    // "No" sends nothing; finder and shutdown refuse a second command for 30 s after one is accepted
    @Test
    fun finderAndShutdownAreSentOnceIn30Seconds() {
        val s = open()
        tap(s, R.id.restartLayout)
        answer(false)
        for ((row, title) in listOf(R.id.watchFinderLayout to "Watch finder", R.id.remoteShutdownLayout to "Remote shutdown")) {
            tap(s, row)
            answer(false)
            tap(s, row)
            answer(true)
            // The test waits for the screen's flag to drop after the command is accepted; from
            // then on a repeat tap within 30 s only reports the earlier send.
            idleUntil { !(if (row == R.id.watchFinderLayout) s.finderFlag else s.shutdownFlag) }
            tap(s, row)
            assertEquals("$title command already sent.", message(dialog()))
            // Thirty seconds of looper time lifts the block, so the next tap asks for confirmation
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            tap(s, row)
            assertEquals(true, message(dialog()).endsWith("Are you sure to send this command?"))
            answer(false)
        }
        assertEquals(listOf("finder", "shutdown"), commands())
    }

    // Without a network every command and save only says so
    @Test
    fun offlineSendsNothing() {
        val s = open()
        tap(s, R.id.sosLayout)
        val sos = followStarted(s)!!
        tap(s, R.id.phonebookLayout)
        val book = followStarted(s)!!
        // A null active network is what the app reads as being offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (row in listOf(R.id.watchFinderLayout, R.id.remoteShutdownLayout, R.id.restartLayout)) {
            // The toast is reset before each tap, so lastToast sees only that tap's message.
            ShadowToast.reset()
            tap(s, row)
            assertEquals("No Internet Connection", lastToast())
        }
        for ((row, ok) in listOf(R.id.locationScheduleLayout to R.id.ok, R.id.dndLayout to R.id.okdnd)) {
            ShadowToast.reset()
            tap(s, row)
            tap(popup(), ok)
            assertEquals("No Internet Connection", lastToast())
            // The progress view is never shown when nothing is sent.
            assertEquals(View.GONE, s.findViewById<View>(R.id.lytProgress).visibility)
        }
        tap(sos, R.id.saveSos)
        // The SOS and phonebook screens word this message in a different case from the settings
        // screen.
        assertEquals("No internet connection", lastToast())
        ShadowToast.reset()
        tap(book, R.id.savePhonebook)
        assertEquals("No internet connection", lastToast())
        // Two seconds let any delayed send run; none may reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf<String>(), commands())
    }
}
