package com.elnevel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.HttpHandlerPOST
import com.elnevel.backend.Backend
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs the main looper until [condition] holds: the app's requests answer on background threads. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    // Uses the wall clock, not Robolectric's, because the answers come from real background
    // threads.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        // The short sleep gives those threads time to post their results before the next idle.
        Thread.sleep(20)
    }
}

/** Like [idleUntil], with the clock moving a frame at a time so layout runs while the server answers, as on a device. */
fun framesUntil(condition: () -> Boolean) =
    idleUntil { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); condition() }

/** ACCESS_NETWORK_STATE is a normal permission: Android grants it at install. */
fun grantInstallPermissions() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

/** Starts the activity that [from] started, as Android would; null when it started none. */
fun followStarted(from: Activity): Activity? {
    // Taking the intent removes it from the shadow's queue, so each started activity is followed
    // only once.
    val next: Intent = shadowOf(from).nextStartedActivity ?: return null
    return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The network goes or comes back, as the system tells the app. */
fun network(connected: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
    val detail = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
    shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state))
    // The broadcast lets receivers registered for connectivity changes react, as they do when the
    // system reports a change.
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
}

/** How many requests for [path] the backend stand-in has answered so far. */
fun served(path: String) = Backend.logFile.readLines().count { " /api/v2/$path" in it }

/** The texts a user sees on the screen, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
    // nothing.
    !view.isShown -> emptyList()
    // Blank texts are dropped, so empty fields do not appear in the lists the tests compare.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

const val PARENT = "919876543210"
const val PARENT_PASSWORD = "parent123"
const val ADMIN = "919123456780"
const val ADMIN_PASSWORD = "admin1234"

/** Each test starts from the backend stand-in's seed state on a device with the install-time permissions granted. */
abstract class BackendTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        Backend.start()
        Backend.reset()
        grantInstallPermissions()
        // tracks are kept from local midnight and the seeded trips began minutes ago: the device's clock reads near noon
        val east = (24 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 - 12
        // Etc/GMT zone names have the opposite sign: Etc/GMT-3 is three hours ahead of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(if (east > 0) "Etc/GMT-$east" else "Etc/GMT+${-east}"))
        // a device always has an ANDROID_ID; Robolectric's is unset
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** The requests still queued answer now, not in the next test after the backend's reset. */
    @After
    fun drainRequests() = repeat(5) {
        val done = CountDownLatch(1)
        // SERIAL_EXECUTOR runs tasks in order, so when this marker runs, every task queued before
        // it has finished. The loop repeats because results delivered on the main looper can queue
        // further requests.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        done.await(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A password login's outcome as the app stores it; the test's own call marks the account paid first. */
    fun signIn(mobile: String = PARENT, password: String = PARENT_PASSWORD): JSONObject {
        // Login answers an unpaid account with the payment failure and no token, so the account is
        // marked paid first.
        Backend.markPaid(mobile)
        val body = JSONObject().put("mobileNumber", mobile).put("password", password).toString()
        val data = JSONObject(HttpHandlerPOST.makeServiceCall(Constants.URL_LOGIN_PHONE, body, null, "POST")).getJSONObject("data")
        // The token is stored where the app reads it, so the screens a test opens send
        // authenticated requests.
        DataHelper.setDefaults(app, "authToken", data.getString("token"))
        DataHelper.setDefaults(app, "isAdmin", data.getBoolean("admin").toString())
        return data
    }
}
