/*
 * Collects a one-time code typed across four text fields and, once all four hold text, joins them
 * in order and acts on the "from" extra. For "profile" it returns the code to the calling screen,
 * for "forgotPassword" it opens ChangePasswordActivity, and for anything else it hands the mobile
 * number and code to the inherited doLogin. Each field moves focus to the next as it fills and is
 * cleared whenever it gains focus. A 60-second CountDownTimer keeps the resend button disabled
 * until it runs out, each resend restarts it, and onDestroy cancels it.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout

import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.AnalyticsApplication

import kotlinx.android.synthetic.main.activity_otp.*

class OTPActivity : LoginBaseActivity(), View.OnFocusChangeListener {
    // Taken from the "mobileNumber" extra and left empty when that extra is absent; used by both
    // sendOTP on resend and doLogin on the default route.
    var mobileNumber: String = ""
    // Selects the route in doNavigate; an empty value, like any value other than "profile" or
    // "forgotPassword", leads to login.
    var from = ""
    // Kept so onDestroy can cancel the countdown that is running.
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_otp)
        setProgressView(findViewById<RelativeLayout>(R.id.lytProgressOTP))
        if (intent.hasExtra("mobileNumber")) {
            mobileNumber = intent.getStringExtra("mobileNumber")!!
        }

        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from")!!
        }

        //Set Timer
        txtOtpTimer.text = "60 Secs"
        // The disabled and selected pair marks the waiting period; onFinish reverses both, and
        // each resend sets them again.
        btnResend.isEnabled = false
        btnResend.isSelected = true
        setTimer()

        //Clear each field when it gets focus
        etFirst.onFocusChangeListener = this
        etSecond.onFocusChangeListener = this
        etThird.onFocusChangeListener = this
        etFourth.onFocusChangeListener = this

        //Move focus from first to fourth edit text as digits are entered
        etFirst.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // onFocusChange clears a field by setting it to empty, which also triggers this
                // watcher; the emptiness check keeps that clearing from moving focus on.
                if (etFirst.text.isNotEmpty()) {
                    etSecond.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        etSecond.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (etSecond.text.isNotEmpty()) {
                    etThird.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        etThird.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (etThird.text.isNotEmpty()) {
                    etFourth.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        etFourth.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only edits to the fourth field run this check, so filling an earlier field last
                // does not submit; navigation also needs at least one of mobileNumber or from to
                // be non-empty.
                if (etFirst.text.isNotEmpty() && etSecond.text.isNotEmpty() && etThird.text.isNotEmpty() &&
                    etFourth.text.isNotEmpty() && (mobileNumber != "" || from != "")) {
                    doNavigate()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        //Resend
        btnResend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The countdown restarts before the code is requested again, so the button stays
                // locked for another 60 seconds.
                setTimer()
                btnResend.isEnabled = false
                btnResend.isSelected = true
                isResend = true
                sendOTP(mobileNumber)
            }
        })
    }

    //Navigate to next screen
    private fun doNavigate() {
        DataHelper.hideKeyboard(etFourth, this)
        val etFirst = etFirst.text.toString()
        val etSecond = etSecond.text.toString()
        val etThird = etThird.text.toString()
        val etFourth = etFourth.text.toString()
        // Joined in field order, so entries "5", "0", "7", "2" give "5072".
        val otpString = etFirst + etSecond + etThird + etFourth
        when (from) {
            "profile" -> {
                val i = Intent()
                i.putExtra("otp", otpString)
                // Returns the code under "otp" with result code 1, then closes so the caller
                // receives it.
                setResult(1, i)
                finish()
            }
            "forgotPassword" -> {
                // The code is not attached here; this screen finishes so that back does not return
                // to it.
                startActivity(Intent(this@OTPActivity, ChangePasswordActivity::class.java))
                finish()
            }
            else -> doLogin(mobileNumber, otpString, "otp")
        }
    }

    //Clear focused EditText
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Tapping a filled field erases its entry so the user can retype it, and the empty text
        // does not advance focus.
        if (hasFocus) {
            (view as EditText).setText("")
        }
    }

    //Set timer for resend OTP
    private fun setTimer() {
        try {
            // Runs 60000 ms in 1000 ms steps; integer division shows whole seconds, so 59400 ms
            // left displays "59 Secs".
            timer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    txtOtpTimer.text = (millisUntilFinished / 1000).toString() + " Secs"
                }

                override fun onFinish() {
                    // Ending the countdown is the only place that re-enables resend.
                    txtOtpTimer.text = "00 Secs"
                    btnResend.isEnabled = true
                    btnResend.isSelected = false
                }
            }.start()
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks from writing to the views of a destroyed screen.
        timer?.cancel()
    }

    //Click event for back view
    fun onClick(view: View) {
        // Only the back image is handled; clicks on other ids do nothing.
        when (view.id) {
            R.id.imgOTPBack -> finish()
        }
    }
}
