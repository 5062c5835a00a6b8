package com.elnevel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.LoginWithCredentialsActivity
import com.elnevel.app.activity.LoginWithMobileActivity
import com.elnevel.app.activity.OTPActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.backend.Backend
import com.hbb20.CountryCodePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

/** Jobs 2, 3, 4 and 21: OTP login, password login and session expiry against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {
    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Peeks without consuming the started activity, so followStarted can still take it.
     */
    private fun Activity.next(): String = idleUntil { shadowOf(this).peekNextStartedActivity() != null }
        .let { shadowOf(this).peekNextStartedActivity().component!!.className }
    /**
     * Puts one digit of the OTP into each of the four boxes.
     */
    private fun OTPActivity.type(otp: String) =
        listOf(R.id.etFirst, R.id.etSecond, R.id.etThird, R.id.etFourth).forEachIndexed { i, id -> text(id).text = otp.substring(i, i + 1) }
    private fun toast(text: String) = idleUntil { lastToast() == text }

    @Test
    fun otpLoginOpensParentDashboard() {
        Backend.markPaid(PARENT)
        val login = start(LoginWithMobileActivity::class.java)
        login.text(R.id.etMobileNumber).text = "9876543210"
        login.tap(R.id.btnLogin)
        assertEquals(OTPActivity::class.java.name, login.next())
        val otp = followStarted(login) as OTPActivity
        otp.type(Backend.lastOtp(PARENT)!!)
        assertEquals(ParentMainActivity::class.java.name, otp.next())
        assertTrue(DataHelper.getDefaults(app, "authToken").isNotEmpty())
    }

    @Test
    fun mobileScreenRules() {
        val login = start(LoginWithMobileActivity::class.java)
        login.tap(R.id.btnLogin)
        assertEquals("Enter mobile number!", lastToast())
        // 19,800,000 ms is 5 h 30 min, the default India offset.
        assertEquals(19_800_000, TimeZone.getTimeZone(DataHelper.getDefaults(app, "timezone")).rawOffset)
        // The support email comes from the server, so wait for it.
        idleUntil { DataHelper.getDefaults(app, "email") == "india@neotrack.example" }
        login.tap(R.id.txtNeedSupport)
        assertEquals("tel:+91 55555 01234", shadowOf(login).nextStartedActivity.data.toString())
        val number = login.text(R.id.etMobileNumber)
        val picker = login.findViewById<CountryCodePicker>(R.id.countryCodePicker)
        number.text = "9876543210"
        picker.setCountryForPhoneCode(974)
        // Changing the country code clears the typed number.
        assertEquals("", number.text.toString())
        login.tap(R.id.btnLogin)
        assertEquals("Asia/Qatar", DataHelper.getDefaults(app, "timezone"))
        number.text = "5550123456"
        // A +974 number keeps only its first 8 digits.
        assertEquals("55501234", number.text.toString())
        picker.setCountryForPhoneCode(91)
        number.text = "9876543210"
        // This number is not marked paid, so login is refused as expired.
        login.tap(R.id.btnLogin)
        toast("Your subscription has expired. Please make the payment to continue.")
        val link = login.text(R.id.makePayment)
        assertEquals(View.VISIBLE, link.visibility)
        assertEquals("Make payment", link.text.toString())
        link.performClick()
        assertEquals("https://api.example/payment", shadowOf(login).nextStartedActivity.data.toString())
    }

    @Test
    fun otpRulesWrongCodeAndResend() {
        Backend.markPaid(PARENT)
        val otp = start(OTPActivity::class.java, Intent(app, OTPActivity::class.java).putExtra("mobileNumber", PARENT))
        val resend = otp.findViewById<Button>(R.id.btnResend)
        assertFalse(resend.isEnabled)
        // 61 s runs past the resend countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("00 Secs", otp.text(R.id.txtOtpTimer).text.toString())
        assertTrue(resend.isEnabled)
        resend.performClick()
        idleUntil { Backend.lastOtp(PARENT) != null }
        assertFalse(resend.isEnabled)
        val code = Backend.lastOtp(PARENT)!!
        // The code plus one, mod 10000 and zero-padded, always differs from the real one. For
        // example, 9999 gives 0000.
        otp.type("%04d".format((code.toInt() + 1) % 10000))
        toast("Invalid OTP")
        assertEquals(null, shadowOf(otp).peekNextStartedActivity())
    }

    @Test
    fun passwordLoginOpensAdminDashboard() {
        Backend.markPaid(ADMIN)
        val login = start(LoginWithCredentialsActivity::class.java)
        login.text(R.id.etMobileNumberCredentials).text = "9123456780"
        login.text(R.id.edtPassword).text = ADMIN_PASSWORD
        login.tap(R.id.btnLogin)
        assertEquals(AdminMainActivity::class.java.name, login.next())
        assertEquals("true", DataHelper.getDefaults(app, "isAdmin"))
    }

    @Test
    fun passwordRules() {
        val login = start(LoginWithCredentialsActivity::class.java)
        fun attempt(number: String, password: String) {
            login.text(R.id.etMobileNumberCredentials).text = number
            login.text(R.id.edtPassword).text = password
            login.tap(R.id.btnLogin)
        }
        val picker = login.findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials)
        picker.setCountryForPhoneCode(974)
        attempt("", "secret1")
        assertEquals("Mobile number or Password could not be empty.", lastToast())
        assertEquals("Asia/Qatar", DataHelper.getDefaults(app, "timezone"))
        picker.setCountryForPhoneCode(91)
        // 7 digits is one below the minimum of 8.
        attempt("9876543", "secret1")
        assertEquals("Mobile number should minimum 8 characters", lastToast())
        // 5 characters is one below the minimum of 6.
        attempt("9876543210", "12345")
        assertEquals("Password should minimum 6 characters", lastToast())
        attempt("9876543210", "wrong-password")
        toast("Invalid mobile number or password")
        // The right password, but this account is not paid.
        attempt("9876543210", PARENT_PASSWORD)
        toast("Your subscription has expired. Please make the payment to continue.")
        assertEquals(View.VISIBLE, login.text(R.id.makePaymentCredentials).visibility)
        assertEquals("Make payment", login.text(R.id.makePaymentCredentials).text.toString())
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        // A token the server refuses, which must end the session.
        DataHelper.setDefaults(app, "authToken", "revoked-token")
        DataHelper.setDefaults(app, "isAdmin", "true")
        DatabaseHelper.initDB(app)
        // A stored key must be wiped along with the session.
        DatabaseHelper.addReturnBackKeyToDb(42L, "r1")
        assertEquals(42L, DatabaseHelper.getReturnKey("r1"))
        val admin = start(AdminMainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(LoginWithMobileActivity::class.java.name, admin.next())
        assertEquals("Please login again!!", lastToast())
        assertEquals("", DataHelper.getDefaults(app, "authToken"))
        assertEquals(-1L, DatabaseHelper.getReturnKey("r1"))
        assertTrue(admin.isFinishing)
        // The device id survives logout.
        assertEquals("a1b2c3d4e5f60718", DataHelper.getDefaults(app, "DeviceId"))
    }
}
