// Stand-in for Firebase's FirebaseInstanceIdService: the service whose onTokenRefresh() is told of a new token.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
