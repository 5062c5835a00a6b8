// Stand-in for Firebase Instance ID: no FCM server can issue a token here, so the token stays null.
package com.google.firebase.iid

class FirebaseInstanceId private constructor() {
    val token: String? = null

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
