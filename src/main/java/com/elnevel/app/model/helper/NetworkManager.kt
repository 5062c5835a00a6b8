/*
 * Watches connectivity changes for one activity and reports them to it through networkStatus. init
 * registers a broadcast receiver for the connectivity action. Each broadcast checks the active
 * network and calls dismissAlert when connected or showAlert otherwise. Those two methods pass
 * true or false to networkStatus on whichever of four known activity types the held activity is,
 * and do nothing for any other activity. destroyReceiver unregisters that same receiver, so it
 * pairs with init on the same activity.
 */
package com.elnevel.app.model.helper

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.activity.SettingsActivity

class NetworkManager constructor(var context: Activity) {

    /**
     * Created once per manager, so destroyReceiver unregisters the exact instance that init
     * registered.
     */
    private val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            var networkInfo: NetworkInfo? = null
            // If the system service is missing or is not a ConnectivityManager, the network is
            // treated as lost.
            if (manager is ConnectivityManager) {
                networkInfo = manager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    dismissAlert()
                } else {
                    showAlert()
                }
            } else {
                showAlert()
            }
        }
    }

    fun init() {
        try {
            isNetworkConnected();
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroyReceiver() {
        try {
            // Throws if the receiver is not registered, for instance when init failed or this runs
            // twice, and the catch keeps that from crashing.
            context.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isNetworkConnected(): Boolean {
        var result: Boolean
        try {
            val connectivityManager =  context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Counts a network that is still connecting as available, while the receiver requires
            // isConnected.
            result = activeNetwork?.isConnectedOrConnecting == true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        return result
    }

    fun showAlert() {
        try {
            if (context is ParentMainActivity) {
                (context as ParentMainActivity).networkStatus(false)
            }
            if (context is SettingsActivity) {
                (context as SettingsActivity).networkStatus(false)
            }
            if (context is AdminMapActivity) {
                (context as AdminMapActivity).networkStatus(false)
            }
            if (context is AdminMainActivity) {
                (context as AdminMainActivity).networkStatus(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissAlert() {
        try {
            // Restored status is only reported while the activity still has a window manager.
            if (context.windowManager != null) {
                if (context is ParentMainActivity) {
                    (context as ParentMainActivity).networkStatus(true)
                }
                if (context is AdminMapActivity) {
                    (context as AdminMapActivity).networkStatus(true)
                }
                if (context is AdminMainActivity) {
                    (context as AdminMainActivity).networkStatus(true)
                }
                if (context is SettingsActivity) {
                    (context as SettingsActivity).networkStatus(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
