/*
 * Holds app-wide mutable state as plain vars in a singleton object, alongside stateless helpers
 * for preferences, unit text, date and duration formatting, view animations, file logging and
 * watch status. All preference helpers use the private "NeoTrack" file except the help-screen set,
 * which is kept in "NeoTrackHelp". appendLog reads the "initLog" key through appContext, so
 * appContext must be set before anything is logged. The three status methods take a last-contact
 * time in milliseconds and a radio-button id. They get the interval from scheduleIdtoSheduleTime
 * and the date text from convertTimeStampToDate, and they also write the shared stationary and
 * offline flags.
 */
package com.elnevel.app.model.helper

import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager

import com.elnevel.app.R
import com.elnevel.app.model.Settings
import com.elnevel.app.model.Timezone
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.Vehicle

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DataHelper {

    /**
     * Read only by appendLog to reach the preference file; while it is null, getDefaults throws
     * inside appendLog and nothing is written.
     */
    var appContext: Context? = null
    var appInFgMap: Boolean = false
    var doCall: Boolean = false
    var offTrip: Boolean = false
    var showHelpBtn: Boolean = false
    var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    var arrUserMetaCopy: Array<UserMeta.UserMetaDetails>? = null
    var vehicleData: Vehicle.VehicleData? = null
    var dashboardHandlerRef: Handler? = null
    var runnableRef: Runnable? = null
    var startBgCall: Boolean = true
    var contacts: Array<Settings.SettingsData.DeviceSettings.Contact>? = null
    var seekbarGone: Boolean = false
    var frequency: Int = 0
    var dndTimes: Array<String>? = null
    var sos: Array<String>? = null
    var lastContactTime: Long = 0
    /**
     * Set by offlineStatus and stationaryOfflineStatus on each call that has a nonzero
     * last-contact time, so it reflects only the most recent check.
     */
    var offline: Boolean = false
    /**
     * Set by stationaryStatus and stationaryOfflineStatus; stationaryOfflineStatus never leaves
     * both this and offline true together.
     */
    var stationary: Boolean = false
    var appisForeground: Boolean = false

    // Screen Dimensions
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    /**
     * File name inside the NeoTrackLog directory; changing it sends later appendLog calls to a new
     * file and leaves earlier lines in the old one.
     */
    var logFileName: String = "log.txt"

    // Java-style accessors, the form the callers use
    @JvmName("putAppContext") fun setAppContext(value: Context?) { appContext = value }
    @JvmName("putAppInFgMap") fun setAppInFgMap(value: Boolean) { appInFgMap = value }
    @JvmName("putAppisForeground") fun setAppisForeground(value: Boolean) { appisForeground = value }
    @JvmName("readOffTrip") fun getOffTrip() = offTrip
    @JvmName("putOffTrip") fun setOffTrip(value: Boolean) { offTrip = value }
    @JvmName("readArrUserMeta") fun getArrUserMeta() = arrUserMeta
    @JvmName("putArrUserMeta") fun setArrUserMeta(value: Array<UserMeta.UserMetaDetails>?) { arrUserMeta = value }
    @JvmName("putArrUserMetaCopy") fun setArrUserMetaCopy(value: Array<UserMeta.UserMetaDetails>?) { arrUserMetaCopy = value }
    @JvmName("putContacts") fun setContacts(value: Array<Settings.SettingsData.DeviceSettings.Contact>?) { contacts = value }
    @JvmName("putSos") fun setSos(value: Array<String>?) { sos = value }
    @JvmName("putStartBgCall") fun setStartBgCall(value: Boolean) { startBgCall = value }
    @JvmName("putFrequency") fun setFrequency(value: Int) { frequency = value }

    /**
     * Returns false when there is no active network, and otherwise returns that network's
     * connected state; it reports only link state, not whether a server can be reached.
     */
    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * apply stages the change in memory and schedules a write, and commit then writes
     * synchronously, so the caller's thread waits for the disk write.
     */
    fun setDefaults(context: Context, key: String, value: String) {
        val prefs = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
        editor.commit()
    }

    fun setDefaultsInt(context: Context, key: String, value: Int) {
        val prefs = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
        editor.commit()
    }

    /**
     * Kept in a separate file from "NeoTrack", so clearDefaults leaves the viewed-help set intact.
     */
    fun setViewedHelpScreen(context: Context, helpList: MutableSet<String>) {
        val prefs = context.getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putStringSet("viewedHelpScreen", helpList)
        editor.apply()
        editor.commit()
    }

    /**
     * Removes every "NeoTrack" key, including "initLog", so appendLog writes nothing after a clear
     * until that key is set to "true" again.
     */
    fun clearDefaults(context: Context) {
        val prefs = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
        editor.commit()
    }

    /**
     * A missing key yields an empty string; a null context makes prefs null and the !! throws
     * NullPointerException.
     */
    fun getDefaults(context: Context?, key: String): String {
        val prefs = context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        return prefs?.getString(key, "")!!
    }

    /**
     * A missing key yields 0, so a stored 0 and an absent key look the same; a null context throws
     * as in getDefaults.
     */
    fun getDefaultsInt(context: Context?, key: String): Int {
        val prefs = context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
        return prefs?.getInt(key, 0)!!
    }

    fun toDip(context: Context, valueDips: Float): Float {
        // Adds 0.5 so that truncating the result rounds to the nearest pixel, e.g. 10 dp at
        // density 2.0 gives 20.5, which truncates to 21 pixels.
        return valueDips * context.resources.displayMetrics.density + 0.5f
    }

    fun getTimeStamp(): Long {
        // Whole seconds since the epoch, truncated; convertTimeStampToDate and the status methods
        // work in milliseconds, so this value needs scaling by 1000 before use there.
        return System.currentTimeMillis() / 1000
    }

    fun dpToPx(dp: Float, context: Context): Int {
        var dp = dp
        try {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // Multiplies by the display density, e.g. 4.5 dp at density 3.0 gives 13.5, which
            // toInt truncates to 13; if this throws, the unscaled dp value is truncated and
            // returned.
            dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        } catch (ex: Exception) {
        }
        return dp.toInt()
    }

    /**
     * Any exception from the service lookup or the hide call is swallowed, so the keyboard may
     * simply stay visible.
     */
    fun hideKeyboard(v: View, context: Context) {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (ex: Exception) {
        }
    }

    fun convertTimeStampToDate(timeStamp: String, format: String): String {
        try {
            val date = Date()
            // The string is read as epoch milliseconds; any non-numeric text throws here and the
            // method returns an empty string.
            date.time = timeStamp.toLong()
            return SimpleDateFormat(format, Locale.ENGLISH).format(date)
        } catch (e1: Exception) {

        }
        return ""
    }

    fun appendLog(text: String) {
        try {
            // Logging happens only when the stored "initLog" value is exactly "true"; any other
            // value or a missing key skips the whole write.
            if (getDefaults(DataHelper.appContext, "initLog") == "true") {
                val root = Environment.getExternalStorageDirectory()
                var logPath = root.absolutePath + "/NeoTrackLog/"
                val dir = File(logPath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // The directory is created on first use, and mkdirs failing is not checked; a
                // later write failure is caught below.
                logPath = dir.path + "/" + logFileName
                val logFile = File(logPath)
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile()
                    } catch (e: Exception) {
                    }
                }
                try {
                    //BufferedWriter for performance, true to set append to file flag
                    val buf = BufferedWriter(FileWriter(logFile, true))
                    buf.append(text)
                    buf.newLine()
                    buf.close()
                } catch (e: java.lang.Exception) {
                }
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    fun secondsToString(time: Double): String {
        // The units are built in milliseconds, so the input is read as milliseconds, e.g. 90000
        // gives 1 minute 30 seconds.
        val MIN = (60 * 1000).toLong()
        val HOUR = MIN * 60
        val DAY = HOUR * 24
        val WEEK = DAY * 7

        val week = (time / WEEK).toInt()
        val weekRemainder = time % WEEK
        val day = (weekRemainder / DAY).toInt()
        val dayRemainder = weekRemainder % DAY
        val hour = (dayRemainder / HOUR).toInt()
        val hourRemainder = dayRemainder % HOUR
        val min = (hourRemainder / MIN).toInt()
        val minRemainder = hourRemainder % MIN
        val sec = (minRemainder / 1000.0).toInt()

        // Only the two largest units are shown, and the second is dropped when it is zero. For
        // example, 3723000 ms splits into 1 h, 2 m and 3 s and prints "(1 h 2 m)", while 3600000
        // prints "(1 h)".
        if (week > 0) {
            return if (day > 0) {
                "($week w $day d)"
            } else {
                "($week w)"
            }
        } else if (day > 0) {
            return if (hour > 0) {
                "($day d $hour h)"
            } else {
                "($day d)"
            }
        } else if (hour > 0) {
            return if (min > 0) {
                "($hour h $min m)"
            } else {
                "($hour h)"
            }
        } else if (min > 0) {
            return if (sec > 0) {
                "($min m $sec sec)"
            } else {
                "($min m)"
            }
        } else {
            // Anything under a minute prints as seconds alone, so 0 and 999 ms both print "(0
            // sec)".
            return "($sec sec)"
        }
    }

    fun verticalAnimation(): Animation {
        val translateAnimation = TranslateAnimation(0f, 0f, 0f, 3f)
        translateAnimation.duration = 10000L
        // CycleInterpolator(10) repeats the 3-pixel shift ten times over the 10-second duration,
        // about one sway per second, and INFINITE keeps it running until the animation is cleared.
        translateAnimation.interpolator = CycleInterpolator(10f)
        translateAnimation.repeatCount = Animation.INFINITE
        return translateAnimation
    }

    fun horizontalAnimation(): Animation {
        val translateAnimation = TranslateAnimation(0f, 3f, 0f, 0f)
        translateAnimation.duration = 10000L
        translateAnimation.interpolator = CycleInterpolator(10f)
        translateAnimation.repeatCount = Animation.INFINITE
        return translateAnimation
    }

    fun alphaAnimation(): Animation {
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = 1000L
        alphaAnimation.startOffset = 20
        alphaAnimation.repeatMode = Animation.REVERSE
        // REVERSE alternates fade-in and fade-out, and ten repeats plus the first run give eleven
        // one-second passes.
        alphaAnimation.repeatCount = 10
        return alphaAnimation
    }

    fun kmphAndMphConversion(countryCode: String, speed: String): String {
        var speedText = " kmph"
        // The number is passed through unchanged; only the unit label depends on the code, with
        // exactly "US" giving mph and any other value giving kmph.
        if (countryCode == "US") {
            speedText = " mph"
        }
        return speed + speedText
    }

    fun milesAndKmsConversion(countryCode: String, distance: String): String {
        var speedText = " miles"
        // The distance is read as meters, e.g. 5000 becomes "3.1 miles" for "US" or "5 kms"
        // otherwise; "#.#" keeps at most one decimal and drops a trailing zero. Non-numeric text
        // throws NumberFormatException here for any country code.
        var distanceValue: String =
                DecimalFormat("#.#").format(distance.toDouble() * 0.00062137)

        if (countryCode != "US") {
            speedText = " kms"
            distanceValue =
                    DecimalFormat("#.#").format(distance.toDouble() / 1000)
        }
        return distanceValue + speedText
    }

    fun getLocalCountryCode(): String {
        try {
            // Despite the method name, the result is a time zone ID such as the device default,
            // used as is; the fallbacks are only for a null default or an exception.
            var localZone = "Asia/Kolkata"
            val localTimezone = TimeZone.getDefault()
            if (localTimezone != null) {
                localZone = localTimezone.id
            }
            return localZone
        } catch (e: Exception) {
            return Timezone.IN.zone
        }
    }

    fun stationaryStatus(lastContactTime: Long, scheduleId: Int): String {
        var notificationText = ""
        val timeStamp =
                convertTimeStampToDate(lastContactTime.toString(), "dd-MM-yyy hh:mm a")
        // Seconds elapsed since the last contact, which is given in milliseconds.
        val diff = (System.currentTimeMillis() - lastContactTime) / 1000

        val scheduleTime = scheduleIdtoSheduleTime(scheduleId)
        // Stationary windows begin at 60 seconds for the 60-second schedule and at 120 seconds for
        // the others. Each window ends, exclusive, at 1.5 times the interval, e.g. 300 seconds
        // with the 600 schedule is stationary, while 900 seconds is not.
        if (scheduleTime == 60 && diff > 60 && diff < 90) {
            notificationText = "Your watch is stationary since $timeStamp"
            stationary = true
        } else if (scheduleTime == 600 && diff > 120 && diff < 900) {
            notificationText = "Your watch is stationary since $timeStamp"
            stationary = true
        } else if (scheduleTime == 3600 && diff > 120 && diff < 5400) {
            notificationText = "Your watch is stationary since $timeStamp"
            stationary = true
        } else if (scheduleTime == 300 && diff > 120 && diff < 450) {
            notificationText = "Your watch is stationary since $timeStamp"
            stationary = true
        } else {
            // An unknown schedule id maps to 0 and matches no branch, so it clears the flag and
            // returns empty text.
            stationary = false
        }
        return notificationText
    }

    fun offlineStatus(lastContactTime: Long, scheduleId: Int): String {
        var timeStamp =
                convertTimeStampToDate(lastContactTime.toString(), "dd-MM-yyy hh:mm a")
        var diff = (System.currentTimeMillis() - lastContactTime) / 1000
        var notificationText = ""
        val scheduleTime = scheduleIdtoSheduleTime(scheduleId)
        // Offline means more than 1.5 times the interval has passed: 90, 900, 5400 or 450 seconds.
        // At exactly that value neither this method nor stationaryStatus matches.
        if (scheduleTime == 60 && diff > 90) {
            offline = true
            notificationText = "Your watch is offline since $timeStamp"
        } else if (scheduleTime == 600 && diff > 900) {
            offline = true
            notificationText = "Your watch is offline since $timeStamp"
        } else if (scheduleTime == 3600 && diff > 5400) {
            offline = true
            notificationText = "Your watch is offline since $timeStamp"
        } else if (scheduleTime == 300 && diff > 450) {
            offline = true
            notificationText = "Your watch is offline since $timeStamp"
        } else {
            offline = false
        }
        return notificationText
    }

    fun stationaryOfflineStatus(lastContactTime: Long, scheduleId: Int): String {
        var notificationText = ""
        // A zero last-contact time returns empty text and leaves both flags as they were from the
        // previous call.
        if (lastContactTime != 0L) {
            val timeStamp =
                    convertTimeStampToDate(lastContactTime.toString(), "dd-MM-yyy hh:mm a")
            val diff = (System.currentTimeMillis() - lastContactTime) / 1000

            val scheduleTime = scheduleIdtoSheduleTime(scheduleId)
            // Both flags are cleared before the checks, so at most one of them ends up true.
            stationary = false
            offline = false
            // Uses the same stationary windows and offline thresholds as the two methods above,
            // but the offline message wording differs from offlineStatus.
            if (scheduleTime == 60 && diff > 60 && diff < 90) {
                notificationText = "Your watch is stationary since $timeStamp"
                stationary = true
            } else if (scheduleTime == 60 && diff > 90) {
                notificationText = "No communication with your watch since $timeStamp"
                offline = true
            } else if (scheduleTime == 600 && diff > 120 && diff < 900) {
                notificationText = "Your watch is stationary since $timeStamp"
                stationary = true
            } else if (scheduleTime == 600 && diff > 900) {
                notificationText = "No communication with your watch since $timeStamp"
                offline = true
            } else if (scheduleTime == 3600 && diff > 120 && diff < 5400) {
                notificationText = "Your watch is stationary since $timeStamp"
                stationary = true
            } else if (scheduleTime == 3600 && diff > 5400) {
                notificationText = "No communication with your watch since $timeStamp"
                offline = true
            } else if (scheduleTime == 300 && diff > 120 && diff < 450) {
                notificationText = "Your watch is stationary since $timeStamp"
                stationary = true
            } else if (scheduleTime == 300 && diff > 450) {
                notificationText = "No communication with your watch since $timeStamp"
                offline = true
            } else {
                stationary = false
                offline = false
            }
        }
        return notificationText
    }

    /**
     * @return 1 if v2 is greater than v1
     * 0 if both versions are equal
     * -1 if v1 is greater than v2
     * -2 for wrong format
     */
    fun compareVersions(v1: String?, v2: String?): Int {
        // Check version is in proper form
        if (null == v1 || null == v2) return -2

        // A string that is empty or holds only whitespace and control characters counts as
        // malformed.
        if ("" == v1.trim { it <= ' ' }) return -2

        if ("" == v2.trim { it <= ' ' }) return -2

        // Check for full equality
        if (v1 == v2) return 0

        // Check if version strings are like "1.2"
        val regex = "\\d+\\.\\d+".toRegex()
        // Only the form digits-dot-digits is accepted, so "1.2.3" and "v1.2" return -2. Identical
        // strings have already returned 0 above, even when they would fail this check.
        if (!(regex.matches(v1) && regex.matches(v2))) return -2

        var versionsIntegers1: IntArray? = null
        var versionsIntegers2: IntArray? = null

        // Split the versions by .
        try {
            // Parts are compared as integers, so "2.10" against "2.9" gives -1 and "1.03" against
            // "1.3" gives 0. A part too large for Int throws NumberFormatException and returns -2.
            versionsIntegers1 = convertStringArrayToIntArray(v1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray())
            versionsIntegers2 = convertStringArrayToIntArray(v2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray())
        } catch (e: NumberFormatException) {
            return -2
        }

        if (2 == versionsIntegers1!!.size) {
            if (2 == versionsIntegers2!!.size) {
                // When the major of v1 is smaller, or the majors are equal and the minor of v1 is
                // smaller, control falls through to return 1, e.g. "1.5" against "2.0".
                if (versionsIntegers1[0] >= /* Major Version */ versionsIntegers2[0]) {
                    if (versionsIntegers1[0] > /* Major Version */ versionsIntegers2[0]) return -1 /* Major Version V1 is greater*/

                    if (versionsIntegers1[1] >= /* Minor Version Of V2*/ versionsIntegers2[1]) {
                        return if (versionsIntegers1[1] > /* Minor Version*/ versionsIntegers2[1])
                            -1 /* Minor Version of V1 > V2*/
                        else
                            0
                    }/* Complete Equality */
                }
                return 1
            }
        }
        return -2
    }

    @Throws(NumberFormatException::class)
    private fun convertStringArrayToIntArray(stringArray: Array<String>?): IntArray? {
        if (stringArray != null) {
            val result = IntArray(stringArray.size)

            for (i in stringArray.indices)
                result[i] = Integer.parseInt(stringArray[i])
            return result
        }
        return null
    }

    fun scheduleIdtoSheduleTime(scheduleId: Int):Int{
       // Maps the selected radio button's view id to a reporting interval in seconds, and any
       // other id to 0, which no status branch matches.
       return  when(scheduleId){
            R.id.radioButton1->600
            R.id.radioButton2->3600
            R.id.radioButton3->60
            R.id.radioButton4->300
            else->0
        }
    }

}
