package com.elnevel.app.model.helper

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsTrackers private constructor(private val context: Context) {

    enum class Target {
        APP
    }

    private val trackers = HashMap<Target, FirebaseAnalytics>()

    @Synchronized
    fun get(target: Target): FirebaseAnalytics {
        return trackers.getOrPut(target) {
            when (target) {
                Target.APP -> FirebaseAnalytics.getInstance(context)
            }
        }
    }

    companion object {
        private var instance: AnalyticsTrackers? = null

        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) instance = AnalyticsTrackers(context)
        }

        @Synchronized
        fun getInstance(): AnalyticsTrackers {
            return instance ?: throw IllegalStateException("Call initialize() before getInstance()")
        }
    }
}
