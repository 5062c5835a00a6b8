/*
 * Lets a user enter a mobile number with a country picker and send it for an OTP login, keeping a
 * timezone string in step with the chosen country. The timezone field starts from DataHelper's
 * local country code and is replaced from the picker's starting code and on each picker change. It
 * is sent with the contact-us request in onCreate and saved on login. contactUsResponse stores the
 * returned contact details, and the support tap reads the stored phone number back.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.hbb20.CountryCodePicker
import com.elnevel.app.R
import com.elnevel.app.model.ContactUs
import com.elnevel.app.model.CountryCode
import com.elnevel.app.model.Timezone
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication
import com.elnevel.app.service.FirebaseConfig

class LoginWithMobileActivity : LoginBaseActivity() {

    /**
     * Shared by the picker listener, the login save and the support fallback; empty only until
     * onCreate assigns it.
     */
    var timezone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_login_mobile)
        DataHelper.setAppContext(this)
        setProgressView(findViewById(R.id.lytProgress) as RelativeLayout)

        FirebaseConfig.fetchRemoteConfigValues()
        // paymentUrl is read once here, right after the fetch call, and the click listener at the
        // end of onCreate opens that captured value.
        val paymentUrl = FirebaseConfig.getPayment_url()
        val make_payment = FirebaseConfig.getMake_payment()
        val makePayment = findViewById(R.id.makePayment) as TextView
        makePayment.setText(make_payment)

        //getting local country code
        timezone = DataHelper.getLocalCountryCode()

        val countryCodePicker = findViewById(R.id.countryCodePicker) as CountryCodePicker
        // A var so the change listener can overwrite it; the when block below reads it once, with
        // the picker's starting code.
        var countryCode = countryCodePicker.selectedCountryCodeAsInt //getting code as int value

        countryCodePicker.setOnCountryChangeListener(CountryCodePicker.OnCountryChangeListener {
            countryCode = (findViewById(R.id.countryCodePicker) as CountryCodePicker).selectedCountryCodeAsInt //getting code as int value
            (findViewById(R.id.etMobileNumber) as EditText).setText("")
            // The timezone is reset to the local code first, so a country not listed keeps that
            // value and also keeps the previous length filter; e.g. choosing QA sets an
            // 8-character limit and Timezone.QA.zone.
            timezone = DataHelper.getLocalCountryCode()
            when (countryCode) {
                CountryCode.IN.value -> {
                    //maximum length for input field \ edit text
                    setEditTextMaxLength(10)
                    timezone = Timezone.IN.zone
                }
                CountryCode.QA.value -> {
                    setEditTextMaxLength(8)
                    timezone = Timezone.QA.zone
                }
                CountryCode.MY.value -> {
                    setEditTextMaxLength(9)
                    timezone = Timezone.MY.zone
                }
                CountryCode.SG.value -> {
                    setEditTextMaxLength(8)
                    timezone = Timezone.SG.zone
                }
                CountryCode.US.value -> {
                    setEditTextMaxLength(10)
                    timezone = Timezone.US.zone
                }
                CountryCode.DE.value -> {
                    setEditTextMaxLength(11)
                    timezone = Timezone.DE.zone
                }
                CountryCode.PH.value -> {
                    setEditTextMaxLength(10)
                    timezone = Timezone.PH.zone
                }
            }
        })

        // Maps the starting country to a timezone without setting an input length; an unlisted
        // code leaves the local country code.
        when (countryCode) {
            CountryCode.IN.value -> timezone = Timezone.IN.zone
            CountryCode.QA.value -> timezone = Timezone.QA.zone
            CountryCode.SG.value -> timezone = Timezone.SG.zone
            CountryCode.MY.value -> timezone = Timezone.MY.zone
            CountryCode.US.value -> timezone = Timezone.US.zone
            CountryCode.DE.value -> timezone = Timezone.DE.zone
            CountryCode.PH.value -> timezone = Timezone.PH.zone
        }
        // The name argument matches contactUsResponse below; with no connection nothing is stored
        // and the support tap uses the built-in numbers.
        if (DataHelper.checkInternetConnection(this))
            RequestManager.contactUs(this, "contactUsResponse", timezone)

        makePayment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl))
                startActivity(i)
            }
        })
    }

    /**
     * Replaces every filter on the number field with one LengthFilter, e.g. length 10 stops input
     * at the tenth character.
     */
    fun setEditTextMaxLength(length: Int) {
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(length)
        val etMobileNumber = findViewById(R.id.etMobileNumber) as EditText
        etMobileNumber.setFilters(FilterArray)
    }

    fun onClick(view: View) {
        if (view.id == R.id.btnLogin) {
            //saving timezone
            DataHelper.setDefaults(this, "timezone", timezone)

            // The timezone is saved before this check, so it is stored even when the tap is
            // ignored because responseCame is false.
            if (responseCame) {
                val etMobilNumber = findViewById(R.id.etMobileNumber) as EditText
                if (etMobilNumber.text.toString().length == 0) {
                    Toast.makeText(this, "Enter mobile number!", Toast.LENGTH_LONG).show()
                    return
                }

                val progressViewLyt = findViewById(R.id.lytProgress) as RelativeLayout
                progressViewLyt.visibility = View.VISIBLE

                val countryCode = findViewById(R.id.countryCodePicker) as CountryCodePicker
                val ccp = countryCode.selectedCountryCode
                DataHelper.hideKeyboard(view, this)
                isResend = false
                // Clearing responseCame makes further login taps skip this branch until it is set
                // true again.
                responseCame = false

                val etMobileNumber = findViewById(R.id.etMobileNumber) as EditText
                // The picker's code and the typed digits are joined with no separator, e.g. "974"
                // and "12345678" give "97412345678".
                sendOTP(ccp + etMobileNumber.text.toString())
            }
        } else if (view.id == R.id.txtLoginWithCredentials) {
            startActivity(Intent(this, LoginWithCredentialsActivity::class.java))
        } else if (view.id == R.id.txtNeedSupport) {
            var phoneNumber = ""

            val intent = Intent(Intent.ACTION_DIAL)

            phoneNumber = DataHelper.getDefaults(this, "phoneNumber")
            // Only an empty stored number picks a fallback, and any timezone other than QA gets
            // the same number as IN.
            if (phoneNumber.length == 0) {
                if (Timezone.IN.zone == timezone) {
                    phoneNumber = "+91 55555 01234"
                } else if (Timezone.QA.zone == timezone) {
                    phoneNumber = "+974 55501234"
                } else {
                    phoneNumber = "+91 55555 01234"
                }
            }


            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            intent.data = Uri.parse("tel:" + phoneNumber)
            startActivity(intent)
        }
    }

    fun contactUsResponse(response: String, msg: String) {
        try {
            val contactUs: ContactUs = GsonBuilder().create().fromJson(response, ContactUs::class.java)
            // Defaults are written only for a status of exactly "success"; a parse error or any
            // other exception is logged and earlier saved values stay as they were.
            if (contactUs.status != null && contactUs.status.equals("success")) {
                val data = contactUs.data
                DataHelper.setDefaults(this, "phoneNumber", data.phoneNumber)
                DataHelper.setDefaults(this, "email", data.email)
                DataHelper.setDefaults(this, "website", data.website)
                DataHelper.setDefaults(this, "description", data.description)
                DataHelper.setDefaults(this, "address", data.address)
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

}
