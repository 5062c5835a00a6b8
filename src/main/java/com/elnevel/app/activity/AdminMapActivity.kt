/*
 * Shows one vehicle on a map for an admin, with its trip status, trip progress and a seek bar that
 * replays the route point by point. onCreate wires the buttons, then runs initViews after a
 * one-second delay; initViews adds the map fragment once the container is laid out, reads vehicle
 * and user data from DataHelper, fills the status panel and starts the fragment's data load.
 * TimeFilterActivity returns a date range to onActivityResult, which fills a horizontal date strip
 * and starts a history call; setDate starts a history call for a single day. Moving the seek bar
 * walks pathLocation, shows each point's time and speed and queues a TotalDistanceTask. onResume
 * and onPause switch the fragment and DataHelper.appInFgMap between foreground and background, and
 * onDestroy releases the network receiver set up in onCreate.
 */
package com.elnevel.app.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.elnevel.app.R
import com.elnevel.app.fragment.AdminMapViewFragment
import com.elnevel.app.model.Location
import com.elnevel.app.model.RouteTrack
import com.elnevel.app.model.Type
import com.elnevel.app.model.Vehicle
import com.elnevel.app.model.adapter.CalenderDatesAdapter
import com.elnevel.app.model.helper.Constants.TAG
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.NetworkManager
import com.elnevel.app.service.AnalyticsApplication

import kotlinx.android.synthetic.main.activity_admin_map.*

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Suppresses the deprecation warnings raised by calls used below, such as AsyncTask.execute, the
 * no-argument Handler constructor and startActivityForResult.
 */
@Suppress("DEPRECATION")
class AdminMapActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {

    /**
     * Stays null until initMapFragment runs inside the delayed initViews, so every use is
     * null-safe. The fragment is created at once but only added to the container on the first
     * global layout, so calls made right after creation reach a fragment that is not yet attached.
     */
    internal var mapFragment: AdminMapViewFragment?= null
    private lateinit var networkManager: NetworkManager
    /**
     * Both ids start empty and are filled only in initViews; doRefresh does nothing while either
     * one is still empty.
     */
    private var routeId: String = ""
    private var userId: String = ""
    /**
     * Assigned only in setUpSeekBar, and the seek bar listener is attached there only after this
     * has points, so onProgressChanged reads it only once it is set.
     */
    lateinit var pathLocation: ArrayList<Location>
    /**
     * Default trip type, replaced in initViews by the numeric type from the first user profile.
     */
    private var tripType = 1
    /**
     * Last seek bar position; onStartTrackingTouch zooms to the full route when this is 0.
     */
    private var pos = 0
    /**
     * Set to true just before setUpSeekBar changes seekBar.max, so the progress callback caused by
     * that change does not move the map marker. onProgressChanged clears it again at its end, so
     * only one callback is skipped.
     */
    var isSetMaxValue = false
    private var isStart = true             // Skips the refresh on the first network callback after start
    /**
     * The call button is shown only when this is not "0" and showCallDriver is true.
     */
    internal var driverNumber: String? = ""
    /**
     * Picks units: "US" gives the miles and mph placeholders in setUpSeekBar, and the value is
     * passed to every distance and speed conversion.
     */
    internal var countrycode = ""

    /**
     * Holds the last text shown on the ETA button; it keeps its old value when setVehicleStatusMsg
     * hides the button.
     */
    private var userMess = ""

    private var showCallDriver = false

