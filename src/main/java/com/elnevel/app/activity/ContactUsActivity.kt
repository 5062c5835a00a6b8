/*
 * Shows the contact details fetched from the server (website, phone, email and address) and turns
 * three of them into tappable actions. onCreate sets the fonts and sends RequestManager.contactUs
 * when online, naming contactUsResponse as the handler. It also attaches click listeners to the
 * email, phone and website views. contactUsResponse fills those views from the parsed reply. Each
 * listener reads its view's current text when tapped, so it uses the server values once they
 * arrive and the layout text before that. Every tap also logs an analytics event through one
 * shared Bundle.
 */
package com.elnevel.app.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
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
import com.elnevel.app.service.FirebaseConfig
import java.util.TimeZone

class ContactUsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        // Create a reference to the back button of the activity
        val btnBack = findViewById<View>(R.id.btnBack) as ImageButton

        // Set a click listener on that View
        btnBack.setOnClickListener { // The code in this method will be executed when the back button is clicked
            //Back Button
            finish()
        }

        // Fetch Firebase remote config values
        FirebaseConfig.fetchRemoteConfigValues()

        // One Bundle is shared by all three listeners. Each listener overwrites the
        // "button_events" key just before logging, so the logged value is the one set by the view
        // that was tapped.
        val bundle = Bundle() //Building analytics event parameters


        findViewById<TextView>(R.id.txtWebAddress).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        findViewById<TextView>(R.id.txtPhone).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        findViewById<TextView>(R.id.txtEmail).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        findViewById<TextView>(R.id.txtAddress).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        findViewById<TextView>(R.id.txtTitle).typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")

        // The stored timezone is preferred, and the device zone is used only when the stored value
        // is empty. Nothing is requested while offline.
        var timezone = DataHelper.getDefaults(this, "timezone") //Taking timezone
        val online = DataHelper.checkInternetConnection(this)
        if (online) {
            if (timezone.isEmpty()) {
                val tz = TimeZone.getDefault()
                timezone = tz?.id ?: "Asia/Kolkata"
            }
            RequestManager.contactUs(this, "contactUsResponse", timezone) //Server Request
        }

        //Email Button
        findViewById<TextView>(R.id.txtEmail).setOnClickListener {
            // Both values start empty so the mail can still be built when no user data is
            // available.
            var phoneNumber = ""
            bundle.putString("button_events", "emailContactus") //Setting event name in bundle

            val analyticsApp = application as AnalyticsApplication
            analyticsApp.logEvent("elnevel_button_events", bundle) //Log button click event

            var userName = ""
            try {
                // Only the first entry's profile is used. An empty list throws inside this try and
                // is logged, leaving both values empty. The inner try lets a failed phone read
                // keep the name already taken.
                if (DataHelper.arrUserMeta != null) {
                    val parentProfile = DataHelper.arrUserMeta!![0].userProfile
                    userName = parentProfile.parentName
                    try {
                        phoneNumber = parentProfile.phone
                    } catch (e: Exception) {
                        (this.application as AnalyticsApplication).logException(e)
                    }

                }
            } catch (e: Exception) {
                (this.application as AnalyticsApplication).logException(e)
            }

            try {
                // ACTION_SENDTO with a mailto: URI targets the address currently shown in the
                // email view.
                val emailStr = "mailto:" + findViewById<TextView>(R.id.txtEmail).text.toString() //Take Email
                val emailIntent = Intent(Intent.ACTION_SENDTO) //Intent for Sent to email
                emailIntent.data = Uri.parse(emailStr) //Insert EmailStr
                // The subject carries the user's phone, e.g. "Feedback - 12345", or just "Feedback
                // - " when the phone is unknown.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - $phoneNumber") //Subject Name
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi NeoTrack,\n\nQuery:<Please enter query here>," +
                        "\nPhone:$phoneNumber\nCallback:Yes/No\n\n\nRegards,\n $userName")
                // If no app can handle the intent, startActivity throws and the error is logged
                // instead of ending the screen.
                startActivity(emailIntent)
            } catch (e: Exception) {
                (this.application as AnalyticsApplication).logException(e)
                e.printStackTrace()
            }
        }
        //Phone Button
        findViewById<TextView>(R.id.txtPhone).setOnClickListener {
            bundle.putString("button_events", "callContactus") //Setting event name in bundle
            val analyticsApp = application as AnalyticsApplication
            analyticsApp.logEvent("elnevel_button_events", bundle) //Log button click event

            try {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // has to place the call.
                val dlIntent = Intent(Intent.ACTION_DIAL) //Open the dialer with the number
                dlIntent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.txtPhone).text.toString())
                startActivity(dlIntent)
            } catch (e: Exception) {
                (this.application as AnalyticsApplication).logException(e)
            }
        }
        //Website Link
        findViewById<TextView>(R.id.txtWebAddress).setOnClickListener {
            bundle.putString("button_events", "webContactus") //Setting event name in bundle
            val analyticsApp = application as AnalyticsApplication
            analyticsApp.logEvent("elnevel_button_events", bundle)

            try {
                val webIntent: Intent
                val urlString = "http://" + findViewById<TextView>(R.id.txtWebAddress).text.toString() //Taking Url Link from the website field
                val webpage = Uri.parse(urlString)
                webIntent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(webIntent)

            } catch (e: Exception) {
                (this.application as AnalyticsApplication).logException(e)
                e.printStackTrace()
            }
        }
        // Underlines the three tappable views so they read as links.
        findViewById<TextView>(R.id.txtEmail).paintFlags = findViewById<TextView>(R.id.txtEmail).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.txtPhone).paintFlags = findViewById<TextView>(R.id.txtEmail).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.txtWebAddress).paintFlags = findViewById<TextView>(R.id.txtEmail).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * Unlike the about screen's handler, this one only fills the four views and stores nothing.
     */
    fun contactUsResponse(response: String, msg: String) {
        try {
            val gson = GsonBuilder().create()
            val contactUs = gson.fromJson(response, ContactUs::class.java)

            // A failed status shows the server message if present, and otherwise a generic error.
            // A parse or data exception is logged and shows the same generic error.
            if (contactUs.status != null && contactUs.status == "success") {
                val userData = contactUs.data
                findViewById<TextView>(R.id.txtWebAddress).text = userData.website
                findViewById<TextView>(R.id.txtPhone).text = userData.phoneNumber
                findViewById<TextView>(R.id.txtEmail).text = userData.email
                findViewById<TextView>(R.id.txtAddress).text = userData.address
            } else if (contactUs.message != null) {
                Toast.makeText(this, contactUs.message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Error While Loading contact details", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            (this.application as AnalyticsApplication).logException(e)
            Toast.makeText(this, "Error While Loading contact details", Toast.LENGTH_LONG).show()
        }

    }

}
