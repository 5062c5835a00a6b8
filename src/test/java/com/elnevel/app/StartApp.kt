package com.elnevel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.elnevel.backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: launches the app as Android would, prints the screen it lands on and saves it as PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Backend.start()
        grantInstallPermissions()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class is the one named by the launcher intent, so the run starts where a
        // tap on the launcher icon would.
        var activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<out android.app.Activity>, launch).setup().get()
        // Each screen's started activity is followed until one starts none; that last one is the
        // screen that is printed and saved.
        while (true) activity = followStarted(activity) ?: break
        // The condition holds at once, so this returns after a single idle of the main looper.
        idleUntil(3000) { true }
        val screen = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName} - ${activity.title}")
        visibleTexts(screen).forEach { println("  $it") }
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        // With w360dp-h640dp at xhdpi (2 px per dp), the decor view is about 720 by 1280 px.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $png")
    }
}