    /**
     * Ordering matters: the database and network manager are set up first, the views are filled
     * one second later, and the click listeners are attached right away, so a click can arrive
     * before mapFragment exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_map)

        setSupportActionBar(toolbarMain)

        // One Bundle is shared by all the click listeners; each click overwrites the
        // "button_events" key before logging, so an event only carries the latest button name.
        val params = Bundle()

        DatabaseHelper.initDB(applicationContext)

        // Paired with destroyReceiver in onDestroy.
        networkManager = NetworkManager(this)
        networkManager.init()

        // The progress overlay covers the screen until initViews hides it.
        lytProgressAdminMap.visibility = View.VISIBLE

        lytOnTrip.visibility = View.GONE

        // The no-argument Handler binds to the main thread's looper, so initViews runs on the UI
        // thread about 1000 ms after onCreate.
        Handler().postDelayed({
            initViews()
        }, 1000)

        // Request code 1 is the one that onActivityResult checks; when offline, the no-network
        // banner shakes instead of opening the filter.
        btnTimeFilter.setOnClickListener {

            params.putString("button_events","historyAdmin")

            (application as AnalyticsApplication).logEvent("elnevel_button_events", params)

            if (DataHelper.checkInternetConnection(this)){
                val intent = Intent(this, TimeFilterActivity::class.java)
                startActivityForResult(intent, 1)
            }else {
                doAnimation()
            }
        }

        imageButtonBack.setOnClickListener {
            finish()
        }

        btnMyLocationAdmin.setOnClickListener {
            params.putString("button_events","currentLocAdmin")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
            mapFragment?.goToMyLocation()
        }

        // Both extras must be present. The button stays hidden when the number is "0" or
        // showCallDriver is false.
        if (intent.hasExtra("driverNumber") && intent.hasExtra("showCallDriver")) {
            driverNumber = intent.getStringExtra("driverNumber")!!
            showCallDriver = intent.extras!!.getBoolean("showCallDriver")
            if (driverNumber != "0" && showCallDriver){
                callBtn.visibility = View.VISIBLE }
        }
        callBtn.setOnClickListener {
            params.putString("button_events","callBtnAdmin")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
            if (driverNumber != null){
                // ACTION_DIAL only opens the dialer with the number filled in, after "tel: +"; it
                // does not place the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel: +$driverNumber")
                startActivity(intent)
            }
        }

        // Only flips the shared DataHelper.offTrip flag and shows the overlay with a message.
        // Nothing in this listener hides the overlay again; hideProgress must be called for that.
        switch_button_admin.setOnClickListener {
            if (DataHelper.offTrip) {
                DataHelper.offTrip = false
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OnTrip"
                showProgress()
            } else {
                DataHelper.offTrip = true
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OffTrip"
                showProgress()
            }
        }

        // The red badge dot is hidden as soon as the notification screen is opened.
        notiButtonAdmin.setOnClickListener {
            params.putString("button_events","notiBtnAdmin")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", params)
            val intent = Intent(this, NotificationActivity :: class.java)
            startActivity(intent)
            notiColorAdmin.visibility = View.GONE
        }

        // A positive badgeCount shows the dot; zero or less hides it through notiColorVisible.
        if (intent.hasExtra("badgeCount")){
            val badgeCount = intent.extras!!.getInt("badgeCount")

            notiColorVisible(badgeCount)
        }
    }

    /**
     * The vehicle status message wins over the user message. For example, ("Delayed", "Hi") shows
     * "Delayed", ("", "Hi") shows "Hi", and ("", "") hides the button.
     */
    fun setVehicleStatusMsg(vehicleStatusMsg: String, userMessage: String){

        if (vehicleStatusMsg.isEmpty()) {
            if (userMessage.isNotEmpty()) {
                btnEtaTimeAdmin.visibility = View.VISIBLE
                btnEtaTimeAdmin.text = userMessage
                userMess = userMessage
            }
            else { btnEtaTimeAdmin.visibility = View.GONE }
        }else {
            btnEtaTimeAdmin.visibility = View.VISIBLE
            btnEtaTimeAdmin.text = vehicleStatusMsg
            userMess = vehicleStatusMsg
        }
    }

    /**
     * Only counts above zero show the badge dot.
     */
    fun notiColorVisible(count: Int){
        if (count <= 0){ notiColorAdmin.visibility = View.GONE }
        else {notiColorAdmin.visibility = View.VISIBLE }
    }

