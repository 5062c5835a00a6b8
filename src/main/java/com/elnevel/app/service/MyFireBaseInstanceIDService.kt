/*
 * On each token refresh, reads the current Firebase instance ID token and stores "true" under
 * "hasToken" through DataHelper; any exception is only printed.
 */
package com.elnevel.app.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.elnevel.app.model.helper.DataHelper

class MyFireBaseInstanceIDService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        try {
            FirebaseInstanceId.getInstance().token
            DataHelper.setDefaults(this, "hasToken", "true");
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
