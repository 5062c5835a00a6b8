/*
 * Shows notifications in a vertical list, loaded from the server with the stored authToken.
 * onCreate sends the request only when a connection is found. notificationResponse parses the
 * reply, binds an adapter and then calls checkEmptyView, which switches between the list and an
 * empty-state stub carrying a message. The offline path, a non-success status and a parse
 * exception each end in checkEmptyView with size 0, so a message is shown instead of a blank
 * screen.
 */
package com.elnevel.app.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.model.Notifications
import com.elnevel.app.model.adapter.NotificationsAdapter
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

/**
 *
 * This activity makes a network call to the server - gets a list of notifications
 * and shows them newest first
 *
 */
class NotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification)

        var rvNotifications = findViewById(R.id.rvNotifications) as RecyclerView
        rvNotifications.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        rvNotifications = findViewById(R.id.rvNotifications) as RecyclerView
        rvNotifications.setHasFixedSize(true)

        val authToken = DataHelper.getDefaults(this,"authToken")

        if (DataHelper.checkInternetConnection(this)){
            RequestManager.getNotifications(this,"notificationResponse",authToken)
        }else{
            // Without a connection no request is made and the empty view shows the offline
            // message.
            checkEmptyView(0,"No Internet connection!!")
        }

        var btnBack = findViewById(R.id.btnBackNotification) as ImageButton
        btnBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    fun notificationResponse(response: String,type: String){
        var notificationsData = emptyArray<Notifications.NotificationsData>()

        try {
            val notifications : Notifications = GsonBuilder().create().fromJson(response, Notifications::class.java)
            // Any status other than "success" shows the server message as a toast when there is
            // one, and the list is never bound.
            if (notifications.status != null && notifications.status.equals("success")) {
                notificationsData = notifications.data
            }else{
                if (notifications.message != null){
                    Toast.makeText(this,notifications.message,Toast.LENGTH_LONG).show()
                }
                checkEmptyView(0,"No Notifications yet.")
                return
            }
        }catch (e : Exception){
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on noti act - "+e.toString())
            checkEmptyView(0,"No Notifications yet.")
            return
        }
        try {
            // Reverses the parsed array in place before it reaches the adapter, e.g. [a, b, c] is
            // shown as c, b, a.
            notificationsData.reverse()
            val notificationsAdapter = NotificationsAdapter(notificationsData)
            var rvNotifications = findViewById(R.id.rvNotifications) as RecyclerView;
            rvNotifications.adapter = notificationsAdapter
        }catch (e : Exception){
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on noti act - "+e.toString())
        }
        // Size 0 shows the stub with the message; any other size shows the list.
        checkEmptyView(notificationsData.size,"No Notifications yet.")
    }

    /**
     * checks whether the notification list is empty
     *  - true: the view stub with the message is shown
     *  - else the recycler view is shown
     *
     * @param size list size
     * @param msg message to be shown
     */
    private fun checkEmptyView(size: Int,msg: String){
        try {
            // Setting a ViewStub to VISIBLE inflates its layout, and txtContext is looked up
            // afterwards so it can resolve to a view from that layout; if no view with the
            // viewStub id is found, nothing changes.
            if (findViewById(R.id.viewStub) as ViewStub? != null) {
                (findViewById(R.id.viewStub) as ViewStub?)?.visibility = if (size == 0) View.VISIBLE else View.GONE
                (findViewById(R.id.rvNotifications) as RecyclerView?)?.visibility = if (size == 0) View.GONE else View.VISIBLE;
                (findViewById(R.id.txtContext) as TextView?)?.setText(msg)
            }
        }catch (e : Exception){
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "Error on check ewmpty view")
        }
    }
}
