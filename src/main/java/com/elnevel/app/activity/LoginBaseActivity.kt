/*
 * Drives login for the activities that extend it: it builds JSON request bodies for OTP requests,
 * OTP login and password login, hands them to RequestManager, and handles the replies in
 * loginResponse and otpResponse. Each request shows progressView, and each reply hides it again.
 * Subclasses must assign progressView before calling a request method, and they read responseCame
 * to block a second request while one is pending. A successful login saves the auth token and
 * admin flag, then replaces this screen with the admin or parent home screen.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication
import org.json.JSONObject

open class LoginBaseActivity : AppCompatActivity() {

    /**
     * Number given to the last sendOTP call, kept so that otpResponse can pass it on to
     * OTPActivity.
     */
    private var mobileNumber = ""


    /**
     * True when no request is pending. It is reset to true on every reply and whenever a request
     * is dropped for lack of a connection, so a caller that sets it to false before sending is
     * never left locked out.
     */
    var responseCame = true

    /**
     * When true, a successful OTP reply stays on this screen instead of opening OTPActivity.
     */
    var isResend: Boolean = false
    var progressView: RelativeLayout? = null
    /**
     * The JvmName is needed because the property's own setter already takes the JVM name
     * setProgressView, and two methods with the same JVM signature would clash.
     */
    @JvmName("putProgressView") fun setProgressView(view: RelativeLayout?) { progressView = view }
    /**
     * Once a reply sets this to true, nothing in this class sets it back to false.
     */
    var doPayment: Boolean = false

    fun doLogin(phoneNo: String, otp: String, type: String) {
        //      check for internet connection first
        if (DataHelper.checkInternetConnection(this)) {

            progressView?.visibility = View.VISIBLE
            val `object` = JSONObject()

            `object`.put("type", type)
            `object`.put("otp", otp)
            `object`.put("mobileNumber", phoneNo)
            `object`.put("appVersion", "1.22")
            `object`.put("deviceType", "1")
            `object`.put("appType", "5")

            val instanceID = FirebaseInstanceId.getInstance()
            // A missing FCM token is sent as an empty deviceId, and hasDeviceId tells the server
            // which case applies.
            val fcmToken = instanceID.token ?: ""
            `object`.put("hasDeviceId", fcmToken.isNotEmpty())
            `object`.put("deviceId", fcmToken)
            // Only the name of loginResponse is passed, as a string, so renaming that method
            // changes which handler the request refers to.
            RequestManager.login(
                this, this::loginResponse.name,
                `object`.toString()
            )
        } else {
            responseCame = true
            Toast.makeText(this@LoginBaseActivity, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }

    fun doLoginWithCredentials(userName: String, pass: String) {
        //      check for internet connection first
        if (DataHelper.checkInternetConnection(this)) {

            progressView?.visibility = View.VISIBLE

            val instanceID = FirebaseInstanceId.getInstance()

            val fcmToken = instanceID.token ?: ""
            val `object` = JSONObject()
            `object`.put("mobileNumber", userName)
            `object`.put("password", pass)
            `object`.put("deviceId", fcmToken)
            `object`.put("appVersion", "1.22")
            `object`.put("deviceType", "1")
            `object`.put("appType", "5")
            `object`.put("hasDeviceId", fcmToken.isNotEmpty())

            RequestManager.loginWithCredentials(
                this, this::loginResponse.name,
                `object`.toString()
            )
        } else {
            responseCame = true
            Toast.makeText(this@LoginBaseActivity, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }

    fun sendOTP(mobileNumber: String) {
        // Stored before the connection check, so the number is kept even when no request is sent.
        this.mobileNumber = mobileNumber
        //      check for internet connection first
        if (DataHelper.checkInternetConnection(this)) {
            val `object` = JSONObject()

            val instanceID = FirebaseInstanceId.getInstance()
            val fcmToken = instanceID.token
            if (fcmToken != null) {
                `object`.put("deviceId", fcmToken)
            } else {
                `object`.put("deviceId", "")

            }
            `object`.put("appVersion", "1.22")
            `object`.put("deviceType", "1")
            `object`.put("appType", "5")
            `object`.put("mobileNumber", mobileNumber)

            progressView?.visibility = View.VISIBLE
            RequestManager.otp(
                this, this::otpResponse.name,
                `object`.toString()
            )
        } else {
            responseCame = true
            Toast.makeText(this@LoginBaseActivity, "No internet connection", Toast.LENGTH_LONG).show()
            // Only this path hides the progress view here, because the other request methods show
            // it only after the connection check passes.
            progressView?.visibility = View.GONE

        }
    }

    /**
     * Handles replies to both login requests. A "fail" status also falls through to the message
     * toast below, so a payment prompt and an error can appear together.
     */
    fun loginResponse(response: String, msg: String) {

        responseCame = true

        try {

            progressView?.visibility = View.GONE
            val jsonObject = JSONObject(response)
            val data = jsonObject.optJSONObject("data")

            if (jsonObject.has("status") && jsonObject.getString("status").equals("fail")) {

                // doPayment keeps its old value when the data object or its key is absent.
                if (data != null && data.has("doPayment"))
                    doPayment = data.getBoolean("doPayment")

                if (doPayment) {
                    // This id must exist in the subclass's current layout, or the lookup returns
                    // null and the catch block reports an error.
                    findViewById<TextView>(R.id.makePaymentCredentials).visibility = View.VISIBLE
                    val animation = DataHelper.alphaAnimation()
                    findViewById<TextView>(R.id.makePaymentCredentials).startAnimation(animation)
                }
            }

            if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {

                val token = data.getString(
                    "token"
                )
                val isAdmin = data.getBoolean(
                    "admin"
                )
                // isAdmin is stored as the string "true" or "false", not as a boolean.
                DataHelper.setDefaults(this, "authToken", token)
                DataHelper.setDefaults(this, "isAdmin", isAdmin.toString())

                startActivity(
                    Intent(
                        this,
                        if (isAdmin) AdminMainActivity::class.java else ParentMainActivity::class.java
                    )
                )
                // finish() removes the login screen, so Back from the home screen does not return
                // to it.
                finish()
            } else {
                if (jsonObject.has("message")) {
                    val errorMsg = jsonObject.getString("message")
                    Toast.makeText(this@LoginBaseActivity, errorMsg, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this@LoginBaseActivity,
                        "Error While login",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Toast.makeText(this@LoginBaseActivity, "Error While login", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Mirrors loginResponse for OTP requests, but uses the makePayment view id and opens the OTP
     * entry screen on success.
     */
    fun otpResponse(response: String, msg: String) {

        responseCame = true

        try {
            progressView?.visibility = View.GONE

            val jsonObject = JSONObject(response)
            if (jsonObject.has("status") && jsonObject.getString("status").equals("fail")) {
                val data = jsonObject.optJSONObject("data")
                if (data != null && data.has("doPayment"))
                    doPayment = data.getBoolean("doPayment")
                if (doPayment) {
                    findViewById<TextView>(R.id.makePayment).visibility = View.VISIBLE
                    val animation = DataHelper.alphaAnimation()
                    findViewById<TextView>(R.id.makePayment).startAnimation(animation)
                }
            }

            if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
                if (!isResend) {
                    val intent = Intent(this, OTPActivity::class.java)
                    intent.putExtra("mobileNumber", mobileNumber)
                    startActivity(intent)
                    finish()
                }
            } else {
                if (jsonObject.has("message")) {
                    val errorMsg = jsonObject.getString("message")
                    Toast.makeText(this@LoginBaseActivity, errorMsg, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        this@LoginBaseActivity,
                        "Error While getting OTP",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Toast.makeText(this@LoginBaseActivity, "Error While getting OTP", Toast.LENGTH_LONG)
                .show()
        }
    }



}
