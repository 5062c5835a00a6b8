// Stand-in for Firebase Crashlytics: keeps recorded exceptions and custom keys in memory (Firebase servers unreachable).
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val exceptions = mutableListOf<Throwable>()
    val customKeys = mutableMapOf<String, String>()

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
