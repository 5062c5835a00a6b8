/*
 * Shows the about-us description, taking it from locally stored defaults when present and
 * otherwise asking the server for it. onCreate reads the "description" key. Only when that value
 * is empty and the device is online does it call RequestManager.contactUs, naming
 * contactUsResponse as the handler. contactUsResponse parses the reply with Gson, shows the
 * description and stores five contact fields. One of them is the same "description" key that
 * onCreate checks, so a later visit can skip the request.
 */
package com.elnevel.app.activity

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.model.ContactUs
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication
import java.util.TimeZone

class AboutUsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        // Create a reference to the back button of the activity
        val btnBack = findViewById<View>(R.id.btnBackAboutUs) as ImageButton

        // Set a click listener on that View
        btnBack.setOnClickListener { // The code in this method will be executed when the back button is clicked
            //Back Button
            finish()
        }
        val txtContent = findViewById<View>(R.id.txtContent) as TextView
        txtContent.typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        val strContent = DataHelper.getDefaults(this, "description")
        // A non-empty stored description is shown directly and no request is sent. If it is empty
        // and the device is offline, the view keeps its layout text.
        if (strContent != "") {
            val txt = findViewById<View>(R.id.txtContent) as TextView
            txt.text = strContent
        } else {
            if (DataHelper.checkInternetConnection(this)) {
                val tz = TimeZone.getDefault()
                // Falls back to the fixed zone id only when the default zone or its id is null.
                val timezone = tz?.id ?: "Asia/Kolkata"
                RequestManager.contactUs(this, "contactUsResponse", timezone)
            }
        }
    }

    /**
     * Handles the server response of the contact-us request and caches the received details.
     */
    fun contactUsResponse(response: String, msg: String) {
        try {
            val gson = GsonBuilder().create()
            val contactUs = gson.fromJson(response, ContactUs::class.java)
            // On success the view is updated and all five fields are saved. A failed status shows
            // the server message if one was sent, and otherwise a generic error.
            if (contactUs.status != null && contactUs.status == "success") {
                val userData = contactUs.data
                val txt = findViewById<View>(R.id.txtContent) as TextView
                txt.text = userData.description

                DataHelper.setDefaults(this@AboutUsActivity, "phoneNumber", userData.phoneNumber)
                DataHelper.setDefaults(this@AboutUsActivity, "email", userData.email)
                DataHelper.setDefaults(this@AboutUsActivity, "website", userData.website)
                DataHelper.setDefaults(this@AboutUsActivity, "description", userData.description)
                DataHelper.setDefaults(this@AboutUsActivity, "address", userData.address)
            } else if (contactUs.message != null) {
                Toast.makeText(this, contactUs.message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Error While Loading information", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            // Any exception while parsing or reading the reply, for example a missing data object,
            // is logged before the generic error toast.
            Toast.makeText(this, "Error While Loading information", Toast.LENGTH_LONG).show()
        }
    }
}
