/*
 * Builds the settings screen for one user and vehicle. It reads the ids and name from the
 * launching intent, wires each row to analytics logging, a child screen, a listener object or a
 * popup, and opens two popups: one for the location update frequency and one for the
 * do-not-disturb windows. Each server call goes through RequestManager with the name of a method
 * on this class, such as settingsResponse or locationResponse, passed as text, and each of those
 * methods takes a (response, type) pair. Fetched settings are copied into DataHelper, and the
 * frequency's matching radio button is saved in shared preferences; the popups read both when they
 * open. A successful frequency or DND change triggers a fresh settings fetch. The lytProgress
 * overlay, shown by the location OK button, is hidden by the reply handlers or by the offline
 * branch of locationSchedule.
 */
package com.elnevel.app.activity

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.model.Settings
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.NetworkManager
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication

import java.util.Calendar
import java.util.LinkedHashSet

import org.json.JSONObject

/**
 * Defining the settings for features of the application
 * Setting the App Layout
 * Initializing the UI components
 * Checking for network and updating UI
 * Setting up a listener to check for button clicks
 * Checking if the user has gone offline or not
 */
class SettingsActivity : AppCompatActivity() {

    //initializing all the variables need for a class

    internal var userId = ""
    /**
     * userId, vehicleId and userName keep their empty defaults unless the launching intent carries
     * all three extras. userId and vehicleId go into every request body built here, and all three
     * are forwarded to the SOS and phonebook screens.
     */
    internal var vehicleId = ""
    internal var userName = ""

    private var currentTime = 0L

    /**
     * The two popups are held in fields so their OK and Cancel handlers can dismiss them. Each
     * field is replaced by a new PopupWindow every time its row is clicked.
     */
    internal var popupLocationSchedule: PopupWindow? = null
    internal var dndPopup: PopupWindow? = null

    /**
     * Both flags start true. They drop to false after a successful finder or shutdown reply and
     * are set back to true by a delayed Handler post 30000 ms later.
     */
    internal var finderFlag = true
    internal var shutdownFlag = true

    /**
     * These are the mode labels passed to locationSchedule, which maps each to a frequency: NORMAL
     * 600, POWER_SAVING 3600, TRACKING 60, INTELLIGENT 300. The toast texts there (10 minutes, one
     * hour, one minute, 5 minutes) show the value is in seconds.
     */
    var normalMode: String = "NORMAL_MODE"
    var trackingMode: String = "TRACKING_MODE"
    var powerSavingMode: String = "POWER_SAVING_MODE"
    var intelligentMode: String = "INTELLIGENT_MODE"

    var finderRequestSent = false
    var shutdownRequestSent = false

    var checkedButtonsList: MutableSet<String> = LinkedHashSet()
    /**
     * Created with this activity at construction. init() is called in onCreate after the layout is
     * set, and destroyReceiver() is called in onDestroy.
     */
    private val networkManager = NetworkManager(this)