    /**
     * The listener fires on the first layout pass of the container, adds the fragment, then
     * removes itself, so the fragment is added exactly once. Any exception is logged and reported,
     * and mapFragment may still be set even though it was never added.
     */
    private fun initMapFragment() {

        try {
            mapFragment = AdminMapViewFragment()

            val vto = lytMapContainerAdmin.viewTreeObserver
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    supportFragmentManager.beginTransaction().add(R.id.lytMapContainerAdmin, mapFragment!!).commit()
                    lytMapContainerAdmin.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * The progress overlay is hidden before the data is checked, so the missing-data branch also
     * clears it before opening the splash screen.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {

        try {
            initMapFragment()
            lytProgressAdminMap.visibility = View.GONE

            val vehicleData = DataHelper.vehicleData
            val userMeta = DataHelper.arrUserMeta

            if (vehicleData != null && userMeta != null) {
                if (mapFragment != null) {
                    // Runs before the global layout listener has added the fragment to the
                    // container.
                    mapFragment?.setInitialLocation(vehicleData.location)
                }
                // Reads only the first user meta entry. toInt throws if the profile type is not
                // numeric, and the catch below then stops the rest of the setup.
                userId = userMeta[0].userProfile.userid
                countrycode = userMeta[0].userProfile.countryCode
                tripType = userMeta[0].userProfile.type.toInt()
                txtVehicleTitle.text = vehicleData.name
                routeId = vehicleData.clientId
                // Status "1" or "4" counts as on trip and "3" as yet to start; every other value
                // shows as off trip.
                val isOnTrip = vehicleData.status == "1" || vehicleData.status == "4"
                val isYetToStart = vehicleData.status == "3"
                // An empty ETA array leaves vehicleData as the only source of the ETA and the
                // covered percentage.
                setOnTripOffTripData(isOnTrip, isYetToStart, vehicleData, arrayOf())
                // The last loadData argument is true only when a connection is present; offline,
                // the banner shakes and the load still runs with false.
                if (DataHelper.checkInternetConnection(this)) {
                    mapFragment?.loadData(this, userId, routeId, tripType, true)
                }else {
                    doAnimation()
                    mapFragment?.loadData(this, userId, routeId, tripType, false)
                }
                // Runs right after loadData is called. If the fragment has no route points yet,
                // the seek bar shows the zero placeholders.
                setUpSeekBar()
            }else {
                // With no vehicle or user data, this removes the dashboard runnable, stops the
                // background call and opens SplashActivity. This activity itself is not finished
                // here.
                DataHelper.runnableRef?.let { DataHelper.dashboardHandlerRef?.removeCallbacks(it) }
                DataHelper.startBgCall = false// to stop bg call
                val splashIntent = Intent(this, SplashActivity::class.java)
                startActivity(splashIntent)
            }
        }catch (e: Exception){
            Log.d(TAG, "Exception on initView Admin map ")
            (application as AnalyticsApplication).logException(e)
        }
    }

    fun showProgress(){
        lytProgressAdminMap.visibility = View.VISIBLE
    }

    fun hideProgress(){
        lytProgressAdminMap.visibility = View.GONE
    }

    /**
     * Moves the banner 20 px to the right and back; CycleInterpolator(7f) repeats that 7 times
     * within the 750 ms.
     */
    private fun doAnimation() {
        try {
            val shake = TranslateAnimation(0f, 20f, 0f, 0f)
            shake.duration = 750
            shake.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdminMap.visibility = View.VISIBLE
            txtNoNetworkAdminMap.startAnimation(shake)
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }

    }

    /**
     * returnBackKey is a millisecond epoch timestamp of the last update, and 0 or less means none
     * is known. For example, a key 45,000 ms old shows "... last updated 45 seconds ago.", while
     * one 2 minutes old shows the formatted date. If anything throws, the plain message without a
     * time is shown.
     */
    @SuppressLint("SetTextI18n")
    fun setInternetSlowMessage(returnBackKey: Long, offlineMessage: Boolean) {
        val noNetworkMessage: String

        // offlineMessage chooses between the lost-communication text and the slow-connection text.
        noNetworkMessage = if (offlineMessage){
            "Lost communication with vehicle."
        }else {
            "Slow connection. Fetching data from server..."
        }
        try {
            txtNoNetworkAdminMap.visibility = View.VISIBLE

            if (returnBackKey > 0) {
                val lastUpdated = DataHelper.convertTimeStampToDate(returnBackKey.toString(), "dd-MM-yyy hh:mm a")

                val diffInMs = System.currentTimeMillis() - returnBackKey
                val diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs)
                if (diffInSeconds < 60) {
                    txtNoNetworkMsgAdminMap.text = "$noNetworkMessage last updated " + diffInSeconds + " seconds ago."
                } else {
                    txtNoNetworkMsgAdminMap.text = "$noNetworkMessage last updated $lastUpdated"
                }
            }else {
                txtNoNetworkMsgAdminMap.text = noNetworkMessage
            }
            // Also hides the progress overlay, so the overlay is removed once a connection message
            // is shown.
            lytProgressAdminMap.visibility = View.GONE
        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            txtNoNetworkMsgAdminMap.text = noNetworkMessage
        }
    }

    /**
     * Online hides the banner and tries a refresh. Offline shows the message and clears isStart,
     * so the next online callback does refresh. For example: start, then online gives no refresh;
     * start, offline, then online gives a refresh.
     */
    fun networkStatus(hasNetwork: Boolean) {
        txtNoNetworkAdminMap.visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork){
            doRefresh()
        }else{
            txtNoNetworkMsgAdminMap.text = "No internet connection!!"
            isStart = false
        }
    }

