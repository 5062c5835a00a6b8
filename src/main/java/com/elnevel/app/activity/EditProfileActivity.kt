package com.elnevel.app.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elnevel.app.R
import com.elnevel.app.model.adapter.EditProfileChildListAdapter
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

import org.json.JSONArray
import org.json.JSONObject

class EditProfileActivity : AppCompatActivity() {
    private var adapter: EditProfileChildListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        findViewById<RelativeLayout>(R.id.lytProgressEditProfile).visibility = View.GONE
        findViewById<ImageButton>(R.id.btnBackEditProfile).setOnClickListener { finish() }

        try {
            val arrUserMeta = DataHelper.arrUserMeta
            val parentProfile = arrUserMeta!![0].userProfile
            findViewById<EditText>(R.id.txtEditParentName).setText(parentProfile.parentName)
            findViewById<EditText>(R.id.txtEditAddress).setText(parentProfile.address)

            // children list
            val rvChildList = findViewById<RecyclerView>(R.id.rvEditChildList)
            rvChildList.layoutManager = LinearLayoutManager(this)
            adapter = EditProfileChildListAdapter(arrUserMeta)
            rvChildList.adapter = adapter
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
        }

        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener {
            if (DataHelper.checkInternetConnection(this)) {
                updateProfile()
            } else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Send the edited parent and children details
     */
    private fun updateProfile() {
        try {
            val children = JSONArray()
            for (child in adapter!!.getData()) {
                val jsonChild = JSONObject()
                jsonChild.put("userid", child.userProfile.userid)
                jsonChild.put("name", child.userProfile.name)
                jsonChild.put("classStd", child.userProfile.classStd)
                children.put(jsonChild)
            }
            val jsonParams = JSONObject()
            jsonParams.put("parentName", findViewById<EditText>(R.id.txtEditParentName).text.toString())
            jsonParams.put("address", findViewById<EditText>(R.id.txtEditAddress).text.toString())
            jsonParams.put("children", children)

            findViewById<RelativeLayout>(R.id.lytProgressEditProfile).visibility = View.VISIBLE
            RequestManager.updateUserProfile(this, "updateProfileResponse", jsonParams.toString(), DataHelper.getDefaults(this, "authToken"))
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
        }
    }

    fun updateProfileResponse(response: String, type: String) {
        findViewById<RelativeLayout>(R.id.lytProgressEditProfile).visibility = View.GONE
        try {
            val resp = JSONObject(response)
            if (resp.has("status") && resp.getString("status") == "success") {
                setResult(1)
                finish()
            } else if (resp.has("message")) {
                Toast.makeText(this, resp.getString("message"), Toast.LENGTH_LONG).show()
            }
        } catch (ex: Exception) {
            (application as AnalyticsApplication).logException(ex)
            Toast.makeText(this, "Error while updating profile", Toast.LENGTH_LONG).show()
        }
    }
}
