/*
 * Shows ten editable contact slots built from the stored contact list and saves the filled ones to
 * the server. onCreate pads or trims DataHelper.contacts to exactly ten entries and gives the
 * array to PhonebookAdapter. pickContact opens the system picker with the slot position as request
 * code, and onActivityResult reads the chosen name and number and passes them back to the adapter
 * for that slot. The save button sends every slot that has both name and phone as JSON through
 * RequestManager.phonebook, naming "phonebookResponse" as the callback. That method re-enables the
 * button and shows any server message.
 */
package com.elnevel.app.activity

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elnevel.app.R
import com.elnevel.app.model.Settings
import com.elnevel.app.model.adapter.PhonebookAdapter
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

import kotlinx.android.synthetic.main.activity_phonebook.*

import org.json.JSONArray
import org.json.JSONObject

class PhonebookActivity : AppCompatActivity() {

    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var phonebookAdapter: PhonebookAdapter? = null
    /**
     * userId, vehicleId and userName are set only when all three extras are present; otherwise all
     * stay empty and are sent that way.
     */
    private var userId = ""
    private var vehicleId = ""
    private var userName = ""
    val SELECT_PHONE_NUMBER = 11

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phonebook)

        if (intent.hasExtra("userId") && intent.hasExtra("vehicleId") && intent.hasExtra("userName")) {
            userId = intent.getStringExtra("userId")!!
            vehicleId = intent.getStringExtra("vehicleId")!!
            userName = intent.getStringExtra("userName")!!
        }

        // The !! throws if no contacts have been loaded into DataHelper before this screen opens.
        val contactsArr = DataHelper.contacts!!
        usernamePhonebook.text = userName

        //Create empty list
        val contactsArray = arrayOf(Settings().SettingsData().DeviceSettings().Contact(), Settings().SettingsData().DeviceSettings().Contact(),
            Settings().SettingsData().DeviceSettings().Contact(), Settings().SettingsData().DeviceSettings().Contact(),
            Settings().SettingsData().DeviceSettings().Contact(), Settings().SettingsData().DeviceSettings().Contact(),
            Settings().SettingsData().DeviceSettings().Contact(), Settings().SettingsData().DeviceSettings().Contact(),
            Settings().SettingsData().DeviceSettings().Contact(), Settings().SettingsData().DeviceSettings().Contact())

        //Add data to that list
        for (i in 0..9) {
            // Fills exactly ten slots: with 3 stored contacts, slots 0–2 are copied and 3–9 are
            // blanked, and any contacts beyond the tenth are not shown.
            if (contactsArr.size > i) {
                contactsArray[i] = contactsArr[i]
            } else {
                // Blank slots get explicit empty strings, which the save filter below treats as
                // unfilled.
                contactsArray[i].name = ""
                contactsArray[i].phone = ""
            }
        }

        //Show list
        viewManager = LinearLayoutManager(this)
        phonebookAdapter = PhonebookAdapter(this, contactsArray)
        recyclerView = contactsListview.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = phonebookAdapter
        }

        //Save data to phonebook
        savePhonebook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                try {
                    val data = (phonebookAdapter?.getData())
                    if (DataHelper.checkInternetConnection(this@PhonebookActivity)) {
                        // The button stays disabled until phonebookResponse runs, which blocks a
                        // second save while one is in progress.
                        savePhonebook.isEnabled = false
                        val dataArr = JSONArray()

                        //Send only filled contacts name and phone number
                        for (i in 0 until data?.size!!) {
                            // Both fields are required, so a slot with a name but no phone is left
                            // out of the request.
                            if (data[i].phone.isNotEmpty() && data[i].name.isNotEmpty()) {
                                val contact = JSONObject()
                                contact.put("name", data[i].name)
                                contact.put("phone", data[i].phone)
                                dataArr.put(contact)
                            }
                        }
                        val sendContacts = JSONObject()
                        sendContacts.put("userId", userId)
                        sendContacts.put("vehicleId", vehicleId)
                        sendContacts.put("requestId", 15)
                        sendContacts.put("contacts", dataArr)
                        // The auth token comes from the stored defaults under "authToken", and the
                        // callback name must match the phonebookResponse method below.
                        RequestManager.phonebook(this@PhonebookActivity, "phonebookResponse", sendContacts.toString(), DataHelper.getDefaults(applicationContext, "authToken"))
                    } else {
                        Toast.makeText(this@PhonebookActivity, "No internet connection", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    (application as AnalyticsApplication).logException(e)
                }
            }
        })

        //Back from phonebook
        btnBackPhonebook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    //Show server message after saving contacts to phonebook
    fun phonebookResponse(response: String, type: String) {
        try {
            // The button is re-enabled before parsing, so a response that fails to parse still
            // leaves saving usable.
            savePhonebook.isEnabled = true
            val result = JSONObject(response)
            // A message is shown only if the server sends one; parse errors are ignored without
            // any notice.
            if (result.has("message")) {
                Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
        }
    }

    //Open contact picker
    fun pickContact(position: Int) {
        val contactPickIntent =  Intent(Intent.ACTION_PICK);
        // Limiting the picker to phone entries makes the returned URI point to a row that has a
        // NUMBER column, which onActivityResult reads.
        contactPickIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
        // The slot position acts as the request code, so the result can be routed back to the slot
        // that started the pick.
        startActivityForResult(contactPickIntent, position)
    }

    //Get selected contact from activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 0 is RESULT_CANCELED, so a dismissed picker leaves the slot unchanged.
        if (resultCode != 0) {
            try {
                // A missing result URI or a null cursor throws, and the exception is logged rather
                // than shown.
                val result = intent?.data!!
                // use closes the cursor even if reading a column throws.
                contentResolver.query(result, null, null, null, null)!!.use { cursor ->
                    cursor.moveToFirst()

                    val contactNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val contactNameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)

                    val contactNumber = cursor.getString(contactNumberIndex)
                    val contactName = cursor.getString(contactNameIndex)
                    // requestCode is the slot position passed to pickContact, so this fills the
                    // slot the user tapped.
                    phonebookAdapter?.returnContractValues(contactName, contactNumber, requestCode)
                }
            } catch (e: Exception) {
                (application as AnalyticsApplication).logException(e)
            }
        }
    }
}
