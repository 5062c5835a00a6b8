// Stand-in for Firebase Analytics: keeps the logged events and user properties in memory (Firebase servers unreachable).
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    var isCollectionEnabled = true
        private set
    val events = mutableListOf<Pair<String, Bundle>>()
    val userProperties = mutableMapOf<String, String?>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (isCollectionEnabled) events.add(name to Bundle(params ?: Bundle()))
    }

    fun setUserProperty(name: String, value: String?) {
        // Stores null as a value; Firebase removes the property instead.
        if (isCollectionEnabled) userProperties[name] = value
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
