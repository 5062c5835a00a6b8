/*
 * Lets the user log in with a phone number and password, reusing the request and reply handling of
 * LoginBaseActivity. The country picker controls two things: the maximum length of the number
 * field and the timezone value that is saved on login and used to choose a fallback support
 * number. The payment link and its label come from FirebaseConfig. A single onClick method handles
 * the back, support and login buttons by checking view ids. Before login it validates the inputs
 * and uses responseCame to drop taps while a request is pending.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.hbb20.CountryCodePicker
import com.elnevel.app.R
import com.elnevel.app.model.CountryCode
import com.elnevel.app.model.Timezone
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.FirebaseConfig

class LoginWithCredentialsActivity : LoginBaseActivity() {

    /**
     * Starts from DataHelper.getLocalCountryCode and is replaced by a zone from the Timezone enum
     * when the picked country code matches one of the listed countries.
     */
    var timezone = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Android only accepts window features that are requested before content is set, so this
        // call must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_login_with_credentials)

        // The base class shows and hides this view around every request.
        progressView = findViewById(R.id.lytProgressCredential)

        FirebaseConfig.fetchRemoteConfigValues()

        val payment_url = FirebaseConfig.getPayment_url()
        val make_payment = FirebaseConfig.getMake_payment()

        findViewById<TextView>(R.id.makePaymentCredentials).text = make_payment

        timezone = DataHelper.getLocalCountryCode()

        // Kept as a local variable that the listener below updates, so its value always matches
        // the picker's latest selection.
        var countryCode = findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials)
            .selectedCountryCodeAsInt

        findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials)
            .setOnCountryChangeListener {

                countryCode = findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials)
                    .selectedCountryCodeAsInt
                // Clears the number field before the new length limit is applied, so text typed
                // for one country is not kept under another country's limit.
                findViewById<EditText>(R.id.etMobileNumberCredentials).setText("")
                timezone = DataHelper.getLocalCountryCode()
                // For example, choosing QA limits the field to 8 characters and sets the QA zone.
                // Codes that match no branch keep the local default set just above.
                when (countryCode) {
                    CountryCode.IN.value -> {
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
            }

        // Maps the picker's initial country to a timezone only. The length filter is applied only
        // when the selection changes.
        when (countryCode) {
            CountryCode.IN.value -> {
                timezone = Timezone.IN.zone
            }
            CountryCode.QA.value -> {
                timezone = Timezone.QA.zone
            }
            CountryCode.SG.value -> {
                timezone = Timezone.SG.zone
            }
            CountryCode.MY.value -> {
                timezone = Timezone.MY.zone
            }
            CountryCode.US.value -> {
                timezone = Timezone.US.zone
            }
            CountryCode.DE.value -> {
                timezone = Timezone.DE.zone
            }
            CountryCode.PH.value -> {
                timezone = Timezone.PH.zone
            }
        }

        findViewById<TextView>(R.id.makePaymentCredentials).setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(payment_url))
            startActivity(browserIntent)
        }

    }

    private fun setEditTextMaxLength(length: Int) {
        // Replaces every filter on the field with this one length filter.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(length)
        val mobileNumber = findViewById<EditText>(R.id.etMobileNumberCredentials)
        mobileNumber.filters = filterArray
    }

    fun onClick(view: View) {

        if (view.id == R.id.lay_btnBack) {
            finish()
        } else if (view.id == R.id.txtNeedSupport) {
            val intent = Intent(Intent.ACTION_DIAL)
            var phoneNo = DataHelper.getDefaults(
                this,
                "phoneNumber"
            )
            // A phone number saved under "phoneNumber" takes priority, and the timezone only
            // chooses the fallback number.
            if (phoneNo.isEmpty()) {
                phoneNo = when (timezone) {
                    Timezone.IN.zone -> {
                        "+91 55555 01234"
                    }
                    Timezone.QA.zone -> {
                        "+974 55501234"
                    }
                    Timezone.PH.zone -> {
                        "+91 55555 01234"
                    }
                    else -> {
                        "+91 55555 01234"
                    }
                }
            }
            intent.data = Uri.parse("tel:$phoneNo")
            startActivity(intent)
        } else if (view.id == R.id.btnLogin) {

            // The timezone is saved before the pending-request check and the validation, so it is
            // written even when login does not proceed.
            DataHelper.setDefaults(this, "timezone", timezone)

            if (responseCame) {

                if (findViewById<EditText>(R.id.etMobileNumberCredentials).text.toString() == "" || findViewById<EditText>(
                        R.id.edtPassword
                    ).text.toString() == ""
                ) {
                    Toast.makeText(
                        this@LoginWithCredentialsActivity,
                        "Mobile number or Password could not be empty.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                } else if (findViewById<EditText>(R.id.etMobileNumberCredentials).text.toString()
                        .trim().length <= 7
                ) {
                    Toast.makeText(
                        this@LoginWithCredentialsActivity,
                        "Mobile number should minimum 8 characters",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                } else if (findViewById<EditText>(R.id.edtPassword).text.toString()
                        .trim().length <= 5
                ) {
                    Toast.makeText(
                        this@LoginWithCredentialsActivity,
                        "Password should minimum 6 characters",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
                // Set before sending so that repeated taps are ignored until a reply or a
                // no-connection result sets it back to true.
                responseCame = false
                val countryCodePicker =
                    findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials)

                val countryCode = countryCodePicker.selectedCountryCode
                // Joins the country code to the number without a "+", so code "91" and number
                // "9876543210" become "919876543210".
                val mobileNo = countryCode + findViewById<EditText>(
                    R.id.etMobileNumberCredentials
                ).text.toString()
                doLoginWithCredentials(
                    mobileNo,
                    findViewById<EditText>(R.id.edtPassword).text.toString()
                )
            }
        }
    }
}