    /**
     * A refresh needs all four conditions: this is not the first callback, a connection is
     * present, and userId and routeId are set. isStart is cleared whether or not the refresh ran.
     */
    private fun doRefresh(){
        try {
            if (!isStart && DataHelper.checkInternetConnection(this) && userId.isNotEmpty() && routeId.isNotEmpty()) {
                mapFragment?.appComesForeground(true)
            }
            isStart = false

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked; any result whose extras hold both "startDate" and "endDate"
        // starts a history load.
        if (requestCode == 1) {
            try {
                val bundle = data?.extras
                if (bundle != null) {
                    if (bundle.containsKey("startDate") && bundle.containsKey("endDate")) {
                        val startDate = bundle["startDate"]  as String
                        val endDate = bundle["endDate"] as String

                        // Both dates must match this pattern; a ParseException is caught below,
                        // and then no strip is shown and no history call is made.
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH)
                        val parsedStartDate = simpleDateFormat.parse(startDate)
                        val parsedEndDate = simpleDateFormat.parse(endDate)

                        val calStart = Calendar.getInstance()
                        calStart.time = parsedStartDate
                        val fromMonth = calStart.get(Calendar.MONTH)
                        val fromDate = calStart.get(Calendar.DAY_OF_MONTH)
                        val fromYear = calStart.get(Calendar.YEAR)

                        val calEnd = Calendar.getInstance()
                        calEnd.time = parsedEndDate
                        val toMonth = calEnd.get(Calendar.MONTH)
                        val toDate = calEnd.get(Calendar.DAY_OF_MONTH)
                        val toYear = calEnd.get(Calendar.YEAR)

                        // Calendar.MONTH is zero-based, hence the +1 to fit getDates' "dd-MM-yyyy"
                        // pattern. The list includes both end days.
                        val dates = getDates("$fromDate-${(fromMonth+1)}-$fromYear", "$toDate-${(toMonth+1)}-$toYear")

                        rvCalenderDates.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

                        // Days of month of the padding dates added around the selected range
                        val selectedDate = ArrayList<Int>()

                        // Ranges shorter than 7 days are padded on both sides with (7 - size) / 2
                        // days each. For example, 3 days gives value 2: start-2 goes to index 0
                        // and start-1 to index 1, then end+1 and end+2 are appended, for 7 dates.
                        // With 4 days, value is 1 and only 6 dates result, because the division
                        // truncates.
                        if (dates.size<7){
                            val value = (7 - dates.size)/2

                            for (i in -value until 0){
                                val date = getParticularDate(parsedStartDate, i)
                                dates.add(i+value, date)
                                selectedDate.add(date.date)
                            }

                            for (i in 1 until value+1){
                                val date = getParticularDate(parsedEndDate, i)
                                dates.add(date)
                                selectedDate.add(date.date)
                            }
                        }
                        rvCalenderDates.adapter = CalenderDatesAdapter(this, dates, selectedDate)
                        lytCalenderDates.visibility = View.VISIBLE

                        val monthFormat = SimpleDateFormat("MMMM", Locale.ENGLISH)
                        val selectedFromMonth  = monthFormat.format(calStart.time)
                        val selectedToMonth = monthFormat.format(calEnd.time)
                        txtCalSelDate.text = ("$fromDate $selectedFromMonth $fromYear - $toDate $selectedToMonth $toYear")

                        // Background loading is stopped before the history call starts, so the
                        // live data does not replace the history route.
                        mapFragment?.stopLoadingBgData()
                        mapFragment?.startHistoryCall(startDate, endDate, routeId)
                    }
                }
            } catch (e: Exception) {
                (application as AnalyticsApplication).logException(e)
                e.printStackTrace()
            }

        }
    }

