/*
 * Lets the user view and edit up to three SOS phone numbers and send them to the server. onCreate
 * fills three EditText fields from DataHelper.sos. On save, it collects the non-empty fields into
 * a JSON body and posts it through RequestManager.sos, naming the sosResponse callback that shows
 * the server's message. A number can also come from the contacts picker: the request code given to
 * startActivityForResult is the field slot, which onActivityResult passes to setValues.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

import org.json.JSONArray
import org.json.JSONObject

class SosActivity : AppCompatActivity() {
    private var userId: String = ""
    private var vehicleId: String = ""
    private var userName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_sos)
        // userId, vehicleId and userName are copied only when all three extras exist; if any is
        // missing, all three stay empty strings.
        if (intent.hasExtra("userId") && intent.hasExtra("vehicleId") && intent.hasExtra("userName")) {
            userId = intent.getStringExtra("userId")!!
            vehicleId = intent.getStringExtra("vehicleId")!!
            userName = intent.getStringExtra("userName")!!
        }
        findViewById<TextView>(R.id.usernameSos).text = userName

        try {

            // A null DataHelper.sos throws here and the catch logs it, which also skips wiring the
            // save button; the back button below is still wired because it sits after the try.
            val sos = DataHelper.sos!!
            // Only as many fields are filled as the list has entries, so a two-item list leaves
            // sosNumber3 as the layout sets it.
            if (sos.size >= 1) {
                findViewById<EditText>(R.id.sosNumber1).setText(sos[0])
            }
            if (sos.size >= 2) {
                findViewById<EditText>(R.id.sosNumber2).setText(sos[1])
            }
            if (sos.size >= 3) {
                findViewById<EditText>(R.id.sosNumber3).setText(sos[2])
            }
            findViewById<Button>(R.id.saveSos).setOnClickListener {
                val connection = DataHelper.checkInternetConnection(this@SosActivity)

                if (connection) {
                    val sosNumber1 = findViewById<EditText>(R.id.sosNumber1).text.toString()
                    val sosNumber2 = findViewById<EditText>(R.id.sosNumber2).text.toString()
                    val sosNumber3 = findViewById<EditText>(R.id.sosNumber3).text.toString()

                    // Empty fields are skipped, so filling only fields 1 and 3 sends a two-item
                    // array with no gap, and three empty fields send an empty array.
                    val sosPhones = JSONArray()
                    if (sosNumber1.isNotEmpty()) sosPhones.put(sosNumber1)
                    if (sosNumber2.isNotEmpty()) sosPhones.put(sosNumber2)
                    if (sosNumber3.isNotEmpty()) sosPhones.put(sosNumber3)

                    val jsonParams = JSONObject()
                    jsonParams.put("userId", this.userId)
                    jsonParams.put("vehicleId", this.vehicleId)
                    jsonParams.put("requestId", 16)
                    jsonParams.put("sosPhones", sosPhones)

                    val authToken = DataHelper.getDefaults(this@SosActivity.applicationContext, "authToken")
                    // The string "sosResponse" matches the callback method below, so renaming that
                    // method means changing this argument as well.
                    RequestManager.sos(this@SosActivity, "sosResponse", jsonParams.toString(), authToken)
                } else {
                    Toast.makeText(this@SosActivity, "No internet connection", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
        findViewById<ImageButton>(R.id.btnBackSos).setOnClickListener {
           finish()
        }
    }

    /**
     * Shows the reply's message field as a toast when it exists; a body that is not a JSON object
     * is logged, and type is not read.
     */
    fun sosResponse(response: String, type: String) {
        try {
            val resp = JSONObject(response)
            if (resp.has("message")) {
                val message = resp.getString("message")
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Opens the phone-contact picker; id becomes the request code that onActivityResult passes to
     * setValues, and only 1, 2 or 3 fill a field.
     */
    private fun pickContact(id: Int) {
        val contact = Intent(Intent.ACTION_PICK)
        contact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
        startActivityForResult(contact, id)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            val uri = data?.data
            // A cancelled pick returns null data, so the !! throws and the logged exception leaves
            // every field unchanged; otherwise the first row's NUMBER column is read.
            contentResolver.query(uri!!, null, null, null, null)!!.use { cursor ->
                cursor.moveToFirst()
                val res = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                setValues(res, requestCode)
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Writes phoneNum into field 1, 2 or 3 according to itemId; any other itemId changes nothing.
     */
    fun setValues(phoneNum: String, itemId: Int) {
        try {
            if (itemId == 1) {
                findViewById<EditText>(R.id.sosNumber1).setText(phoneNum)
            } else if (itemId == 2) {
                findViewById<EditText>(R.id.sosNumber2).setText(phoneNum)
            } else if (itemId == 3) {
                findViewById<EditText>(R.id.sosNumber3).setText(phoneNum)
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }
}
