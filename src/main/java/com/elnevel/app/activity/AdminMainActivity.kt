/*
 * Drives the admin dashboard: it loads the signed-in user's profile, turns the list of schools
 * into a toolbar spinner, and keeps the chosen school's vehicle list up to date with a delayed
 * request that is posted again on the shared dashboard Handler. Server replies arrive through the
 * public callbacks loadProfileResponse, vehicleListResponse and logoutResponse, which
 * RequestManager is given by name. Flags such as parseData, doRefFlag, isSchoolSelected and
 * isVehicleListLoaded decide whether a reply is applied, dropped or turned into a profile reload.
 * Only one polling runnable is kept posted at a time, and it is cancelled on pause-related resume,
 * refresh, logout and destroy.
 */
package com.elnevel.app.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.Vehicle
import com.elnevel.app.model.adapter.SpinnerAdapter
import com.elnevel.app.model.adapter.VehiclesListAdapter
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.NetworkManager
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.AnalyticsApplication
import com.elnevel.app.service.FirebaseConfig
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_main_admin.*
import kotlinx.android.synthetic.main.menu_left_drawer.*

import org.json.JSONObject

class AdminMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Profile entries for each school; index positions match the spinner items and the stored
     * "schoolPosition".
     */
    private var arrData: Array<UserMeta.UserMetaDetails> = arrayOf()
    private lateinit var networkManager: NetworkManager
    private var appInFg = true
    /**
     * School id the polling chain should move to next; it is set on spinner selection, and while
     * it is empty the chain stops after its next run.
     */
    private var newId: String = ""
    /**
     * Set while a server-requested refresh reloads the profile, so that the next vehicle reply is
     * applied even when it repeats the current client.
     */
    private var doRefFlag: Boolean = false
    private var slidingRootNav: SlidingRootNav? = null
    private var viewStub: View? = null
    private var schoolListAdapter: SpinnerAdapter? = null
    private var dashboardHandler: Handler? = null
    /**
     * One of "all", "onTripProgress", "onTripCompleted" or "offTrip"; it picks both the adapter
     * filter and which count decides the empty view.
     */
    private var filterType = "all"
    private var vehiclesListAdapter: VehiclesListAdapter? = null
    /**
     * True between a spinner change and the first vehicle reply for a new client; used to drop
     * repeated replies for the same client.
     */
    private var isSchoolSelected: Boolean = false
    private var runnable: Runnable? = null
    /**
     * Client id taken from the first vehicle of the last applied reply.
     */
    private var clientId = ""
    private var schoolId = ""
    private var isProfileLoaded = false
    private var isVehicleListLoaded = false
    /**
     * When false, the next vehicle reply is not parsed; vehicleListResponse sets it back to true
     * after skipping one.
     */
    private var parseData = true
    private var vehicleCount: Int = 0
    /**
     * Delay in milliseconds taken from remote config, used both for profile retries and as the
     * polling interval.
     */
    private var triggerTime: Long = 0L

    /**
     * Returns true only when the drawer exists and still reports itself open after closeMenu was
     * requested; otherwise it returns false, including when there is no drawer.
     */
    fun closeSidePanel(): Boolean {
        if (slidingRootNav != null) {
            if (slidingRootNav!!.isMenuOpened)
                slidingRootNav!!.closeMenu()
        }
        return slidingRootNav != null && slidingRootNav!!.isMenuOpened
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_admin)

        // Remote config is fetched before the trigger time is read, so the value read here may
        // still be the one cached before this fetch.
        FirebaseConfig.fetchRemoteConfigValues()
        triggerTime = FirebaseConfig.getTriggerTime()

        DatabaseHelper.initDB(applicationContext)
        DataHelper.setAppContext(this)
        networkManager = NetworkManager(this)
        networkManager.init()

        // The same Handler is shared through DataHelper so that the polling runnable posted on it
        // can also be reached from outside this activity.
        dashboardHandler=Handler()
        DataHelper.dashboardHandlerRef = dashboardHandler

        toolbarAdmin.title = ""
        setSupportActionBar(toolbarAdmin)

        slidingRootNav = SlidingRootNavBuilder(this).withToolbarMenuToggle(toolbarAdmin)
            .withRootViewScale(0.85f).withDragDistance(270).withContentClickableWhenMenuOpened(true)
            .withSavedState(savedInstanceState).withMenuLayout(R.layout.menu_left_drawer).inject()
        txtAppVersion.text = "Version 1.22"

        lytHeaderAdmin.setOnClickListener {
            closeSidePanel()
        }

        // The selector bar spans a quarter of the screen, one slot for each of the four filter
        // tabs that animateSelector moves it between.
        selector.x = 0f
        selector.layoutParams.width = DataHelper.screenWidth / 4
        cardCount.visibility = View.GONE
        txtNoNetworkAdmin.visibility = View.GONE

        //hide the help and my settings options from the navigation drawer
        help.visibility = View.GONE
        txtMySettings.visibility = View.GONE

        // The drawer menu, the list views and the first profile request are set up one second
        // after creation, so the progress layout shown below is visible in the meantime.
        android.os.Handler().postDelayed({
            spinnerItems.visibility = View.VISIBLE
            initNavigationMenu()
            initViews()
            if (DataHelper.checkInternetConnection(this)) {
                RequestManager.profile(
                    this, "loadProfileResponse",
                    DataHelper.getDefaults(this, "authToken")
                )
            }
            else {
                txtContext.text = "No internet connection!!"
                lytProgressAdmin.visibility = View.GONE
                txtNoNetworkAdmin.visibility = View.VISIBLE
            }
        }, 1000)

        // Shown at once; it is hidden by the no-network branch above or by the first vehicle or
        // profile reply.
        lytProgressAdmin.visibility = View.VISIBLE

        rvVehicles.setOnClickListener {
            closeSidePanel()
        }

        lytParentAdmin.setOnClickListener {
            closeSidePanel()
        }
    }

    /**
     * Shakes the no-network banner: a 20 px horizontal shift repeated over 7 cycles within 750 ms.
     */
    fun doAnimation() {
        try {
            val animation = TranslateAnimation(0f, 20f, 0f, 0f)
            animation.duration = 750
            animation.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkAdmin.startAnimation(animation)
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Stays true until the first doRefresh or until a loss of network, so the first connectivity
     * report does not send a second profile request next to the one from onCreate.
     */
    private var isStart: Boolean = true

    /**
     * Hides or shows the no-network banner; regaining a network triggers a refresh, and losing it
     * clears isStart so that the next regain fetches data.
     */
    fun networkStatus(hasNetwork: Boolean) {
        txtNoNetworkAdmin.visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            doRefresh()
        } else
            isStart = false
    }

    /**
     * Picks what to reload after the network comes back: the profile if it never loaded, otherwise
     * a restart of the polling chain for the current school.
     */
    private fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    RequestManager.profile(
                        this,
                        "loadProfileResponse",
                        DataHelper.getDefaults(this, "authToken")
                    )
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this) && schoolId.isNotEmpty())
                    startBGCall(schoolId)
            }
            isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    /**
     * Handles the profile reply. A timeout or "Service Unavailable" schedules the same request
     * again after triggerTime, and this repeats for as long as replies keep failing that way. On
     * success it fills the spinner, logs analytics properties, asks for the vehicle list of
     * schoolId (which setSpinnerData has just set) and saves any new non-empty auth token.
     */
    fun loadProfileResponse(response: String, type: String) {
        //slow connection: retry the profile call after the trigger time
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkMsgAdmin.text = "Slow connection. Fetching data from server..."
            isProfileLoaded = false
            lytProgressAdmin.visibility = View.GONE
            android.os.Handler().postDelayed({
                RequestManager.profile(
                    this,
                    "loadProfileResponse",
                    DataHelper.getDefaults(this, "authToken")
                )
            }, triggerTime)
            return
        }
        try {
            var gson: Gson = GsonBuilder().create()
            DataHelper.setStartBgCall(true)
            txtNoNetworkAdmin.visibility = View.GONE
            var userMeta = gson.fromJson(response, UserMeta::class.java)
            // Both status spellings are accepted exactly as written; any other status falls
            // through to the server message or a generic toast.
            if (userMeta.status != null && (userMeta.status == "success" || userMeta.status == "sucess")) {
                arrData = userMeta.data.userMetaDetails
                DataHelper.setArrUserMeta(arrData)
                DataHelper.setAppInFgMap(true)

                DataHelper.setArrUserMetaCopy(userMeta.data.userMetaDetails)

                //setup school list to show title in toolbar
                setSpinnerData(arrData)

                // An empty details array makes this index throw, and the catch below then shows
                // the generic profile error.
                val customerName = arrData[0].userProfile.name

                //for firebase events
                val bundle = Bundle()
                bundle.putString("ng_user_name", arrData[0].userProfile.parentName)
                bundle.putString("ng_customer_name", customerName)
                bundle.putString("ng_user_type", "Admin")
                (application as AnalyticsApplication).setUserProperty("ng_user_type","admin")
                (application as AnalyticsApplication).setUserProperty("ng_customer_name",customerName)

                (application as AnalyticsApplication).logEvent("elnevel_analysis", bundle)

                //rest call for vehicle
                RequestManager.getVehicleList(
                    this, "vehicleListResponse",
                    DataHelper.getDefaults(this, "authToken"), schoolId
                )
                isProfileLoaded = true
                //store the jwt token if the server sent a new one
                if (userMeta.data.token != null){
                    val token = userMeta.data.token
                    if(token!!.isNotEmpty())
                        DataHelper.setDefaults(this, "authToken", token)
                }
            } else if (userMeta.message != null)
                Toast.makeText(this, userMeta.message, Toast.LENGTH_LONG).show()
            else
                Toast.makeText(this, "Error While getting profile data", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Toast.makeText(this, "Error While getting profile data", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Applies a vehicle reply. Example: after a server-requested refresh doRefFlag is true, so a
     * reply for the same client passes the early return below, and its flags are cleared. Without
     * that refresh, a repeated reply for an unchanged client after a spinner change returns early
     * and leaves the current list as it is.
     */
    fun vehicleListResponse(response: String, type: String) {
        try {
            var gson: Gson = GsonBuilder().create()
            // Skipped once after the polling chain switches to a new school id, so a reply for the
            // old id is not drawn.
            if (parseData) {
                var vehicle = gson.fromJson(response, Vehicle::class.java)
                if (vehicle.status != null && (vehicle.status == "success" || vehicle.code.contains(
                        "200"
                    ))
                ) {
                    // The server can flag its first vehicle to ask for a full reload; the reply is
                    // then discarded and the profile is fetched again through doRefreshData.
                    if ((vehicle.data.size > 0) && vehicle.data[0].isDoRefresh) {
                        doRefreshData()
                        return
                    }
                    //apply condition to check if same school was selected
                    if (vehicle.data.size > 0) {
                        if (isSchoolSelected && vehicle.data[0].clientId == clientId && !doRefFlag) {
                            doRefFlag = false
                            return
                        }
                        clientId = vehicle.data[0].clientId
                        isSchoolSelected = false
                        doRefFlag = false
                    }

                    loadVehicleData(vehicle.data)
                    if (vehicle.data.size > 0)
                        setNotificationCount(vehicle.data[0].badgeCount)

                    // Passed to ProfileActivity as an extra when the profile menu item is opened.
                    vehicleCount = vehicle.data.size

                    isVehicleListLoaded = true
                    spinnerItems.isEnabled = true
                } else if (vehicle.message != null) {
                    // Counts as loaded so that filters and the search field work on the empty
                    // state.
                    isVehicleListLoaded = true
                    checkEmpty(0, "No vehicle here")
                    vehiclesListAdapter?.clearList()
                    spinnerItems.isEnabled = true
                } else
                    Toast.makeText(this, "Error While getting Vehicle list", Toast.LENGTH_LONG)
                        .show()
            }
            parseData = true
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "Error While getting Vehicle list")
        }
        // Runs after every reply, parsed, skipped or failed, so the spinner overlay never stays
        // on.
        lytProgressAdmin.visibility = View.GONE
    }

    /**
     * Shows the empty view with the given message (or the default text) when the count is zero,
     * and hides it otherwise; before initViews has inflated the stub this does nothing to the
     * stub.
     */
    private fun checkEmpty(count: Int, msg: String?) {
        if (count == 0) {
            viewStub?.visibility = View.VISIBLE
            txtContext.text = msg ?: "No vehicle here"
        } else
            viewStub?.visibility = View.GONE
    }

    fun setVehicle() {
        viewStub?.visibility = View.INVISIBLE
    }

    fun setNoVehicle() {
        viewStub?.visibility = View.VISIBLE
        txtContext.text = "No vehicle here"
    }

    /**
     * Stops polling and marks a refresh in progress; the profile reply then asks for the vehicle
     * list again, and vehicleListResponse lets that reply through because of doRefFlag.
     */
    private fun doRefreshData() {

        DataHelper.setAppInFgMap(false)
        //Stops the recurring vehicle list call

        removeCallbacks()
        //This is for identify that the do refresh is initiated
        doRefFlag= true

        //Reload the profile
        RequestManager.profile(this, "loadProfileResponse", DataHelper.getDefaults(this, "authToken"))

    }

    /*starts the recurring vehicle list call while a school id is set*/
    private fun startBGCall(schoolIdToLoad: String) {
        // Each run asks for the list of its current id and then normally calls startBGCall(newId),
        // which cancels the run that has just finished and posts a fresh one after triggerTime, so
        // the chain keeps a single pending runnable. An empty id, no network or a cleared
        // startBgCall flag stops the chain.
        try {
            var id = schoolIdToLoad
            FirebaseConfig.fetchRemoteConfigValues()
            val triggerTime = FirebaseConfig.getTriggerTime()
            if (id.length > 0 && DataHelper.checkInternetConnection(this)) {
                removeCallbacks() //one chain at a time: the posted one is replaced
                runnable = object : Runnable {
                    override fun run() {
                        RequestManager.getVehicleList(
                            this@AdminMainActivity,
                            "vehicleListResponse",
                            DataHelper.getDefaults(this@AdminMainActivity, "authToken"),id
                        )
                        // On a school change the id captured by this runnable switches to newId
                        // and the next reply is skipped; this branch does not post a new run.
                        if (id != newId && newId.length > 0) {
                            parseData = false
                            id = newId
                        } else if (DataHelper.startBgCall) {
                            parseData = true
                            startBGCall(newId)
                        }
                    }
                }
                DataHelper.runnableRef = runnable!!
                dashboardHandler?.postDelayed(runnable!!, triggerTime)
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }
    }

    /**
     * Cancels only the runnable held in the field; a chain posted under an earlier runnable
     * reference would not be removed.
     */
    fun removeCallbacks() {
        runnable?.let { dashboardHandler?.removeCallbacks(it) }
    }

    /**
     * Builds the spinner from every profile, then restores the saved position, setting the name,
     * toolbar title and schoolId from it. A saved position beyond the list throws, and the
     * exception is logged.
     */
    private fun setSpinnerData(arrData: Array<UserMeta.UserMetaDetails>) {
        try {
            val arrUserProfile = arrayListOf<UserMeta.UserProfile>()
            for (i in arrData.indices) {
                arrUserProfile.add(arrData[i].userProfile)
            }
            //Adapter to have a custom style to spinner
            schoolListAdapter = SpinnerAdapter(this, arrUserProfile)
            spinnerItems.adapter = schoolListAdapter
            val position = DataHelper.getDefaultsInt(this, "schoolPosition")
            txtName.text = arrData[position].userProfile.parentName
            toolbarAdmin.title = arrData[position].userProfile.name
            schoolId = arrData[position].userProfile.userid
            // The selection is set before the listener is attached; the spinner still reports the
            // selected item to onItemSelected later, and that call is handled by the same-school
            // shortcut there.
            spinnerItems.setSelection(position)
            // listener for spinner
            spinnerItems.onItemSelectedListener = this
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on setSpinnerData:" + e.toString())
        }
    }

    /**
     * Example: with school A loaded, choosing B stores position, sets schoolId and newId to B,
     * clears the list, zeroes the counters and shows "Updating vehicles". The first request for B
     * goes out only after triggerTime, because startBGCall posts with a delay. Without a network
     * only the banner shakes.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            // the spinner's first selection, come after the school's list: keep the list, start its refresh
            if (isVehicleListLoaded && arrData[position].userProfile.userid == schoolId) { newId = schoolId; startBGCall(schoolId); return }
            txtContext.text= "Updating vehicles"
            spinnerItems.isEnabled = false
            schoolListAdapter?.setSelectedPositionValue(position)
            DataHelper.setDefaultsInt(this, "schoolPosition", position)
            // Guards against a position outside the profile array before its entries are read.
            if (arrData.size > position) {
                slidingRootNav!!.closeMenu()
                schoolId = arrData[position].userProfile.userid
                toolbarAdmin.title = arrData[position].userProfile.name
                newId = schoolId
                if (DataHelper.checkInternetConnection(this)) {
                    isSchoolSelected = true
                    lytProgressAdmin.visibility = View.VISIBLE

                    startBGCall(schoolId)
                    vehiclesListAdapter?.clearList()
                    setVehicleCount(emptyArray())
                    checkEmpty(0, "Updating vehicles")
                } else
                    doAnimation()
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on onItemSelected:" + e.toString())
        }
    }

    /**
     * The adapter is created on the first reply and given new data later. The search text and the
     * current filter are reapplied only once isVehicleListLoaded is set, which does not happen
     * before the first reply finishes.
     */
    private fun loadVehicleData(arrData: Array<Vehicle.VehicleData>) {
        try {
            if (vehiclesListAdapter == null) {
                //setup vehicles in main screen
                vehiclesListAdapter = VehiclesListAdapter(this, ArrayList(arrData.toList()))
                rvVehicles.adapter = vehiclesListAdapter
            } else
                vehiclesListAdapter?.setData(arrData, filterType)

            //update the vehicle count on all the main screen
            txtAllVehicles.text = DecimalFormat("00").format(arrData.size)
            setVehicleCount(arrData)
            // filtered list for maintaining the selected filter
            if (isVehicleListLoaded)
                vehiclesListAdapter?.filter(etSearch.text.toString(), filterType)
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on loadVehicleData:" + e.toString())
        }
    }

    /**
     * Status "1" or "3" counts as on trip, "4" as completed and "2" as off trip; any other status
     * only adds to the total. Example: statuses 1,3,4,2,5 show 05, 02, 01 and 01; the "00" format
     * pads to two digits and does not truncate larger numbers, so 123 stays "123".
     */
    private fun setVehicleCount(arrData: Array<Vehicle.VehicleData>) {
        try {
            var onTripCount = 0
            var onTripCompletedCount = 0
            var offTripCount = 0
            for (i in arrData.indices) {
                try {
                    if (arrData[i].status == "1" || arrData[i].status == "3")
                        onTripCount++
                    else if (arrData[i].status == "4")
                        onTripCompletedCount++
                    else if (arrData[i].status == "2")
                        offTripCount++
                } catch (e: Exception) {
                    (application as AnalyticsApplication).logException(e)
                }
            }
            txtAllVehicles.text = DecimalFormat("00").format(arrData.size)
            txtOnTripInProgress.text = DecimalFormat("00").format(onTripCount)
            txtOnTripCompleted.text = DecimalFormat("00").format(onTripCompletedCount)
            txtOffTrip.text = DecimalFormat("00").format(offTripCount)

            // The empty view follows the count of the active filter, not the total, so an
            // "offTrip" tab with zero off-trip vehicles shows it even when other vehicles exist.
            val count: Int
            count = if (filterType == "offTrip")
                offTripCount
            else if (filterType == "onTripProgress")
                onTripCount
            else if (filterType == "onTripCompleted")
                onTripCompletedCount
            else
                arrData.size
            //update empty screen
            checkEmpty(count, null)
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on setVehicleCount:" + e.toString())
        }
    }

    private fun initViews() {
        try {
            rvVehicles.setHasFixedSize(true)
            rvVehicles.layoutManager = GridLayoutManager(this@AdminMainActivity, 1, RecyclerView.VERTICAL, false)
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (isVehicleListLoaded)
                        vehiclesListAdapter?.filter(s.toString(), filterType)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
            // The stub inflates only once; from then on the empty-state methods act on the
            // inflated view held here.
            viewStub = stub.inflate()
            txtContext.text = "Updating vehicles"
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "exception on init view admin")
        }
    }

    /**
     * Moves the selector to p times the screen width; with a width of 1080 px, tab 2 (p = 0.5)
     * lands at x = 540.
     */
    private fun animateSelector(p: Float) {
        try {
            val px = DataHelper.screenWidth * p
            selector.animate().x(px).setDuration(300).start()
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Tab clicks do nothing until the first vehicle list is in. The search box is cleared first,
     * and the count returned by filterWithType then drives the empty view; the count stays 0 when
     * no adapter exists or the view is not a tab.
     */
    fun onClick(view: View) {
        try {
            if (isVehicleListLoaded) {
                var count = 0
                closeSidePanel()
                etSearch.setText("")
                if (view.id == R.id.lytAllVehicles) {
                    animateSelector(0f)
                    filterType = "all"
                    if (vehiclesListAdapter != null)
                        count = vehiclesListAdapter?.filterWithType(filterType)!!
                } else if (view.id == R.id.lytOnTripProgress) {
                    animateSelector(1 * 0.25f)
                    filterType = "onTripProgress"
                    if (vehiclesListAdapter != null)
                        count = vehiclesListAdapter?.filterWithType(filterType)!!
                } else if (view.id == R.id.lytOnTripCompleted) {
                    animateSelector(2 * 0.25f)
                    filterType = "onTripCompleted"
                    if (vehiclesListAdapter != null)
                        count = vehiclesListAdapter?.filterWithType(filterType)!!
                } else if (view.id == R.id.lytOffTrip) {
                    animateSelector(3 * 0.25f)
                    filterType = "offTrip"
                    if (vehiclesListAdapter != null)
                        count = vehiclesListAdapter?.filterWithType(filterType)!!
                }
                checkEmpty(count, null)
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }
    }

    //initialize click event and rest call on sideMenus item
    private fun initNavigationMenu() {
        txtAbout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@AdminMainActivity, AboutUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })

        //profile screen click
        txtMyProfile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                slidingRootNav?.closeMenu()
                // The profile screen opens when there is a network or when profile data is already
                // held in DataHelper.
                if (!DataHelper.checkInternetConnection(this@AdminMainActivity) && DataHelper.arrUserMeta == null) {
                    doAnimation()
                } else {
                    val intent = Intent(this@AdminMainActivity, ProfileActivity::class.java)
                    intent.putExtra("isAdmin", true)
                    intent.putExtra("vehicleCount", vehicleCount)
                    startActivity(intent)
                }
            }
        })

        //notifications screen click
        txtNotifications.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                slidingRootNav?.closeMenu()
                if(DataHelper.checkInternetConnection(this@AdminMainActivity)){
                    val intent = Intent(this@AdminMainActivity, NotificationActivity::class.java)
                    startActivity(intent)
                }
                else{
                    doAnimation()
                }
            }
        })

        //dashboard screen click
        txtDashboard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                slidingRootNav?.closeMenu()
            }
        })

        //contact us screen click
        txtContactUs.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@AdminMainActivity, ContactUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })

        //logout functionality click
        btnLogout.setOnClickListener(object : View.OnClickListener {
            // Logout needs a network; the progress layout stays visible until logoutResponse hides
            // it.
            override fun onClick(p0: View?) {
                if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                    slidingRootNav?.closeMenu()
                    lytProgressAdmin.visibility = View.VISIBLE
                    RequestManager.logout(
                        this@AdminMainActivity, "logoutResponse",
                        DataHelper.getDefaults(this@AdminMainActivity, "authToken")
                    )
                } else
                    Toast.makeText(this@AdminMainActivity, "No internet connection!", Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * On "success" it stops polling, clears preferences and the database, then finishes every
     * activity and opens the mobile login screen. A reply with no "status" key makes get throw,
     * which ends in the same error toast as any other failure.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val json = JSONObject(response)
            if (json.get("status") != null && json.get("status") == "success") {
                runnable?.let { dashboardHandler?.removeCallbacks(it) }
                DataHelper.setStartBgCall(false)
                appInFg = false
                slidingRootNav!!.closeMenu()
                DataHelper.clearDefaults(this)
                // The device id is read again and saved after clearDefaults so that it outlives
                // the wiped preferences.
                val androidId: String = Settings.Secure.getString(
                    (applicationContext.getContentResolver()),
                    Settings.Secure.ANDROID_ID
                )

                DataHelper.setDefaults(this, "DeviceId", androidId)
                DatabaseHelper.clearDatabase(this)
                DataHelper.setDefaults(this, "authToken", "")
                finishAffinity() //clears the activity stack
                val intent = Intent(this, LoginWithMobileActivity::class.java)
                startActivity(intent)
            } else
                Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()
        }
        lytProgressAdmin.visibility = View.GONE
    }

    //setup the count of the unread notification if any
    private fun setNotificationCount(badgeCount: Int) {
        // Zero or negative counts hide the badge; positive counts are shown with two-digit
        // padding, so 7 is shown as "07".
        if (badgeCount > 0) {
            cardCount.visibility = View.VISIBLE
            txtNotificationsCount.text = DecimalFormat("00").format(badgeCount)
        } else
            cardCount.visibility = View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Cancels the pending poll and blocks parsing, so a reply that arrives after destruction is
     * not drawn into the list; the network receiver is released as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            removeCallbacks()
            parseData = false
            appInFg = false
            networkManager.destroyReceiver()
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

    }

    override fun onPause() {
        super.onPause()
        Log.d("onPause", appInFg.toString())
    }

    /**
     * Returns true only when the top task of the most recent running task belongs to another
     * package; any exception ends in false.
     */
    private fun isApplicationSentToBackground(): Boolean {
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = activityManager.getRunningTasks(1)
            if (!tasks.isEmpty()) {
                val topActivity = tasks[0].topActivity
                if (topActivity!!.packageName != this.packageName) {
                    return true
                }
            }
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

        return false
    }

    /**
     * On API levels above KITKAT_WATCH it starts from false and becomes true when a foreground
     * process lists a package other than this app while the top activity is not this dashboard; on
     * older levels it only compares the top activity's package with the app's own.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val topActivity = am.getRunningTasks(1)[0].topActivity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            isInBackground = false
            for (processInfo in am.runningAppProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess != context.packageName) {
                            if (topActivity!!.className != "com.elnevel.app.activity.AdminMainActivity") {
                                isInBackground = true
                            }
                        }
                    }
                }
            }
        } else {
            isInBackground =
                topActivity!!.packageName != context.packageName
        }

        return isInBackground
    }

    /**
     * The old runnable is cancelled before polling restarts, so returning to this screen does not
     * leave two chains posted. On the first resume schoolId is still empty, so polling waits for
     * the profile and spinner to load first.
     */
    override fun onResume() {
        removeCallbacks()
        super.onResume()
        try {
            DataHelper.setAppInFgMap(true)
            DataHelper.vehicleData = null
            DataHelper.setOffTrip(false)
            if (schoolId.isNotEmpty()) {
                appInFg = true
                startBGCall(schoolId)
            }
            appInFg = true
            DataHelper.doCall = false
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            Log.d(Constants.TAG, "Exception in onResume")
        }

    }
}