    /**
     * Moves the date by value days, backwards when negative, and rolls across month and year ends.
     * For example, the 1st of a month with -1 gives the last day of the month before.
     */
    private fun getParticularDate(date: Date, value: Int): Date{
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DATE, value)
        return cal.time
    }

    /**
     * Builds a one-day range from 00:00:01 to 23:59:59. The month is zero-padded through "MM", but
     * the day is not, so the 5th of March gives a date part ending in "-03-5".
     */
    @SuppressLint("SetTextI18n")
    fun setDate(date: Date){
        try {
            val cal = Calendar.getInstance()
            cal.time = date
            val fromDate = cal.get(Calendar.DAY_OF_MONTH).toString()
            val fromYear = cal.get(Calendar.YEAR).toString()
            val monthFormat = SimpleDateFormat("MMMM", Locale.ENGLISH)
            val selectedFromMonth  = monthFormat.format(cal.time)
            txtCalSelDate.text = ("$fromDate $selectedFromMonth $fromYear")

            val mformat = SimpleDateFormat("MM", Locale.ENGLISH)
            val month = mformat.format(cal.time)

            val startDate = "$fromYear-$month-$fromDate 00:00:01"
            val endDate = "$fromYear-$month-$fromDate 23:59:59"

            // With both flags false and no vehicle, only the "Off Trip" label, the brown colour
            // and the hidden on-trip panel change; the distance text is left as it was.
            setOnTripOffTripData(isOnTrip = false, isYetToStart = false, vehicleData = null, etaArray = arrayOf())

            mapFragment?.startHistoryCall(startDate, endDate, routeId)
        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Steps one day at a time from the first date up to and including the second. If the start is
     * after the end, the list is empty, and onActivityResult then pads it with 3 days before the
     * start and 3 after the end.
     */
    private fun getDates(dateString1: String, dateString2: String): ArrayList<Date> {

        val dates = ArrayList<Date>()
        val df1 = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

        var date1: Date? = null
        var date2: Date? = null

        try {
            date1 = df1.parse(dateString1)
            date2 = df1.parse(dateString2)
        } catch (e: ParseException) {
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }

        val cal1 = Calendar.getInstance()
        cal1.time = date1

        val cal2 = Calendar.getInstance()
        cal2.time = date2

        while (!cal1.after(cal2)) {
            dates.add(cal1.time)
            cal1.add(Calendar.DATE, 1)
        }
        return dates
    }

    /**
     * The label is chosen in the order on trip, then yet to start, then off trip; only the on-trip
     * state gets the green colour.
     */
    @SuppressLint("SetTextI18n")
    fun setOnTripOffTripData(isOnTrip: Boolean, isYetToStart: Boolean, vehicleData: Vehicle.VehicleData?, etaArray: Array<RouteTrack.Eta>){
        try {
            lytOnTrip.visibility = if (isOnTrip) View.VISIBLE else View.GONE

            txtType.text = if (isOnTrip) {
                "On Trip"
            } else {
                if (isYetToStart) "Yet To Start" else "Off Trip"
            }

            txtType.setTextColor(ContextCompat.getColor(this, if (isOnTrip) R.color.colorGreenOntrip else R.color.colorBrownOffTrip))

            if (isOnTrip) {
                var per = 0.0
                var eta = "0"
                // The ETA inside vehicleData is preferred; the first etaArray entry is used only
                // when vehicleData or its ETA is null. With neither, the panel shows 0% and "0".
                if (vehicleData != null && vehicleData.onTripData.eta != null) {
                    val onTripEta = vehicleData.onTripData.eta
                    per = onTripEta.covered
                    eta = DataHelper.convertTimeStampToDate(onTripEta.time, "hh:mm a")
                } else if (etaArray.isNotEmpty()) {
                    per = etaArray[0].covered
                    eta = if (etaArray[0].time != null) {
                        DataHelper.convertTimeStampToDate(etaArray[0].time, "hh:mm a")
                    } else "0"
                }

                // Keeps at most one decimal: 45.67 becomes "45.7" and 50.0 becomes "50".
                val decimalFormat = DecimalFormat("#.#")

                val percentage = decimalFormat.format(per)

                txtPercentage.text = "$percentage%"
                txtETATime.text = eta

                progressBarOntripAdmin.progress = per.toFloat()
            }else if (vehicleData != null) {
                var distance = "0"
                vehicleData.distance?.let {
                    distance = it.toFloat().toString()
                }
                val totalDistance = DataHelper.milesAndKmsConversion(countrycode, distance)
                txtKms.text = "Total Distance - $totalDistance"
            }
        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }
    }

    /**
     * The distance is always converted and shown. The speed line appears only when userMessage is
     * not empty, and even then it shows the converted speed, not the message.
     */
    @SuppressLint("SetTextI18n")
    fun setMaxSpeedAndDistance(userMessage: String, distance: String, speed: String) {
        val km: String?
        // Distance calculation for miles and km checking using given location country code
        km = DataHelper.milesAndKmsConversion(countrycode, distance)

        if (userMessage.isEmpty()){
            txtUserMessage.visibility = View.GONE
        }else {
            val maxSpeed = DataHelper.kmphAndMphConversion(countrycode, speed)

            txtUserMessage.visibility = View.VISIBLE
            txtUserMessage.text = "Speed - $maxSpeed"
        }

        txtKms.text = "Total Distance - $km"
    }

    /**
     * Chooses the route list by the fragment's current item type: driven routes for on-trip and
     * off-trip, history routes for history, and an empty list for any other type. seekBar.max is
     * set to the point count, not the count minus one, so the last position is handled by the else
     * branch of onProgressChanged.
     */
    @SuppressLint("SetTextI18n")
    fun setUpSeekBar(){
        try {
            if (mapFragment != null){
                pathLocation = ArrayList()
                if (mapFragment?.getCurrentItemType() == Type.OFF_TRIP){
                    pathLocation = mapFragment?.getDrivenTripRoutes()!!
                }else if (mapFragment?.getCurrentItemType() == Type.ON_TRIP){
                    pathLocation = mapFragment?.getDrivenTripRoutes()!!
                }else if (mapFragment?.getCurrentItemType() == Type.HISTORY){
                    pathLocation = mapFragment?.getHistoryRoutes()!!
                }
                if (pathLocation.size>0){
                    seekBar.setOnSeekBarChangeListener(this)
                    isSetMaxValue = true
                    seekBar.max = pathLocation.size

                }else {
                    // With no points, zero placeholders are written in miles and mph for "US" and
                    // in km and kmph for every other country code.
                    if (countrycode == "US"){
                        txtTotalDistance.text = "0mi"
                        txtKms.text = "Total Distance - 0 miles"
                        txtKmph.text = "mph"
                        txtUserMessage.text = "Speed - 0 mph"
                    }else {
                        txtKm.text = "00"
                        txtDuration.text = ""
                        txtTotalDistance.text = "0km"
                        txtKms.text = "Total Distance - 0 kms"
                        txtUserMessage.text = "Speed - 0 kmph"
                    }
                }
            }
        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }
    }

    fun setSliderVisibility(showSlider: Boolean){
        lytBottomBar.visibility = if (showSlider) View.VISIBLE else View.GONE
    }

    // This function will change the font size for speed value based on 2 digits and 3 digits
    private fun setTextSize(speed: Double){
        try {
            if (speed > 99) txtKm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
            else txtKm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50f)

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * A position inside the list shows that point. The position equal to the size, which is
     * seekBar.max, shows the last point. For example, with 10 points, position 10 shows
     * pathLocation[9]. Speeds below 1 show as "00", and position 0 always shows "00".
     */
    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(seekbar: SeekBar?, position: Int, p2: Boolean) {
        try {
            pos = position
            if (pathLocation.size>0 && position < pathLocation.size){
                val location = pathLocation[position]
                if (!isSetMaxValue)mapFragment?.moveSlider(location)
                // "hh:mm aa" gives a 12-hour time with an AM/PM marker.
                val date = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")

                txtDuration.text = "$date - "
                val speed = if (location.sp < 1) "00" else location.sp.toString()
                if (position == 0) txtKm.text = "00"
                else txtKm.text = (speed)
                setTextSize(location.sp.toDouble())
                // Each progress change queues a new distance task, so fast scrubbing queues one
                // task per position passed.
                getDistance(seekbar?.progress)
            }else{
                if (1<=pathLocation.size && position>= pathLocation.size){
                    val location = pathLocation[pathLocation.size -1]
                    if (!isSetMaxValue)mapFragment?.moveSlider(location)
                    val date = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")

                    txtDuration.text = "$date - "
                    val speed = if (location.sp < 1) "00" else location.sp.toString()
                    if (position == 0) txtKm.text = "00"
                    else txtKm.text = (speed)
                    setTextSize(location.sp.toDouble())
                    getDistance(seekbar?.progress)
                }
            }

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
            Log.d(TAG, "slider:$e") }
        // Cleared after every callback, so only the callback right after a max change skips
        // moveSlider.
        isSetMaxValue = false
    }

    /**
     * Touching the slider while it sits at position 0 zooms the map out to the whole route.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val params = Bundle()
        params.putString("button_events","seekbarAdmin")
        (application as AnalyticsApplication).logEvent("elnevel_button_events", params)

        if (!isSetMaxValue){
            if (pos == 0){
                mapFragment?.zoomToFullRoute()
            }
            isSetMaxValue = false
        }
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
    }

    /**
     * AsyncTask.execute(Runnable) runs the task on the shared serial executor, one task after
     * another, off the main thread. A null position is passed as 0.
     */
    private fun getDistance(pos: Int?) {
        try {
            AsyncTask.execute( TotalDistanceTask(this, pos ?: 0))

        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            networkManager.destroyReceiver()

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Marks the map screen as in the foreground and resumes the fragment. This also runs on the
     * first resume, while mapFragment is still null.
     */
    override fun onResume() {
        super.onResume()

        try {
            DataHelper.appInFgMap = true
            mapFragment?.appComesForeground(true)

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * DataHelper.doCall is set only when the activity is paused without finishing, such as when
     * another screen covers it or the app goes to the background, not when it is closed.
     */
    override fun onPause() {
        super.onPause()
        try {
            mapFragment?.appComesForeground(false)
            DataHelper.appInFgMap = false

        }catch (e: Exception){
            (application as AnalyticsApplication).logException(e)
        }

        if (!isFinishing) {
            DataHelper.doCall = true
        }
    }
}
