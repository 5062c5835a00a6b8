/*
 * Sets up app-wide analytics when the process starts: it fetches remote config, creates the
 * Firebase Analytics and Crashlytics instances, registers itself for process lifecycle events and
 * initializes the trackers. All of these steps run inside one try block, so a failure part-way
 * through skips the steps after it. Foreground and background changes are written to DataHelper.
 * The logging helpers forward to the nullable Firebase fields, so they do nothing if startup
 * failed before a field was assigned.
 */
package com.elnevel.app.service

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elnevel.app.model.helper.AnalyticsTrackers
import com.elnevel.app.model.helper.DataHelper

class AnalyticsApplication : Application(), LifecycleObserver {
    var firebaseAnalytics: FirebaseAnalytics? = null
    var firebaseCrashlytics: FirebaseCrashlytics? = null

    override fun onCreate() {
        super.onCreate()
        // Any exception skips the remaining steps and only prints a stack trace, so startup goes
        // on without them.
        try {
            // Fetch Remote Config values
            FirebaseConfig.fetchRemoteConfigValues()
            FirebaseConfig.getAnalyticsCollectionTime()

            // Initialize FirebaseAnalytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics?.setAnalyticsCollectionEnabled(true)

            // Initialize Firebase Crashlytics
            firebaseCrashlytics = FirebaseCrashlytics.getInstance()

            // Register lifecycle observer for process lifecycle events
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)

            // Initialize AnalyticsTrackers and obtain the app tracker
            AnalyticsTrackers.initialize(this)
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        DataHelper.setAppisForeground(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        DataHelper.setAppisForeground(true)
    }
    fun logEvent(eventName: String, params: Bundle) {
        // Log event with extend_session parameter
        params.putInt("extend_session", 1)
        firebaseAnalytics?.logEvent(eventName, params)
    }

    fun setUserProperty(name: String, value: String) {
        firebaseAnalytics?.setUserProperty(name, value)
    }

    fun logException(value: Exception) {
        // Recorded as a non-fatal report; nothing is sent if Crashlytics was never assigned.
        firebaseCrashlytics?.recordException(value)
    }
}
