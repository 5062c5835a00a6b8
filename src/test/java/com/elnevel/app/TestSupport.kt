package com.elnevel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [condition] holds: the app's requests answer on background threads. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** ACCESS_NETWORK_STATE is a normal permission: Android grants it at install. */
fun grantInstallPermissions() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

/** Starts the activity that [from] started, as Android would; null when it started none. */
fun followStarted(from: Activity): Activity? {
    val next: Intent = shadowOf(from).nextStartedActivity ?: return null
    return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** The texts a user sees on the screen, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
