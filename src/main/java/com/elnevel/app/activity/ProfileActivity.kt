/*
 * Shows the signed-in user's profile from the shared DataHelper.arrUserMeta array. The "isAdmin"
 * extra picks either the admin layout (school name, vehicle count) or the parent layout (child
 * list). The edit button starts EditProfileActivity for a result. Result code 1 refetches the
 * profile through RequestManager.profile, naming "profileResponse" as the handler; a successful
 * response overwrites the shared array in place and redraws the screen, and any other result code
 * restores the array from the arrMainData snapshot taken by cloneData. Timeout responses show a
 * slow-connection banner and schedule retries on retryHandler, which onDestroy clears.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.adapter.ChildListAdapter
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

import java.util.ArrayList

class ProfileActivity : AppCompatActivity() {
    private var isAdmin = false
    /**
     * Holds the same array object as DataHelper.arrUserMeta, so writing to a slot here also
     * changes the shared data.
     */
    private var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    /**
     * A shallow snapshot of arrUserMeta's slots. It restores the slot references, not changes made
     * to fields inside an element.
     */
    private var arrMainData: ArrayList<UserMeta.UserMetaDetails>? = null
    /**
     * A field rather than a local Handler, so onDestroy can cancel a pending retry.
     */
    private val retryHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_profile)

        findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.lytProgressProfile).visibility = View.GONE

        // If the shared array is null or schoolPosition is out of range, initData throws. The
        // exception is logged and the views keep their layout defaults.
        try {
            if (intent.hasExtra("isAdmin")) {
                isAdmin = intent.getBooleanExtra("isAdmin", false)
            }

            initData()

        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
        }

        // back button click event
        findViewById<ImageButton>(R.id.btnBackProfile).setOnClickListener { finish() }

        // Runs after initData so arrUserMeta is loaded. If it is null, the !! throws inside the
        // try and arrMainData stays an empty list.
        cloneData()

        // edit profile button event
        findViewById<ImageButton>(R.id.btnEditProfile).setOnClickListener {
            if (DataHelper.checkInternetConnection(this)) {
                val intent = Intent(this, EditProfileActivity::class.java)
                intent.putExtra("isAdmin", isAdmin)
                // onActivityResult ignores this request code and checks only the result code.
                startActivityForResult(intent, 1)
            } else {
                doAnimation()
            }
        }
    }

    /**
     * Clone all user meta data
     */
    private fun cloneData() {
        try {
            // clone all meta data
            arrMainData = ArrayList()
            for (h in arrUserMeta!!.indices) {
                arrMainData?.add(arrUserMeta!![h])
            }
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * No internet connection animation
     */
    private fun doAnimation() {
        try {
            // Moves 0 to 20 px horizontally. CycleInterpolator(7) repeats that over the 750 ms
            // duration, so each shake lasts about 107 ms.
            val translateAnimation = TranslateAnimation(0F, 20F, 0F, 0F)
            translateAnimation.duration = 750
            translateAnimation.interpolator = CycleInterpolator(7F)
            // The text is replaced only when offline. Otherwise the card keeps its current text,
            // such as the slow-connection message.
            if (!DataHelper.checkInternetConnection(this)) {
                findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "No internet connection!!"
            }
            findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.VISIBLE
            findViewById<CardView>(R.id.txtNoNetworkProfile).startAnimation(translateAnimation)
            // The card stays visible for 2000 ms, well past the 750 ms shake.
            Handler().postDelayed({ findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.GONE }, 2000)
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Show slow connection message and fetch data from server again
     */
    private fun setInternetSlowMessage() {
        try {
            findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "Slow connection. Fetching data from server... Last updated few mins ago"
            findViewById<TextView>(R.id.txtNoNetworkMsgProfile).setPadding(toDip(10F), 0, toDip(10F), 0)
            // After 5000 ms the profile is requested again. If that response also times out,
            // profileResponse calls this method again, so retries repeat every 5 s until a reply
            // arrives or the device goes offline.
            retryHandler.postDelayed({
                if (DataHelper.checkInternetConnection(this)) {
                    RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                } else {
                    findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "No internet connection!!"
                }
            }, 5000)
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Convert dp to pixels
     */
    fun toDip(valueDips: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28.0, which becomes 28.
        return (valueDips * scale + 0.5f).toInt()
    }

    /**
     * Set user profile details
     */
    private fun initData() {
        arrUserMeta = DataHelper.arrUserMeta
        // The admin's entry is picked by this stored index, while the parent view always reads
        // index 0.
        val schoolPosition = DataHelper.getDefaultsInt(this, "schoolPosition")
        if (isAdmin) {
            findViewById<RecyclerView>(R.id.rvChildList).visibility = View.GONE
            findViewById<ImageButton>(R.id.btnEditProfile).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lytChild).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lytSchoolName).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lytTotalVehicles).visibility = View.VISIBLE

            findViewById<TextView>(R.id.txtTotalVehicles).text = intent.getIntExtra("vehicleCount", 0).toString()
            // Throws if the array or schoolDetails is null. Both callers catch and log the
            // exception.
            findViewById<TextView>(R.id.txtSchoolName).text = arrUserMeta?.get(schoolPosition)?.schoolDetails!!.name
        } else {
            findViewById<LinearLayout>(R.id.lytSchoolName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lytTotalVehicles).visibility = View.GONE

            // child list
            findViewById<RecyclerView>(R.id.rvChildList).setHasFixedSize(true)
            // use a linear layout manager
            val layoutManager = LinearLayoutManager(applicationContext)
            // Assign layout manager
            findViewById<RecyclerView>(R.id.rvChildList).layoutManager = layoutManager

            findViewById<RecyclerView>(R.id.rvChildList).isNestedScrollingEnabled = false
            val adapter = ChildListAdapter(this, arrUserMeta!!, false)
            findViewById<RecyclerView>(R.id.rvChildList).adapter = adapter
        }

        // The null check only covers a null array; an index past the end still throws
        // ArrayIndexOutOfBoundsException.
        val metaDetails = arrUserMeta?.get(if (!isAdmin) 0 else schoolPosition)
        if (metaDetails != null) {
            findViewById<TextView>(R.id.txtMobileNumber).text = metaDetails.userProfile.phone
            findViewById<TextView>(R.id.txtAddress).text = metaDetails.userProfile.address
            findViewById<TextView>(R.id.txtName).text = if (isAdmin) metaDetails.userProfile.name else metaDetails.userProfile.parentName
        }
    }

    /**
     * Handle the result of the edit profile screen
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1 triggers a refetch. Any other code, including RESULT_OK (-1) and
        // RESULT_CANCELED (0), restores the array from the arrMainData snapshot.
        when (resultCode) {
            1 -> {
                if (DataHelper.checkInternetConnection(this)) {
                    findViewById<RelativeLayout>(R.id.lytProgressProfile).visibility = View.VISIBLE
                    RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                } else {
                    doAnimation()
                }
            }
            else -> {
                copyData(null, arrMainData)
            }
        }
    }

    /**
     * Handle the user profile response
     */
    fun profileResponse(response: String, type: String) {
        findViewById<RelativeLayout>(R.id.lytProgressProfile).visibility = View.GONE
        // A timeout is recognised only by these response strings; any other text is parsed as
        // JSON.
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            setInternetSlowMessage()
        } else {
            findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.GONE
            try {
                val userMeta = GsonBuilder().create().fromJson(response, UserMeta::class.java)
                // Success copies the new details and redraws. Any other status shows the server's
                // message if there is one, and a parse failure is only logged.
                if (userMeta.status != null && userMeta.status == "success") {
                    copyData(userMeta.data!!.userMetaDetails, null)
                    // Rebinds every view and builds a new child adapter from the updated array.
                    initData()
                } else if (userMeta.message != null) {
                    Toast.makeText(this, userMeta.message, Toast.LENGTH_LONG).show()
                }
            } catch (ex: Exception) {
                (application as AnalyticsApplication).logException(ex)
                Log.d(Constants.TAG, "Error on profile load in profile page")
            }
        }
    }

    /**
     * Copy data from backup to array
     */
    private fun copyData(arrMainData: Array<out UserMeta.UserMetaDetails>?, arrData: ArrayList<UserMeta.UserMetaDetails>?) {
        try {
            // Writes slot by slot into the existing array. A longer new array throws partway
            // through and leaves a partial copy; a shorter one leaves the old trailing entries in
            // place.
            if (arrMainData != null && arrMainData.isNotEmpty()) {
                for (i in arrMainData.indices) {
                    arrUserMeta!![i] = arrMainData[i]
                }
                // Re-assigns the same array reference that arrUserMeta already shares.
                DataHelper.arrUserMeta = arrUserMeta
                // Refreshes the snapshot, so a later cancelled edit restores to the freshly loaded
                // data.
                cloneData()
            }

            // The restore path does not refresh the snapshot, so it still holds the state from the
            // last cloneData call.
            if (arrData != null && arrData.isNotEmpty()) {
                for (j in arrData.indices) {
                    arrUserMeta!![j] = arrData[j]
                }
                DataHelper.arrUserMeta = arrUserMeta
            }
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
            ex.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending slow-connection retry, so it cannot run after the activity is
        // destroyed.
        retryHandler.removeCallbacksAndMessages(null)
    }
}
