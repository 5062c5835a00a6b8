// Stand-in for Firebase Remote Config: serves the in-app defaults XML; every fetch fails (no Firebase server here).
package com.google.firebase.remoteconfig

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val values = mutableMapOf<String, String>()
    var configSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        configSettings = settings
    }

    fun setDefaults(resourceId: Int) {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        val parser = app.resources.getXml(resourceId)
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> value = parser.nextText()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "entry") {
                if (key != null) values[key] = value ?: ""
                key = null
                value = null
            }
        }
        parser.close()
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> =
        Tasks.forException(FirebaseException("Remote Config fetch failed: no Firebase server reachable"))

    /** Nothing was ever fetched, so there is nothing to activate. */
    fun activateFetched(): Boolean = false

    fun getString(key: String): String = values[key] ?: ""

    fun getLong(key: String): Long = values[key]?.trim()?.toLongOrNull() ?: 0L

    fun getDouble(key: String): Double = values[key]?.trim()?.toDoubleOrNull() ?: 0.0

    fun getBoolean(key: String): Boolean = values[key]?.trim()?.lowercase() in TRUE_VALUES

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