    /**
     * Only wires up the screen. The first settings fetch comes from onResume, which runs after
     * onCreate, and only when DataHelper reports an internet connection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings) //setting the content view to Settings activity
        networkManager.init()

        // One Bundle is shared by the SOS, phonebook and location schedule handlers and is passed
        // to the shutdown and finder listener objects. Each inline handler overwrites the
        // button_events key before logging, so the logged value belongs to the row just clicked.
        val params = Bundle()//initializing the bundle

        findViewById<ImageButton>(R.id.btnBackSettings).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })//setting the back button click event listener

        //setting the default values for the current session
        if (intent.hasExtra("userId") && intent.hasExtra("vehicleId") && intent.hasExtra("userName")) {
            // Read only when all three extras exist. If any one is missing, all three keep their
            // empty defaults, and the header below shows an empty name.
            userId = intent.getStringExtra("userId")!!
            vehicleId = intent.getStringExtra("vehicleId")!!
            userName = intent.getStringExtra("userName")!!
        }

        findViewById<TextView>(R.id.user).text = userName //update the username to display on top of the screen

        findViewById<RelativeLayout>(R.id.sosLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    // Logs the button event with button_events set to sos through the application
                    // cast to AnalyticsApplication, then opens SosActivity with the three session
                    // values. Any exception, including a failed cast, is caught and nothing opens.
                    params?.putString("button_events","sos")
                    (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
                    val intent =
                        Intent(this@SettingsActivity, SosActivity::class.java) //creating an intent for the SOS Activity
                    intent.putExtra("userId", userId) //passing the required values to the new activity
                    intent.putExtra("vehicleId", vehicleId) //passing the required values to the new activity
                    intent.putExtra("userName", userName) //passing the required values to the new activity
                    startActivity(intent) //start the SOS activity
                } catch (e: java.lang.Exception) {
                }
            }
        })//setting the SOS button click event

        findViewById<RelativeLayout>(R.id.phonebookLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    // Same steps as the SOS row, with button_events set to phonebook and
                    // PhonebookActivity as the target.
                    params?.putString("button_events","phonebook")
                    (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
                    val intent =
                        Intent(this@SettingsActivity, PhonebookActivity::class.java) //creating an intent for PhonebookActivity
                    intent.putExtra("userId", userId) //passing the values that are required for the new class
                    intent.putExtra("vehicleId", vehicleId) //passing the values that are required for the new class
                    intent.putExtra("userName", userName) //passing the values that are required for the new class
                    startActivity(intent) //starting the new activity
                } catch (e: Exception) {

                }
            }
        })//setting the Phonebook button click event

        // Remote shutdown and watch finder clicks are handled by separate listener classes. Each
        // gets this activity and the shared analytics bundle.
        findViewById<RelativeLayout>(R.id.remoteShutdownLayout).setOnClickListener(
            RemoteShutdownClickListener(this@SettingsActivity, params))//setting the listener for remote shutdown

        findViewById<RelativeLayout>(R.id.watchFinderLayout).setOnClickListener(
            WatchFinderClickListener(this@SettingsActivity, params))//setting the listener for watch finder

        findViewById<RelativeLayout>(R.id.locationScheduleLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The click is logged before the popup is built, so it is counted even if building
                // the popup fails.
                params?.putString("button_events","locationUpdateSchedule")
                (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
                locationSchedulePopup() //pop-up view for location update schedule
            }
        }) //setting the click event for location update schedule pop up

        findViewById<RelativeLayout>(R.id.dndLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Unlike the SOS, phonebook and location rows, the DND row logs no analytics event
                // here.
                dndPopup() //pop-up view for Do Not Disturb
            }
        }) //setting the click event for do not disturb pop up

        // RestartClickListener receives only this activity and no analytics bundle.
        findViewById<RelativeLayout>(R.id.restartLayout).setOnClickListener(
            RestartClickListener(this@SettingsActivity))//setting the listener for restart device


    }

    //creating a reference of response for settings API call
    fun settingsResponse(response: String, type: String) {
        // A reply equal to "Request Timeout" or containing "Service Unavailable" counts as a
        // failed call and is retried below. Any other text is parsed as Settings JSON.
        if (response != "Request Timeout" && !response.contains("Service Unavailable")) {
            try {
                val gson = GsonBuilder().create()
                // The reply nests its fields under data.data. JSON that does not match makes Gson
                // or the field reads throw, and the catch drops the reply without touching
                // DataHelper.
                val settings = gson.fromJson(response, Settings::class.java)
                val sos = settings.data.data.sos
                val contacts: Array<Settings.SettingsData.DeviceSettings.Contact> = settings.data.data.contacts
                val dndList: Array<String> = settings.data.data.dndTimes
                val frequency: String = settings.data.data.frequency
                // This parse runs before any DataHelper setter. A non-numeric frequency throws
                // here, so none of sos, contacts, DND times or frequency is stored.
                val frequencyInt = Integer.parseInt(frequency)
                DataHelper.setSos(sos)
                DataHelper.setContacts(contacts)
                DataHelper.dndTimes = dndList
                DataHelper.setFrequency(frequencyInt)

                val settingsPreferences = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
                val settingsPreferencesEditor = settingsPreferences.edit()
                // Maps the frequency in seconds back to the radio button the location popup should
                // preselect, the inverse of the OK handler and locationSchedule: 600 to
                // radioButton1, 3600 to radioButton2, 60 to radioButton3, 300 to radioButton4. Any
                // other value leaves the stored choice as it was.
                if (frequencyInt == 600) {
                    settingsPreferencesEditor.putInt("checkedButton", R.id.radioButton1)
                } else if (frequencyInt == 3600) {
                    settingsPreferencesEditor.putInt("checkedButton", R.id.radioButton2)
                } else if (frequencyInt == 60) {
                    settingsPreferencesEditor.putInt("checkedButton", R.id.radioButton3)
                } else if (frequencyInt == 300) {
                    settingsPreferencesEditor.putInt("checkedButton", R.id.radioButton4)
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a popup opened right after this already sees the new choice.
                settingsPreferencesEditor.apply()
            } catch (e: Exception) {

            }
        } else {
            // After 1000 ms, sends the same settings request again with settingsResponse as the
            // callback. Each timeout reply therefore leads to one more request a second later,
            // until a reply passes the check above.
            val mhandler = Handler()
            mhandler.postDelayed(object : Runnable {
                override fun run() {
                    // Builds the same body as settings(), including requestId 19; keep the two in
                    // step.
                    val prop = JSONObject()
                    prop.put("userId", userId)
                    prop.put("vehicleId", vehicleId)
                    prop.put("requestId", 19)
                    RequestManager.settings(
                        this@SettingsActivity,
                        "settingsResponse",
                        prop.toString(),
                        DataHelper.getDefaults(this@SettingsActivity, "authToken")
                    )
                }
            }, 1000)
        }
    }

    //creating the pop up for location update schedule
    private fun locationSchedulePopup() {
        // Exceptions anywhere in building, showing or wiring the popup are caught and ignored.
        try {
            val size = Point()
            // getSize fills size with the display size in pixels, and let reads size.x. The popup
            // is that width less DataHelper.toDip(this, 80f), and as tall as its content.
            val width = windowManager.defaultDisplay.getSize(size).let { size.x }
            val layoutInflater = LayoutInflater.from(applicationContext)
            val popUpView: View = layoutInflater.inflate(R.layout.location_update_scheduler, null)
            popupLocationSchedule = PopupWindow(
                popUpView, width - DataHelper.toDip(this, 80f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Focusable so the popup takes input. With isOutsideTouchable false, a tap outside
            // does not dismiss it, leaving the OK and Cancel buttons to close it.
            popupLocationSchedule?.isFocusable = true
            popupLocationSchedule?.isTouchable = true
            popupLocationSchedule?.isOutsideTouchable = false
            // The transparent drawable lets the layout's own background show around the content.
            popupLocationSchedule?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupLocationSchedule?.showAtLocation(findViewById<View>(R.id.settings), Gravity.CENTER, 0, 0)

            // The WindowManager.LayoutParams that control dimming belong to the popup window's
            // root view. Before API 23 (M) that root is the content view's parent; from M on, an
            // extra wrapping view puts it at the grandparent.
            val container: View? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupLocationSchedule?.getContentView()?.getParent()?.getParent() as View?
            } else {
                popupLocationSchedule?.getContentView()?.getParent() as View?
            }

            val p = container!!.layoutParams as WindowManager.LayoutParams
            // Sets the window flags to FLAG_DIM_BEHIND alone and dims the activity behind to 60%.
            // updateViewLayout applies this to a window already on screen, so it must come after
            // showAtLocation.
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.6f
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.updateViewLayout(container, p)

            val btnOk: Button = popUpView.findViewById(R.id.ok)
            val btnCancel: Button = popUpView.findViewById(R.id.cancel)

            val radioGroup = popUpView.findViewById<RadioGroup>(R.id.radioGroup)
            val radioBtn1: RadioButton = popUpView.findViewById(R.id.radioButton1)
            val radioBtn2: RadioButton = popUpView.findViewById(R.id.radioButton2)
            val radioBtn3: RadioButton = popUpView.findViewById(R.id.radioButton3)
            val radioBtn4: RadioButton = popUpView.findViewById(R.id.radioButton4)

            val settingsPreferences = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
            val settingsPreferencesEditor = settingsPreferences.edit()
            // Preselects the button saved by settingsResponse or by the last OK. It defaults to
            // radioButton3 (the 60-second tracking mode) when nothing is stored, and a stored 0
            // leaves the layout's own default.
            val checkedId = settingsPreferences.getInt("checkedButton", R.id.radioButton3)
            if (checkedId != 0) {
                radioGroup.check(checkedId)
            }

            // Order matters here: show the progress overlay, save the checked id so the next popup
            // preselects it, dismiss, then send the request. locationResponse, or the offline
            // branch of locationSchedule, hides the overlay again.
            btnOk.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val lytProgress: RelativeLayout = findViewById(R.id.lytProgress)
                    lytProgress.visibility = View.VISIBLE
                    val rbId = radioGroup.checkedRadioButtonId
                    settingsPreferencesEditor.putInt("checkedButton", rbId)
                    settingsPreferencesEditor.apply()

                    if (popupLocationSchedule != null) {
                        popupLocationSchedule!!.dismiss()
                    }

                    // Buttons map to modes as 1 normal, 2 power saving, 3 tracking, 4 intelligent.
                    // The frequency for each is chosen in locationSchedule.
                    if (radioBtn1.isChecked) {
                        locationSchedule(normalMode)
                    } else if (radioBtn2.isChecked) {
                        locationSchedule(powerSavingMode)
                    } else if (radioBtn3.isChecked) {
                        locationSchedule(trackingMode)
                    } else if (radioBtn4.isChecked) {
                        locationSchedule(intelligentMode)
                    }
                }
            })

            // Cancel only dismisses. The saved choice and the server value stay as they were.
            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (popupLocationSchedule != null) {
                        popupLocationSchedule!!.dismiss()
                    }
                }
            })
        } catch (e: Exception) {
        }
    }

    //function to do settings API call
    fun settings() {
        // Requests the current settings for this user and vehicle with the stored auth token. The
        // reply handler is named by the text "settingsResponse", which matches the method above.
        // Called from onResume, networkStatus, dndResponse and locationResponse.
        try {
            val prop = JSONObject()
            prop.put("userId", userId)
            prop.put("vehicleId", vehicleId)
            prop.put("requestId", 19)
            RequestManager.settings(
                this,
                "settingsResponse",
                prop.toString(),
                DataHelper.getDefaults(this, "authToken")
            )
        } catch (e: Exception) {

        }
    }

    //creating a reference to do not disturb pop up
    fun dndPopup() {
        // Builds and shows the DND popup with the same width, focus and dimming steps as the
        // location popup. It then fills up to three from/to rows from DataHelper.dndTimes and
        // hands saving to DndOkClickListener. Exceptions anywhere below are caught and ignored.
        try {
            val size = Point()
            val width = windowManager.defaultDisplay.getSize(size).let { size.x }
            val layoutInflater = LayoutInflater.from(applicationContext)
            val popUpView: View = layoutInflater.inflate(R.layout.dnd_popup, null)

            dndPopup = PopupWindow(
                popUpView, width - DataHelper.toDip(this, 80f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dndPopup?.isFocusable = true
            dndPopup?.isTouchable = true
            dndPopup?.isOutsideTouchable = false
            dndPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dndPopup?.showAtLocation(findViewById<View>(R.id.settings), Gravity.CENTER, 0, 0)

            //to dim the background
            val container: View? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dndPopup?.getContentView()?.getParent()?.getParent() as View?
            } else {
                dndPopup?.getContentView()?.getParent() as View?
            }
            val p = container!!.layoutParams as WindowManager.LayoutParams
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.6f
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.updateViewLayout(container, p)

            val et1from: EditText = popUpView.findViewById(R.id.et1from)
            val et2from: EditText = popUpView.findViewById(R.id.et2from)
            val et3from: EditText = popUpView.findViewById(R.id.et3from)

            val et1to: EditText = popUpView.findViewById(R.id.et1to)
            val et2to: EditText = popUpView.findViewById(R.id.et2to)
            val et3to: EditText = popUpView.findViewById(R.id.et3to)

            val switch1: Switch = popUpView.findViewById(R.id.switch1)
            val switch2: Switch = popUpView.findViewById(R.id.switch2)
            val switch3: Switch = popUpView.findViewById(R.id.switch3)

            val btnOk: Button = popUpView.findViewById(R.id.okdnd)
            val btnCancel: Button = popUpView.findViewById(R.id.canceldnd)

            // dndTimes is filled by settingsResponse. Each entry is a from/to pair joined by a
            // dash: "22:00-06:00" puts "22:00" in the from field and "06:00" in the to field and
            // turns that row's switch on. Only lists of one, two or three entries fill rows, in
            // order. An empty list, or one with more than three entries, leaves every field blank
            // and every switch as the layout set it.
            if (DataHelper.dndTimes != null) {
                if (DataHelper.dndTimes!!.size == 1) {
                    val s1 = DataHelper.dndTimes!![0]
                    val s11 = s1.split("-").toTypedArray()
                    et1from.setText(s11[0])
                    et1to.setText(s11[1])
                    switch1.setChecked(true)
                } else if (DataHelper.dndTimes!!.size == 2) {
                    val s1 = DataHelper.dndTimes!![0]
                    val s11 = s1.split("-").toTypedArray()
                    val s2 = DataHelper.dndTimes!![1]
                    val s22 = s2.split("-").toTypedArray()

                    et1from.setText(s11[0])
                    et1to.setText(s11[1])
                    et2from.setText(s22[0])
                    et2to.setText(s22[1])

                    switch1.setChecked(true)
                    switch2.setChecked(true)
                } else if (DataHelper.dndTimes!!.size == 3) {
                    val s1 = DataHelper.dndTimes!![0]
                    val s11 = s1.split("-").toTypedArray()
                    val s2 = DataHelper.dndTimes!![1]
                    val s22 = s2.split("-").toTypedArray()
                    val s3 = DataHelper.dndTimes!![2]
                    val s33 = s3.split("-").toTypedArray()

                    et1from.setText(s11[0])
                    et1to.setText(s11[1])
                    et2from.setText(s22[0])
                    et2to.setText(s22[1])
                    et3from.setText(s33[0])
                    et3to.setText(s33[1])

                    switch1.setChecked(true)
                    switch2.setChecked(true)
                    switch3.setChecked(true)
                }
            }

            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (dndPopup != null) {
                        dndPopup!!.dismiss()
                    }
                }
            })

            // DndOkClickListener gets this activity and the nine views of the three rows, each
            // switch followed by its own from and to fields.
            btnOk.setOnClickListener(
                DndOkClickListener(
                    this@SettingsActivity, switch1, et1from, et1to, switch2, et2from,
                    et2to, switch3, et3from, et3to
                )
            )

            // Every time field opens a 24-hour picker when tapped. The picker's listener is built
            // around the tapped field, so each field receives its own choice.
            et1from.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et1from)
                }
            })

            et2from.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et2from)
                }
            })

            et3from.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et3from)
                }
            })

            et1to.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et1to)
                }
            })

            et2to.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et2to)
                }
            })

            et3to.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    timePicker(et3to)
                }
            })
        } catch (e: Exception) {

        }

    }

    //creating a reference of a response for the restart API call
    fun restartResponse(response: String, type: String) {
        // Shows data.message from the reply. A reply without that message, without a data object,
        // or not JSON at all shows the fixed restart error toast instead.
        try {
            val jsonObject = JSONObject(response).getJSONObject("data")
            if (jsonObject.has("message")) {
                val msg = jsonObject.getString("message")
                Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@SettingsActivity, "Error while restarting.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this@SettingsActivity, "Error while restarting.", Toast.LENGTH_SHORT).show()
        }
    }

    //creating a reference of a response for the DND API call
    fun dndResponse(response: String, type: String) {
        // Hides the progress overlay before parsing, so it goes away even when the reply cannot be
        // read.
        val lytProgress: RelativeLayout = findViewById(R.id.lytProgress)
        lytProgress.visibility = View.GONE
        try {
            val jsonObject: JSONObject = JSONObject(response)

            if (jsonObject.has("status")) {
                // On an exact, case-sensitive status of "success", fetches settings again so
                // DataHelper.dndTimes reflects what the server saved. This request goes out before
                // any toast.
                if (jsonObject.getString("status").equals("success")) {
                    settings()
                }
            }
            // A reply without a data object throws here and the catch skips every toast. Otherwise
            // data.message is shown, or the generic update error if it is absent.
            val data: JSONObject? = jsonObject.getJSONObject("data")
            if (data!!.has("message")) {
                val msg = data.getString("message")
                Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@SettingsActivity, "Error while updating.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {

        }
    }

    //creating a reference to initializing the time picker
    fun timePicker(edt: EditText) {
        // Presets the dialog to the device's current hour and minute in 24-hour mode (last
        // argument true), styled by TimePickerTheme. The field itself is not changed here; that is
        // left to the listener.
        val mcurrentTime = Calendar.getInstance()
        val hour = mcurrentTime[Calendar.HOUR_OF_DAY]
        val minute = mcurrentTime[Calendar.MINUTE]
        val mTimePicker = TimePickerDialog(
            this,
            R.style.TimePickerTheme,
            TimeSetListener(edt),
            hour,
            minute,
            true
        )
        mTimePicker.setTitle("Select Time")
        mTimePicker.show()
    }

    //creating a reference for a response for the shutdown API call
    fun shutdownResponse(response: String, type: String) {
        try {
            // data is read before status, so a reply without a data object throws, and neither a
            // toast nor a flag change happens.
            val result = JSONObject(response)
            val data: JSONObject? = result.getJSONObject("data")

            if (result.has("status")) {
                if (result.getString("status").equals("success")) {
                    if (data!!.has("message")) {
                        val msg = data.getString("message")
                        Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                    // shutdownFlag drops to false on success, and the delayed post restores it
                    // after 30000 ms. Two successes 10 seconds apart post two resets, and the
                    // first one to fire, 30 seconds after the first success, sets it back to true.
                    shutdownFlag = false
                    val mhandler = Handler()
                    mhandler.postDelayed(object : Runnable {
                        override fun run() {
                            shutdownFlag = true
                        }
                    }, 30000)// 30 sec
                }
            }
        } catch (e: Exception) {

        }
    }

    //creating a reference for a response for the finder API call
    fun finderResponse(response: String, type: String) {
        try {
            // Same shape as shutdownResponse but drives finderFlag. Only an exact status of
            // "success" shows data.message, if present, and holds the flag false for 30 seconds.
            val result = JSONObject(response)
            val data: JSONObject? = result.getJSONObject("data")

            if (result.has("status")) {
                if (result.getString("status").equals("success")) {
                    if (data!!.has("message")) {
                        val msg = data.getString("message")
                        Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                    finderFlag = false
                    val mhandler = Handler()
                    mhandler.postDelayed(object : Runnable {
                        override fun run() {
                            finderFlag = true
                        }
                    }, 30000)
                }
            }
        } catch (e: Exception) {

        }
    }

    //function to call location scheduler API
    fun locationSchedule(mode: String) {
        try {
            // Checks connectivity first. When offline, it sends nothing, hides the overlay the OK
            // button showed, and tells the user.
            if (DataHelper.checkInternetConnection(this@SettingsActivity)) {
                val prop = JSONObject()
                prop.put("userId", userId)
                prop.put("vehicleId", vehicleId)
                // requestId 13 here differs from the 19 used for settings requests.
                prop.put("requestId", 13)
                val authToken = DataHelper.getDefaults(applicationContext, "authToken")
                // Turns the mode into a frequency in seconds and tells the user the interval; for
                // example, trackingMode puts 60 and says every minute. A mode matching none of the
                // four still sends the request, without a frequency field.
                if (mode == normalMode) {
                    prop.put("frequency", 600)
                    Toast.makeText(
                        this@SettingsActivity,
                        "You will get updates every 10 minutes",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (mode == powerSavingMode) {
                    prop.put("frequency", 3600)
                    Toast.makeText(
                        this@SettingsActivity,
                        "You will get updates every hour",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (mode == trackingMode) {
                    prop.put("frequency", 60)
                    Toast.makeText(
                        this@SettingsActivity,
                        "You will get updates every minute",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (mode == intelligentMode) {
                    prop.put("frequency", 300)
                    Toast.makeText(
                        this@SettingsActivity,
                        "You will get updates every 5 minutes",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The reply is routed to locationResponse, which is named here by that text.
                RequestManager.locationUpdateSchedule(
                    this, "locationResponse",
                    prop.toString(), authToken
                )
            } else {
                findViewById<RelativeLayout>(R.id.lytProgress).visibility = View.GONE
                Toast.makeText(this@SettingsActivity, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
        }
    }

    //creating a reference for a response for the location scheduler API call
    fun locationResponse(response: String, type: String) {
        // Hides the overlay before parsing, as dndResponse does.
        val lytProgress: RelativeLayout = findViewById(R.id.lytProgress)
        lytProgress.visibility = View.GONE
        try {
            val jsonObject: JSONObject = JSONObject(response)
            // data is read before status, so a reply without it throws, and neither a refresh nor
            // a toast follows.
            val data: JSONObject? = jsonObject.getJSONObject("data")

            if (jsonObject.has("status")) {
                if (jsonObject.getString("status").equals("success")) {
                    // On an exact "success", refreshes settings so settingsResponse stores the new
                    // frequency and the matching preselected button. Then it shows the server
                    // message if present.
                    settings()
                    if (data!!.has("message")) {
                        val msg = data.getString("message")
                        Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // checking if the network is available or not and update the UI
    fun networkStatus(hasNetwork: Boolean) {
        // With network, hides the status card and fetches settings. Without it, shows the card in
        // orange with a fixed message.
        findViewById<CardView>(R.id.statusLabel).visibility =
            if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            settings()
        } else {
            findViewById<CardView>(R.id.statusLabel).visibility = View.VISIBLE
            findViewById<CardView>(R.id.statusLabel).setBackgroundColor(applicationContext.resources.getColor(R.color.colorOrange))
            findViewById<TextView>(R.id.statusLabelMsg).text = "No internet connection!!"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases NetworkManager's receiver, pairing with init() in onCreate.
        networkManager.destroyReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes settings each time the screen comes back to the foreground, but only when
        // DataHelper reports a connection. The fetched values feed the popups the next time they
        // open.
        if (DataHelper.checkInternetConnection(this@SettingsActivity)) {
            settings()
        }
    }
}
