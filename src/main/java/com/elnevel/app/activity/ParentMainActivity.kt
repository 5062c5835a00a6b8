/*
 * Drives the parent's main screen: a map fragment showing a child's tracked route, a route
 * spinner, ETA progress bars, a notifications timeline, a side drawer, rating and update popups,
 * and a step-by-step help overlay. In onCreate it shows the progress layer, builds the drawer and
 * click listeners, and adds the map fragment after the first layout pass. One second later it
 * requests the profile. profileResponse stores the child list, applies any pending notification
 * selection and calls setChildInfo, which fills the header, requests settings and has the map
 * fragment load data for the chosen userId and routeId. The chosen child and route persist as
 * childPosition and routePosition in DataHelper defaults, and currentUserId and routeId stop the
 * same child or route from being reloaded. Requests pass names such as "profileResponse" and
 * "settingsResponse" that match methods here, so those names must stay in step with the methods.
 */
package com.elnevel.app.activity

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.fragment.ParentMapViewFragment
import com.elnevel.app.model.Location
import com.elnevel.app.model.Notifications
import com.elnevel.app.model.RouteTrack
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.adapter.ChildListAdapter
import com.elnevel.app.model.adapter.TimeLineAdapter
import com.elnevel.app.model.adapter.TrackAdapter
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.NetworkManager
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.model.view.TimeLineModel
import com.elnevel.app.service.AnalyticsApplication
import com.elnevel.app.service.FirebaseConfig
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.menu_left_drawer.*

import org.json.JSONObject

class ParentMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, LifecycleObserver {
    /**
     * True until the first spinner selection; onItemSelected then calls setConstraint(), which
     * re-anchors dashLine once and clears this flag.
     */
    private var setConstraint: Boolean = true
    /**
     * Starts true so that the first doRefresh call is skipped, because onCreate already schedules
     * a profile request; doRefresh and an offline networkStatus both clear it.
     */
    private var isStart: Boolean = true
    /**
     * Set true once profileResponse has parsed a response, even one whose status is not success,
     * and false when parsing throws; doRefresh uses it to choose between re-requesting the profile
     * and telling the map fragment the app is in the foreground.
     */
    private var isProfileLoaded: Boolean = false
    private var slidingRootNav: SlidingRootNav? = null
    private var popupWindow: PopupWindow? = null
    private var popupWindowRatings: PopupWindow? = null
    private var popupWindowUpdate: PopupWindow? = null
    /**
     * Child list from the last successful profile response; it starts as an empty array so
     * showChildPopup can build its adapter before any profile arrives.
     */
    private var arrUserMeta: Array<UserMeta.UserMetaDetails>? = arrayOf()
    /**
     * Assigned only in setUpDragView, which runs in the delayed task one second after onCreate.
     */
    private var mLayout: SlidingUpPanelLayout? = null
    private var trackAdapter: TrackAdapter? = null
    private lateinit var mapFragment: ParentMapViewFragment
    private var mTimeLineAdapter: TimeLineAdapter? = null
    private lateinit var networkManager: NetworkManager
    /**
     * Copy of DataHelper.lastContactTime taken by showPlayback.
     */
    private var lastCnctTime: Long = 0
    /**
     * Delay passed to Handler.postDelayed, and so read as milliseconds, before a timed-out profile
     * request is retried; read from remote config in onCreate.
     */
    private var triggerTime : Long = 0
    /**
     * Set by setUpSeekbar just before setMax so that any progress change caused by the new maximum
     * does not move the map slider; onProgressChanged clears it after every change.
     */
    var isSetMaxValue: Boolean = false
    /**
     * Filled by setUpSeekbar from the map fragment's driven route; reading it before then throws,
     * and onProgressChanged's catch absorbs that.
     */
    lateinit var pathLocationParent: ArrayList<Location>
    /**
     * Last seekbar progress; 0 means the thumb is at the start of the route, which setUpSeekbar
     * and onStartTrackingTouch check.
     */
    private var pos: Int = 0
    /**
     * True while the update popup is showing; ratingInit checks it before scheduling the rating
     * popup.
     */
    private var isUpdatePopupVisible = false
    private var returnbackKey : Long = 0

    //initialising values
    private var routeId: String = ""
    private var userId: String = ""
    /**
     * User id whose data the map currently shows; setChildInfo reloads the map only when the
     * incoming userId differs, and doRefresh blanks it to force a reload.
     */
    private var currentUserId: String = ""
    private var instituteName: String = ""
    private var childName: String = ""
    /**
     * Taken from the school details by setChildInfo: it is true when the value is the string
     * "true" or is missing, and false for any other string.
     */
    var showOffTrip : Boolean = true
    private var serialNumber : String = ""
    /**
     * Dial number for the selected route, copied from its pno; it stays empty until a route with a
     * pno is chosen.
     */
    private var phoneNumber : String = ""
    private var userName: String = ""

    //notifications timeline
    private var mDataList: ArrayList<TimeLineModel> = ArrayList<TimeLineModel>()

    //new help
    var helpList = mutableSetOf<String>()
    /**
     * Shared shake animations used by helpScreen and helpShowOffTrip.
     */
    val verticalShake: Animation = DataHelper.verticalAnimation()
    val horizontalShake: Animation = DataHelper.horizontalAnimation()
    /**
     * Number of taps on the help overlay; helpShowOffTrip maps values 1 to 7 to the overlay steps,
     * and both step 7 and the drawer's help item reset it to 0.
     */
    private var counter = 0

    /**
     * Time of the last back press, used for the press-twice-to-exit window in onBackPressed.
     */
    private var lastBackPressTime : Long = 0

    /**
     * Hides the badge for zero or negative counts and otherwise shows the number, so 5 shows "5";
     * notiColor is hidden in both cases.
     */
    fun setNotificationCount(count : Int){
        if(count <= 0) {
            cardCount.visibility = View.GONE
            notiColor.visibility = View.GONE
        } else {
            notiColor.visibility = View.GONE
            cardCount.visibility = View.VISIBLE
            txtNotificationsCount.text = count.toString()
        }
    }

    /**
     * Setup order matters: the window flags come before setContentView, the synthetic views are
     * used only after it, and the drawer items and drag panel are wired in a task one second
     * later.
     */
    @SuppressLint("SetTextI18n")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //overriding status bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            // SDK versions above LOLLIPOP_MR1 (API 23+) support dark status-bar icons and draw the
            // layout under a transparent bar; older versions only get a translucent status bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // draw behind status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // Every synthetic view reference below needs this layout set first.
        setContentView(R.layout.activity_main)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clips the map-style buttons to their outline, which needs API 21.
            defaultMap.clipToOutline = true
            satelliteMap.clipToOutline = true
            neotrackMap.clipToOutline = true
            trafficMap.clipToOutline = true
        }

        // Stays visible until hideProgressMain is called; logoutResponse and
        // setInternetSlowMessage both call it.
        showProgressMain()

        //hiding the slider
        lytParent.isEnabled = false
        dashLine.visibility = View.GONE

        //fetching data related to firebase update
        FirebaseConfig.fetchRemoteConfigValues()
        // getTriggerTime returns a nullable value, and the !! makes onCreate throw if remote
        // config supplies none.
        triggerTime = FirebaseConfig.getTriggerTime()!!
        val showUpdatePopup = FirebaseConfig.getShowUpdatePopup()
        val fbVersion = FirebaseConfig.getAppVersion()
        // This local version string and the "Version 1.22" label below must be kept in step; the
        // update popup is scheduled five seconds later only when compareVersions returns 1 and the
        // remote flag is true.
        val version = "1.22"
        if(DataHelper.compareVersions(version, fbVersion.toString()) == 1 && showUpdatePopup == true){
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    appUpdatePopup()
                }
            }, 5000)
        }
        //handling ratings part in the app
        ratingInit()
        DatabaseHelper.initDB(applicationContext)
        DataHelper.setAppContext(this)
        //initializing network listener
        networkManager = NetworkManager(this@ParentMainActivity)
        // Its receiver is released in onDestroy.
        networkManager.init()

        //navigational drawer init
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbarMain)
                .withRootViewScale(0.85f)
                .withDragDistance(270)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()

        txtAppVersion.text = "Version 1.22"

        //drag view listener
        if (mLayout != null) {
            // mLayout has not been assigned yet when onCreate runs, because setUpDragView sets it
            // inside the delayed task below.
            val view = mLayout!!.getChildAt(1)
            view?.setOnClickListener(null)
        }

        seekBarParent.setOnSeekBarChangeListener(this)
        recyclerView.visibility = View.GONE
        lytProgress.visibility = View.GONE
        cardCount.visibility = View.GONE

        //dragging the slider layout
        dragView.setOnTouchListener(this)

        // After one second this resets the ETA and timeline views to empty, wires the drawer items
        // and the drag panel, and requests the profile if the device is online; authToken!! throws
        // when no token is stored.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                notifications(arrayOf(), "")
                eta(arrayOf(), "", 1, "")
                initNavigationMenu()
                setUpDragView()
                val authToken = DataHelper.getDefaults(this@ParentMainActivity, "authToken")
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    RequestManager.profile(this@ParentMainActivity, "profileResponse", authToken!!)
                }
            }
        }, 1000)

        //animation
        val horizontalAnim = DataHelper.horizontalAnimation()
        val verticalAnim = DataHelper.verticalAnimation()

        //initialising map fragment
        initMapFragment()

        //clicking on child icon
        lytChildImage.setOnClickListener {
            if (DataHelper.checkInternetConnection(this@ParentMainActivity))
                showChildPopup()
            else {
                doAnimation()
            }
        }
        lytChildInformation.setOnClickListener {
            if (DataHelper.checkInternetConnection(this@ParentMainActivity))
                showChildPopup()
            else {
                doAnimation()
            }
        }
        btnPinBoardingPoint.setOnClickListener {
            //opening the boarding point screen
            if(DataHelper.checkInternetConnection(this@ParentMainActivity)){
                val boardingIntent = Intent(this@ParentMainActivity, PinBoardingPointActivity::class.java)
                startActivity(boardingIntent)
            } else {
                doAnimation()
            }
        }

        // Logs the tap, then asks the map fragment to centre on the device location.
        btnMyLocation.setOnClickListener {
            //firebase analytics
            val bundle = Bundle()
            bundle.putString("button_events", "currentLocationBtn")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", bundle)
            mapFragment.goToMyLocation()
        }

        //notification click
        notiButton.setOnClickListener {
            val intent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
            startActivity(intent)
            notiColor.visibility = View.GONE
        }

        //setting click listener
        btnSettings.setOnClickListener {
            //firebase analytics
            val bundle = Bundle()
            bundle.putString("button_events", "settingsBtn")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", bundle)

            val intent = Intent(this@ParentMainActivity, SettingsActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("vehicleId", routeId)
            intent.putExtra("userName", childName)
            startActivity(intent)
        }

        layers.setOnClickListener {
            //firebase analytics
            val bundle = Bundle()
            bundle.putString("button_events", "mapLayersBtn")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", bundle)

            //changing map styles
            if(mapStyles.visibility == View.VISIBLE){
                mapStyles.visibility = View.GONE
            } else {
                if(mapStyles.visibility == View.GONE){
                    mapStyles.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Toggles between on-trip and off-trip mode.
         */
        switch_button.setOnClickListener{
            // Only the off-trip flag and the loading text change here; nothing in this listener
            // hides the progress layer again.
            if(DataHelper.getOffTrip()){
                DataHelper.setOffTrip(false)
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OnTrip"
                showProgressMain()
            } else {
                DataHelper.setOffTrip(true)
                txtLoading.visibility = View.VISIBLE
                txtLoading.text = "Please wait.. Switching to OffTrip"
                showProgressMain()
            }
        }

        //call click listener
        callButton.setOnClickListener {
            //firebase analytics
            val bundle = Bundle()
            bundle.putString("button_events", "callBtn")
            (application as AnalyticsApplication).logEvent("elnevel_button_events", bundle)

            // Opens the dialer with "tel: +" followed by phoneNumber, so a number stored as 911234
            // becomes "tel: +911234".
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel: +$phoneNumber")
            startActivity(intent)
        }

        // First-run help chain: each tap hides the current card, shows the next one, moves the
        // shake animation and records the step. The order is watch, call, currLoc, settings,
        // mobLoc, mapLayer, moreOptions, and the keys must match the ones helpScreen checks.
        watch_layout.setOnClickListener {
            watch_layout.visibility = View.GONE
            callLayout.visibility = View.VISIBLE
            watchChangeArrow.clearAnimation()
            callArrow.startAnimation(verticalAnim)
            helpList.add("watch")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        callLayout.setOnClickListener {
            callLayout.visibility = View.GONE
            currLocLayout.visibility = View.VISIBLE
            callArrow.clearAnimation()
            currLocArrow.startAnimation(horizontalAnim)
            helpList.add("call")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        currLocLayout.setOnClickListener {
            currLocLayout.visibility = View.GONE
            settingsLayout.visibility = View.VISIBLE
            currLocArrow.clearAnimation()
            settingsArrow.startAnimation(horizontalAnim)
            helpList.add("currLoc")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        settingsLayout.setOnClickListener {
            settingsLayout.visibility = View.GONE
            mobLocLayout.visibility = View.VISIBLE
            settingsArrow.clearAnimation()
            mobLocArrow.startAnimation(horizontalAnim)
            helpList.add("settings")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        mobLocLayout.setOnClickListener {
            mobLocLayout.visibility = View.GONE
            mapLayersLayout.visibility = View.VISIBLE
            mobLocArrow.clearAnimation()
            mapLayersArrow.startAnimation(horizontalAnim)
            helpList.add("mobLoc")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        mapLayersLayout.setOnClickListener {
            mapLayersLayout.visibility = View.GONE
            moreOptionsLayout.visibility = View.VISIBLE
            mapLayersArrow.clearAnimation()
            moreOptionsArrow.startAnimation(horizontalAnim)
            helpList.add("mapLayer")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
        }

        // Last step of the chain, so it only hides the card.
        moreOptionsLayout.setOnClickListener {
            moreOptionsArrow.clearAnimation()
            helpList.add("moreOptions")
            DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            moreOptionsLayout.visibility = View.GONE
        }

        overlayLayout.setOnClickListener {
            // Each overlay tap advances the step; the !! throws if DataHelper.showHelpBtn is null.
            counter += 1
            if(DataHelper.showHelpBtn!!) {
                helpShowOffTrip()
            }
        }

    }

    /**
     * Shows the child picker centred over the screen, with a width of screen width minus
     * DataHelper.toDip(this, 40F). The list adapter gets this activity, and updateChildPosition
     * dismisses this same popupWindow.
     */
    fun showChildPopup() {
        try {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val width = size.x
            val inflater = LayoutInflater.from(applicationContext)
            val popupView = inflater.inflate(R.layout.lst_cell_popup_trip, null)

            popupWindow = PopupWindow(popupView, width - DataHelper.toDip(this, 40F).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

            popupWindow?.isFocusable = true
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            popupWindow?.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

            val recyclerView = popupView.findViewById<RecyclerView>(R.id.recyclerViewTrip)
            recyclerView.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(applicationContext)
            recyclerView.layoutManager = layoutManager

            val adpater = ChildListAdapter(this, arrUserMeta!!, true)
            recyclerView.adapter = adpater

            val container: View

            // From API 23 the popup content is wrapped one level deeper, so the window's root view
            // is parent.parent rather than parent; only that root has WindowManager.LayoutParams.
            // Setting FLAG_DIM_BEHIND with dimAmount 0.4 and calling updateViewLayout dims the
            // screen behind the popup, and a wrong level throws ClassCastException, which the
            // catch absorbs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popupWindow?.contentView!!.parent.parent as View
            } else {
                container = popupWindow?.contentView!!.parent as View
            }
            val p = container.layoutParams as WindowManager.LayoutParams
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.4f
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(container, p)
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Rating prompt that records its outcome in shared preferences for ratingInit. "Rate later"
     * stores now as InstallTime, so the install-plus-delay window restarts from this moment.
     * Submit stores the flag, the time and the star count. For example, with a remote maximum of
     * 4, four stars opens the store page and three stars shows a thank-you toast.
     */
    fun ratingsPopup() {
        try {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val width = size.x
            val inflater = LayoutInflater.from(applicationContext)
            val popupView = inflater.inflate(R.layout.ratings_popup, null)

            popupWindowRatings = PopupWindow(popupView, width - DataHelper.toDip(this, 80F).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

            popupWindowRatings?.isFocusable = true
            popupWindowRatings?.isTouchable = true
            popupWindowRatings?.isOutsideTouchable = true
            popupWindowRatings?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            popupWindowRatings?.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

            val container: View

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = popupWindowRatings?.contentView!!.parent.parent as View
            } else {
                container = popupWindowRatings?.contentView!!.parent as View
            }
            val p = container.layoutParams as WindowManager.LayoutParams
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.6f
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(container, p)

            //popup items
            val rateLater : Button = popupView.findViewById(R.id.rateLater)
            val submitBtn : Button = popupView.findViewById(R.id.submit_btn)
            val ratingBar : RatingBar = popupView.findViewById(R.id.ratingBar)
            val ratingMessage : TextView = popupView.findViewById(R.id.ratingMessage)
            // The !! throws if remote config has no value; the exception then lands in the catch
            // below.
            val ratingMaxValue = FirebaseConfig.getRatingMaxvalue()!!

            //setting rating bar text
            ratingMessage.text = FirebaseConfig.getRatingPopupMessage()

            val apprefs = getApplicationContext().getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
            val editor = apprefs.edit()

            rateLater.setOnClickListener {
                popupWindowRatings?.dismiss()
                val date = System.currentTimeMillis()
                editor.putLong("InstallTime", date)
                editor.apply()
            }

            submitBtn.setOnClickListener {
                val rating = ratingBar.rating.toInt()
                popupWindowRatings?.dismiss()
                editor.putBoolean("isRatingSubmitted", true)
                editor.putLong("ratingSubmittedDate", System.currentTimeMillis())
                editor.putInt("rating", rating)

                // Ratings at or above the remote threshold open the store listing for this
                // package; lower ratings only get a toast. The stored rating is what ratingInit
                // later compares against 3.
                if(rating >= ratingMaxValue) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName
                    )))
                }else {
                    Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_SHORT).show()
                }
                editor.apply()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Update prompt shown five seconds after onCreate when the remote version check passes. Both
     * buttons dismiss it and clear isUpdatePopupVisible, and "update now" also opens the store
     * listing for this package. This method has no try/catch, unlike the other popup builders.
     */
    fun appUpdatePopup(){

        isUpdatePopupVisible = true

        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        val width = size.x
        val inflater = LayoutInflater.from(applicationContext)
        val popupView = inflater.inflate(R.layout.app_update_layout, null)

        popupWindowUpdate = PopupWindow(popupView, width - DataHelper.toDip(this, 80F).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        popupWindowUpdate?.isFocusable = true
        popupWindowUpdate?.isTouchable = true
        popupWindowUpdate?.isOutsideTouchable = true
        popupWindowUpdate?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        popupWindowUpdate?.showAtLocation(lytParent, Gravity.CENTER, 0, 0)

        val container: View
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            container = popupWindowUpdate?.contentView!!.parent.parent as View
        } else {
            container = popupWindowUpdate?.contentView!!.parent as View
        }
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.6f
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.updateViewLayout(container, p)

        //popup items
        val updateNow : Button = popupView.findViewById(R.id.update_now)
        val maybeLater : Button = popupView.findViewById(R.id.maybe_later)

        updateNow.setOnClickListener {
            popupWindowUpdate?.dismiss()
            isUpdatePopupVisible = false
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName
            )))
        }

        maybeLater.setOnClickListener{
            popupWindowUpdate?.dismiss()
            isUpdatePopupVisible = false
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateChildPosition(position: Int) {
        try {
            DataHelper.setDefaultsInt(this@ParentMainActivity, "childPosition", position)
            DataHelper.setDefaultsInt(this@ParentMainActivity, "routePosition", 0)

            val data = arrUserMeta?.get(position)
            setChildInfo(data)

            popupWindow?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * The first call creates the adapter and layout manager; later calls swap in the new mDataList
     * and refresh the whole list.
     */
    private fun initView() {
        try {
            if (mTimeLineAdapter == null) {
                recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                recyclerView.setHasFixedSize(true)
                mTimeLineAdapter = TimeLineAdapter(mDataList)
                recyclerView.adapter = mTimeLineAdapter
            } else {
                mTimeLineAdapter!!.setDataList(mDataList)
                mTimeLineAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Tapping the faded area outside the panel collapses it.
     */
    private fun setUpDragView() {
        mLayout = findViewById(R.id.lytParent)
        mLayout!!.setFadeOnClickListener(View.OnClickListener { mLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED })
    }

    /**
     * mapFragment is assigned right away so other methods can reference it, but it is added only
     * on the container's first global layout. The listener removes itself so the fragment is added
     * once, and any exception is swallowed.
     */
    private fun initMapFragment() {
        try {
            mapFragment = ParentMapViewFragment()
            val mapContainer = findViewById<FrameLayout>(R.id.lytMapContainer)
            mapContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        supportFragmentManager
                                .beginTransaction()
                                .add(R.id.lytMapContainer, mapFragment)
                                .commit()
                        mapContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } catch (e: Exception) {
                    }

                }
            })
        } catch (e: Exception) {

        }

    }

    @SuppressLint("SetTextI18n")
    fun notifications(notifications: Array<Notifications.NotificationsData>, bannerMsg: String) {
        try {
            val lengthNotifications = notifications.size

            if (lengthNotifications == 0) {
                recyclerView.visibility = View.GONE
                lytNotificationsEmpty.visibility = View.VISIBLE
                if (bannerMsg.isNotEmpty()) {
                    lytNotificationsEmptyMessage.text = bannerMsg
                }

            } else {
                mDataList = ArrayList()
                for (dataNotifications in notifications) {
                    mDataList.add(TimeLineModel(dataNotifications.msg, dataNotifications.time))
                }

                if (mDataList.size > 0) {
                    recyclerView.visibility = View.VISIBLE
                    lytNotificationsEmpty.visibility = View.GONE
                    initView()
                } else {
                    recyclerView.visibility = View.GONE
                    lytNotificationsEmpty.visibility = View.VISIBLE
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }

    }


    @SuppressLint("SetTextI18n")
    fun eta(eta: Array<RouteTrack.Eta>, startTime: String, tripType: Int, etaEmptyMessage: String) {
        try {
            val length = eta.size

            if (length == 0) {
                lytProgressEmpty.visibility = View.GONE
                lytProgress.visibility = View.GONE

                if (etaEmptyMessage.isNotEmpty()) {
                    lytProgressEmptyMessage.text = etaEmptyMessage
                }
            } else {

                //if condition is for pick up
                if (tripType == 1) {
                    imgStart.setImageResource(R.drawable.parking_icn)
                } else { //for drop
                    imgStart.setImageResource(R.drawable.school_icn)
                }

                lytProgress.visibility = View.VISIBLE
                lytProgressEmpty.visibility = View.GONE

                val eta1 = eta.first()

                //start time
                val progress1 = eta1.covered!!.toFloat()
                progressBarFirst.setProgress(progress1)
                val time = DataHelper.convertTimeStampToDate(startTime, "hh:mm a")

                //middleTime
                var middleTime = ""
                if (eta1.time != null) {
                    middleTime = DataHelper.convertTimeStampToDate(eta1.time!!, "hh:mm a")
                }

                txtStartProgressTime.text = time
                txtMiddleProgressTime.text = middleTime

                // Only an exact 100 switches the middle icon; 99.9 keeps the default.
                if (progress1 == 100.0f) {
                    imgMiddle.setImageResource(R.drawable.home_icn)
                }

                if (eta.size > 1) { //in case there is a second leg
                    val eta2 = eta[1]

                    //end time
                    val progress2 = eta2.covered!!.toFloat()
                    progressBarSecond.setProgress(progress2)

                    if (tripType == 1) {
                        // The end icon stays grey until the second leg reports exactly 100.
                        imgEnd.setImageResource(if (progress2 != 100f) R.drawable.school_icn_grey else R.drawable.school_icn)
                    } else {
                        imgEnd.setImageResource(if (progress2 != 100f) R.drawable.parking_icn_grey else R.drawable.parking_icn)
                    }

                    var endTime = ""
                    if (eta2.time != null) {
                        endTime = DataHelper.convertTimeStampToDate(eta2.time!!, "hh:mm a")
                    }

                    txtEndProgressTime.text = endTime
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        closeSidePanel()
        return false
    }

    fun closeSidePanel() {
        if (slidingRootNav != null)
            if (slidingRootNav!!.isMenuOpened)
                slidingRootNav!!.closeMenu()
    }

    /**
     * Clones the current constraints of lytConstraint, anchors the top of dashLine to the bottom
     * of the spinner, and applies the result. It also sets the spinner to half the screen width
     * and clears the flag so onItemSelected runs it only once.
     */
    private fun setConstraint() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(lytConstraint)
        constraintSet.connect(dashLine.id, ConstraintSet.TOP, lytSpinner.id, ConstraintSet.BOTTOM)
        constraintSet.applyTo(lytConstraint)
        setConstraint = false
        lytSpinner.layoutParams.width = DataHelper.screenWidth/2
    }

    /**
     * Runs after each successful profile load and shows only the first help step not yet recorded,
     * marking it seen at once; the click chain in onCreate then walks the rest. For example, a
     * stored set of {watch, call} shows the currLoc card, and a set with all seven keys shows
     * nothing.
     */
    fun helpScreen() {

        val sh = getApplicationContext().getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE)
        var viewedValue = sh.getStringSet("viewedHelpScreen", mutableSetOf())
        // The set returned by SharedPreferences must not be modified, so it is copied with
        // toMutableSet before steps are added.
        helpList = viewedValue!!.toMutableSet()

        when {
            !viewedValue!!.contains("watch") -> {
                watch_layout.visibility = View.VISIBLE
                watchChangeArrow.startAnimation(verticalShake)
                helpList.add("watch")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("call") -> {
                watch_layout.visibility = View.GONE
                callLayout.visibility = View.VISIBLE
                watchChangeArrow.clearAnimation()
                callArrow.startAnimation(horizontalShake)
                helpList.add("call")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("currLoc") -> {
                callLayout.visibility = View.GONE
                currLocLayout.visibility = View.VISIBLE
                callArrow.clearAnimation()
                currLocArrow.startAnimation(horizontalShake)
                helpList.add("currLoc")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("settings") -> {
                currLocLayout.visibility = View.GONE
                settingsLayout.visibility = View.VISIBLE
                currLocArrow.clearAnimation()
                settingsArrow.startAnimation(horizontalShake)
                helpList.add("settings")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("mobLoc") -> {
                settingsLayout.visibility = View.GONE
                mobLocLayout.visibility = View.VISIBLE
                settingsArrow.clearAnimation()
                mobLocArrow.startAnimation(horizontalShake)
                helpList.add("mobLoc")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("mapLayer") -> {
                mobLocLayout.visibility = View.GONE
                mapLayersLayout.visibility = View.VISIBLE
                mobLocArrow.clearAnimation()
                mapLayersArrow.startAnimation(horizontalShake)
                helpList.add("mapLayer")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
            !viewedValue.contains("moreOptions") -> {
                mapLayersLayout.visibility = View.GONE
                moreOptionsLayout.visibility = View.VISIBLE
                mapLayersArrow.clearAnimation()
                moreOptionsArrow.startAnimation(horizontalShake)
                helpList.add("moreOptions")
                DataHelper.setViewedHelpScreen(this, helpList)
            }
        }
    }

    /**
     * Logs out from the app.
     * @param response
     * @param type
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.get("status") != null) {
                if (jsonObject.get("status") == "success") {
                    DataHelper.clearDefaults(this)
                    DataHelper.setDefaults(this, "DeviceId", Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
                    DatabaseHelper.clearDatabase(this)
                    slidingRootNav!!.closeMenu()
                    DataHelper.setDefaults(this@ParentMainActivity, "authToken", "")
                    finishAffinity()
                    startActivity(Intent(this@ParentMainActivity, LoginWithMobileActivity::class.java))
                } else
                    Toast.makeText(this@ParentMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@ParentMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            (this.application as AnalyticsApplication).logException(e)
            Toast.makeText(this@ParentMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
        }
        hideProgressMain()
    }

    /**
     * Wires the drawer items; it runs in the delayed task from onCreate, after the drawer layout
     * has been injected.
     */
    private fun initNavigationMenu() {

        /*ABOUT US*/
        txtAbout.setOnClickListener {
            val intent = Intent(this@ParentMainActivity, AboutUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        /*MY PROFILES*/
        txtMyProfile.setOnClickListener {
            slidingRootNav!!.closeMenu()

            // Whether online or not, the profile screen opens only once DataHelper holds the child
            // list; without it, online shows a wait toast and offline calls doAnimation.
            if(DataHelper.checkInternetConnection(this)) {
                if (DataHelper.getArrUserMeta() != null) {
                    val profileIntent = Intent(this@ParentMainActivity, ProfileActivity::class.java)
                    startActivity(profileIntent)
                } else {
                    Toast.makeText(this, "Please wait profile loading..", Toast.LENGTH_SHORT).show()
                }
            } else {
                if (DataHelper.getArrUserMeta() != null) {
                    val profileIntent = Intent(this@ParentMainActivity, ProfileActivity::class.java)
                    startActivity(profileIntent)
                } else {
                    doAnimation()
                }
            }
        }


        /*NOTIFICATIONS*/
        txtNotifications.setOnClickListener {
            slidingRootNav!!.closeMenu()
            val notificationIntent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
            startActivity(notificationIntent)
        }

        /*MY SETTINGS*/
        txtMySettings.setOnClickListener {
            val intent = Intent(this@ParentMainActivity, SettingsActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("vehicleId", routeId)
            intent.putExtra("userName", childName)
            startActivity(intent)
        }

        /*DASHBOARD*/
        txtDashboard.setOnClickListener { closeSidePanel() }

        /*CONTACT US*/
        txtContactUs.setOnClickListener {
            val contactUsIntent = Intent(this@ParentMainActivity, ContactUsActivity::class.java)
            startActivity(contactUsIntent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        /*HELP PART*/
        help.setOnClickListener {
            counter = 0

            slidingRootNav?.closeMenu()

            callLayoutHelp.visibility = View.GONE
            settingsLayoutHelp.visibility = View.GONE
            currLocLayoutHelp.visibility = View.GONE
            mobLocLayoutHelp.visibility = View.GONE
            mapLayersLayoutHelp.visibility = View.GONE
            moreOptionsLayoutHelp.visibility = View.GONE
            callLayout.visibility = View.GONE
            settingsLayout.visibility = View.GONE
            currLocLayout.visibility = View.GONE
            mobLocLayout.visibility = View.GONE
            mapLayersLayout.visibility = View.GONE
            watch_layout.visibility = View.GONE
            moreOptionsLayout.visibility = View.GONE


            val verticalAnim = DataHelper.verticalAnimation()

            overlayLayout.visibility = View.VISIBLE
            watch_layoutHelp.visibility = View.VISIBLE
            watchChangeArrowHelp.startAnimation(verticalAnim)
        }


        // The server answer comes back through logoutResponse, which hides the progress shown
        // here; authToken!! throws if no token is stored.
        btnLogout.setOnClickListener {
            if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                slidingRootNav?.closeMenu()
                showProgressMain()
                val authToken = DataHelper.getDefaults(this@ParentMainActivity, "authToken")
                RequestManager.logout(this@ParentMainActivity, "logoutResponse", authToken!!)
            } else {
                closeSidePanel()
                doAnimation()
            }
        }
    }

    /**
     * With both flags false, the next doRefresh that finds a connection requests the profile
     * again.
     */
    fun resetValues() {
        isStart = false
        isProfileLoaded = false
    }

    /**
     * Timeouts and "Service Unavailable" responses schedule a new profile request after
     * triggerTime and change nothing else. On success the child list is stored here and in
     * DataHelper, and checkForNotificationData may rewrite childPosition and routePosition before
     * they are read, so that call must come first.
     */
    fun profileResponse(response: String, type: String) {

        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val authToken = DataHelper.getDefaults(this@ParentMainActivity, "authToken")
                    RequestManager.profile(this@ParentMainActivity, "profileResponse", authToken!!)
                }
            }, triggerTime)
            return
        }

        try {
             val userMeta = GsonBuilder().create().fromJson(response, UserMeta::class.java)

                // A status of either "success" or "sucess" is accepted.
                if (userMeta.status != null && (userMeta.status == "success" || userMeta.status == "sucess")) { //checking for status success
                    val data = userMeta.data

                    val studentsList = data.userMetaDetails
                    arrUserMeta= studentsList

                    DataHelper.setArrUserMeta(studentsList)
                    DataHelper.setArrUserMetaCopy(userMeta.data.userMetaDetails)

                    checkForNotificationData(DataHelper.getArrUserMeta())

                    val childPosition = DataHelper.getDefaultsInt(this, "childPosition")
                    // An index past the end of the list throws; the catch then marks the profile
                    // as not loaded and shows a toast.
                    setChildInfo(studentsList[childPosition])

                    if (data.token != null && (data.token.isNotEmpty())) {
                        DataHelper.setDefaults(this, "authToken", data.token)
                    }
                    helpScreen()
                } else {
                    if (userMeta.message != null) {
                        Toast.makeText(this@ParentMainActivity, userMeta.message, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@ParentMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
                    }
                }
            // Set even when the status is not success, so doRefresh will not request the profile
            // again.
            isProfileLoaded = true
        } catch (e: Exception) {
            isProfileLoaded = false
            Toast.makeText(this@ParentMainActivity, "Error While getting profile data.Please try again!!", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Fills the header from a child record and, only when the child differs from currentUserId,
     * picks the route from routePosition, rebuilds the spinner, requests settings, loads the
     * photo, and restarts the map load and heartbeat. If the child has no routes, routeId keeps
     * its previous value. A missing profile or school field makes a !! throw, which is logged.
     */
    private fun setChildInfo(data: UserMeta.UserMetaDetails?) {
        try {
            statusLabel.visibility = View.GONE
            DataHelper.setOffTrip(false)
            if(txtLoading != null){
                txtLoading.text = "Drawing route please wait..."
            }
            if (data != null) {
                userName = data.userProfile!!.name!!
                txtChildName.text = userName
                txtName.text = data.userProfile!!.parentName
                val trackerDetails = data.trackerDetails

                userId = data.userProfile!!.userid!!
                instituteName = data.schoolDetails!!.name!!
                childName = data.userProfile!!.name!!

                if(data.schoolDetails!!.showOffTrip != null){
                    showOffTrip = data.schoolDetails!!.showOffTrip == "true"
                } else {
                    showOffTrip = true
                }

                //firebase analytics
                val bundle = Bundle()
                (application as AnalyticsApplication).setUserProperty("ng_customer_name", instituteName)
                (application as AnalyticsApplication).setUserProperty("ng_user_type", "parent")
                bundle.putString("ng_user_name", childName)
                bundle.putString("ng_customer_name", instituteName)
                bundle.putString("ng_user_type", "Parent")
                (application as AnalyticsApplication).logEvent("elnevel_analysis", bundle)

                if (currentUserId != userId) {
                    currentUserId = userId
                    mapFragment.setZoomLevelChanged(false)
                    if (trackerDetails.size != 0) {
                        val position = DataHelper.getDefaultsInt(this, "routePosition")
                        val route = trackerDetails[position]
                        routeId = route!!.clientId

                        if(route!!.sno != null){
                            serialNumber = route!!.sno!!
                            txtClassStandard.text = serialNumber
                        }
                        if(route!!.pno != null){
                            phoneNumber = route!!.pno!!
                        }

                        //initializing spinner
                        trackAdapter = TrackAdapter(trackerDetails)
                        trackAdapter?.setSelectedPositionValue(position)
                        spinnerBus!!.adapter = trackAdapter
                        // Setting the adapter and selection makes the Spinner call onItemSelected;
                        // that method compares routeId, so the route just set is not loaded twice.
                        spinnerBus!!.setSelection(position)
                        txtSpinnerTitle.text = route!!.name
                        //clicking on dropdown button
                        spinnerBus!!.onItemSelectedListener = this
                    }
                    settings()
                    // The photo comes from BASE_URL + "photo/<userId>.png?appType=5", with the
                    // avatar as both placeholder and error image.
                    Glide.with(this).load(Constants.BASE_URL + "photo/" + userId + ".png?appType=5")
                            .placeholder(R.drawable.avatar)
                            .signature(UniqueCacheKey())
                            .error(R.drawable.avatar)
                            .into(imgChildImage)

                    if (mapFragment != null) {
                        mapFragment.clearMap()
                        showProgressMain()
                        // The -1 and true arguments match the online call in onItemSelected; its
                        // offline branch passes false instead.
                        mapFragment.loadData(this@ParentMainActivity, userId, routeId, -1, true)
                        mapFragment.heartBeatCall(userId, routeId)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            (application as AnalyticsApplication).logException(e)
        }
    }

    /**
     * Sets the seekbar maximum to the number of driven points, so 120 points give a maximum of
     * 120, and onProgressChanged clamps progress 120 to index 119. While the thumb is at 0, the
     * label shows the first point's time.
     */
    fun setUpSeekbar() {
        if (mapFragment != null) {
            pathLocationParent = mapFragment.getDrivenTripRoutes()
            if (pathLocationParent.size > 0) {
                isSetMaxValue = true
                seekBarParent.setMax(pathLocationParent.size)

                if (pos == 0) {
                    val location = pathLocationParent[0]
                    val progressText = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")
                    seekbar_text.text = "  $progressText  "
                }
            }
        }
    }

    @Throws(ParseException::class)
    fun showPlayback(isVisible: Boolean) {

        lastCnctTime = DataHelper.lastContactTime!!
        val lastContactDate = DataHelper.convertTimeStampToDate(lastCnctTime.toString(), "yyyy-MM-dd")
        val currentDate = DataHelper.convertTimeStampToDate(System.currentTimeMillis().toString(), "yyyy-MM-dd")

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val c_date = sdf.parse(currentDate)
        val l_date = sdf.parse(lastContactDate)
        if (isVisible && !l_date.before(c_date)) {
            seekbarLayout.visibility = View.VISIBLE
        } else {
            seekbarLayout.visibility = View.GONE
        }
    }

    /**
     * returnBackKey is read as a millisecond timestamp of the last update. Under 60 seconds the
     * label shows a count, so an update 45 s ago reads "last updated 45 seconds ago"; older
     * updates show the formatted date. A zero or negative key, or any exception, leaves the
     * message without a time.
     */
    fun setInternetSlowMessage(returnBackKey: Long, offlineMessage: Boolean) {
        try {
            statusLabel.setBackgroundColor(applicationContext.resources.getColor(R.color.colorOrange))
            statusLabel.visibility = View.VISIBLE
            hideProgressMain()

            if (returnBackKey > 0) {
                val date = DataHelper.convertTimeStampToDate(returnBackKey.toString(), "dd-MM-yyy hh:mm a")

                //diff
                val diff = System.currentTimeMillis() - returnBackKey
                val diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff)

                if (diffSeconds < 60) {
                    statusLabelMsg.text = "Slow connection. Fetching data from server... last updated $diffSeconds seconds ago"
                } else {
                    statusLabelMsg.text = "Slow connection. Fetching data from server... last updated $date"
                }

            } else
                statusLabelMsg.text = "Slow connection. Fetching data from server..."

        } catch (e: Exception) {
            statusLabelMsg.text = "Slow connection. Fetching data from server..."
        }
    }

    /**
     * Applies a selection saved under the notification_userId and notification_vehicleid keys. The
     * matching child's index becomes childPosition, and the index of that child's route with the
     * same clientId becomes routePosition. Both keys are then blanked, so the selection is applied
     * once; a missing key makes !! throw, and the keys are then left as they are.
     */
    private fun checkForNotificationData(arrUserMeta: Array<UserMeta.UserMetaDetails>?) {
        try {
            val intentUserId = DataHelper.getDefaults(this, "notification_userId")
            val intentRouteId = DataHelper.getDefaults(this, "notification_vehicleid")

            if (intentUserId!!.isNotEmpty() && intentRouteId!!.isNotEmpty()) {
                if (arrUserMeta != null) {
                    for (i in arrUserMeta.indices) {
                        val studentProfile = arrUserMeta[i].userProfile
                        val studentUserId = studentProfile!!.userid
                        val trackerDetails = arrUserMeta[i].trackerDetails

                        //checking userId
                        if (studentUserId == intentUserId) {
                            userId = intentUserId
                            DataHelper.setDefaultsInt(this, "childPosition", i)

                            for (k in trackerDetails.indices) {
                                if (trackerDetails[k]!!.clientId == intentRouteId) {
                                    routeId = intentRouteId
                                    DataHelper.setDefaultsInt(this, "routePosition", k)
                                }
                            }
                        }
                    }
                }
            }
            DataHelper.setDefaults(this, "notification_userId", "")
            DataHelper.setDefaults(this, "notification_vehicleid", "")

        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on notification check")
        }
    }

    /**
     * Spinner callback, also fired when setChildInfo sets the selection. It always resets
     * off-trip, persists routePosition, clears the ETA views and rewinds the seekbar. The map is
     * cleared and reloaded only when the route's clientId differs from routeId, with true online
     * and false offline.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            DataHelper.setOffTrip(false)
            txtLoading.text = "Drawing route please wait..."
            if(view != null) {
                val image = view.findViewById<ImageView>(R.id.imgBus)
                if (image != null) {
                    image.setImageResource(R.drawable.school_bus_select)
                }
            }

            trackAdapter?.setSelectedPositionValue(position)

            DataHelper.setDefaultsInt(this, "routePosition", (position))
            val trackerDetails = trackAdapter?.childTrackerDetails
            val route = trackerDetails!![position]

            if (setConstraint) {
                setConstraint()
            }

            //comparing routeId to set the route
            if (!(routeId == route.clientId)) {
                mapFragment.setZoomLevelChanged(false)
                routeId = route.clientId
                txtSpinnerTitle.text = route.name
                mapFragment.clearMap()
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showProgressMain()
                    mapFragment.loadData(this@ParentMainActivity, userId, routeId, -1, true)
                } else {
                    doAnimation()
                    mapFragment.loadData(this@ParentMainActivity, userId, routeId, -1, false)
                }
            }
            eta(arrayOf(), "", 1, "")
            seekbar_text.text = "00:00"
            seekBarParent.progress = 0
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
            e.printStackTrace()
        }

    }

    /**
     * Reconnecting hides the label, runs doRefresh and re-enables the spinner. Going offline
     * clears isStart so the next reconnect is not skipped, disables the spinner and shows the
     * orange "No internet" label.
     */
    fun networkStatus(hasNetwork: Boolean) {

        if (hasNetwork) {
            statusLabel.visibility = View.GONE
            doRefresh()

            spinnerBus.isClickable = true
            spinnerBus.isEnabled = true

        } else {
            isStart = false
            spinnerBus.isEnabled = false
            spinnerBus.isClickable = true

            statusLabel.visibility = View.VISIBLE
            statusLabel.setBackgroundColor(applicationContext.resources.getColor(R.color.colorOrange))
            statusLabelMsg.text = "No internet connection!!"
        }
    }

    /**
     * The first call after creation only clears isStart, because onCreate already requests the
     * profile. Later, online calls either request the profile again, blanking currentUserId so
     * setChildInfo reloads the map, or tell the map fragment the app is in the foreground once the
     * profile is loaded. Offline calls do nothing.
     */
    fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    currentUserId = ""
                    val authToken = DataHelper.getDefaults(this@ParentMainActivity, "authToken")
                    RequestManager.profile(this@ParentMainActivity, "profileResponse", authToken!!)
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    mapFragment.appComesForeground(true)
                }
            }
            isStart = false

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Moves the map to the point under the thumb, unless the change came from setUpSeekbar's
     * setMax. The index is clamped so progress equal to the size, for example 120 of 120, uses the
     * last point at index 119. Errors are ignored, and isSetMaxValue is always cleared afterwards.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        pos = progress
        try {
            if(pathLocationParent.size > 0 && progress <= pathLocationParent.size) {
                val location = pathLocationParent[minOf(progress, pathLocationParent.size - 1)]
                if (!isSetMaxValue)
                    mapFragment.moveSlider(location)
                val progressText = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")
                seekbar_text.text = "  " + progressText + "  "}
        } catch (e: Exception) {
        }

        isSetMaxValue = false
    }

    /**
     * Logs the drag, and zooms to the whole route when the thumb starts at 0.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        //firebase analytics
        val bundle = Bundle()
        bundle.putString("button_events", "seekbarParent")
        (application as AnalyticsApplication).logEvent("elnevel_button_events", bundle)

        if (!isSetMaxValue) {
            if (pos == 0) {
                mapFragment.zoomToFullRoute()
            }
            isSetMaxValue = false
        }

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Sends userId, routeId as vehicleId, and requestId 19; the reply comes to settingsResponse,
     * and the token's !! throws if none is stored.
     */
    fun settings() {
            val jsonObject = JSONObject()
            jsonObject.put("userId", userId)
            jsonObject.put("vehicleId", routeId)
            jsonObject.put("requestId", 19)
            RequestManager.settings(this@ParentMainActivity, "settingsResponse", jsonObject.toString(), DataHelper.getDefaults(this, "authToken")!!)
    }

    /**
     * On a timeout or "Service Unavailable" it retries settings() after one second, and keeps
     * doing so while those responses continue. A parsed response stores sos, contacts, dnd times
     * and frequency in DataHelper, and saves the radio button matching the frequency. Any parse
     * error is ignored.
     */
    fun settingsResponse(response: String, type: String) {

        if(response == "Request Timeout" || response.contains("Service Unavailable")) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    settings()
                }
            }, 1000)
            return
        }

        try {
            val settings = GsonBuilder().create().fromJson(response, com.elnevel.app.model.Settings::class.java)
            val sos = settings.data.data.sos
            val contacts = settings.data.data.contacts
            val dndTimes = settings.data.data.dndTimes
            val frequency = settings.data.data.frequency.toInt()


                //setting frequency and sos
                DataHelper.setSos(sos)
                DataHelper.setContacts(contacts)
                DataHelper.dndTimes = dndTimes

                DataHelper.setFrequency(frequency)
                val apprefs = getApplicationContext().getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
                val editor = apprefs.edit()
                // Only 600, 3600, 60 and 300 have a matching button; any other value leaves the
                // stored "checkedButton" unchanged.
                when(frequency){
                    600 -> {
                        editor.putInt("checkedButton", R.id.radioButton1)
                    }
                    3600 ->{
                        editor.putInt("checkedButton", R.id.radioButton2)
                    }
                    60 ->{
                        editor.putInt("checkedButton", R.id.radioButton3)
                    }
                    300 ->{
                        editor.putInt("checkedButton", R.id.radioButton4)
                    }
                }
                editor.apply()

        } catch (e: Exception) {
        }
    }

    fun hideBoardingIcon(isVisible: Boolean) {
    }

    /**
     * Builds a 750 ms horizontal shake: a translation from 0 to 20 along x, repeated over 7 cycles
     * by CycleInterpolator.
     */
    private fun doAnimation() {
        try {
            val anim = TranslateAnimation(0f, 20f, 0f, 0f)
            anim.duration = 750
            anim.interpolator = CycleInterpolator(7F)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inspects the top task and the foreground processes. On API 21+ it starts from false and
     * becomes true when a foreground process lists a package other than this app's while the top
     * activity is not ParentMainActivity. On older versions it is false only when the top activity
     * belongs to this package. An empty task list makes componentInfo[0] throw.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isInBackground = true
        val componentInfo = am.getRunningTasks(1)
        val topActivity = componentInfo[0].topActivity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            isInBackground = false
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess != context.packageName) {
                            if (topActivity!!.className != "com.elnevel.app.activity.ParentMainActivity") {
                                isInBackground = true
                            }
                        }
                    }
                }
            }
        } else {
            if (topActivity!!.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * Steps through the help overlay on each tap.
     */
    private fun helpShowOffTrip() {
        if(counter == 1){
            watchChangeArrowHelp.clearAnimation()
            callLayoutHelp.visibility = View.VISIBLE
            watch_layoutHelp.visibility = View.GONE
            callArrowHelp.startAnimation(verticalShake)
        }
        if(counter == 2){
            callArrowHelp.clearAnimation()
            callLayoutHelp.visibility = View.GONE
            currLocLayoutHelp.visibility = View.VISIBLE
            currLocArrowHelp.startAnimation(horizontalShake)
        }
        if(counter == 3){
            currLocArrowHelp.clearAnimation()
            currLocLayoutHelp.visibility = View.GONE
            settingsLayoutHelp.visibility = View.VISIBLE
            settingsArrowHelp.startAnimation(horizontalShake)
        }
        if(counter == 4){
            settingsArrowHelp.clearAnimation()
            settingsLayoutHelp.visibility = View.GONE
            mobLocLayoutHelp.visibility = View.VISIBLE
            mobLocArrowHelp.startAnimation(horizontalShake)
        }
        if(counter == 5){
            mobLocLayoutHelp.visibility = View.GONE
            mobLocArrowHelp.clearAnimation()
            mapLayersLayoutHelp.visibility = View.VISIBLE
            mapLayersArrowHelp.startAnimation(horizontalShake)
        }
        if(counter == 6){
            mapLayersArrowHelp.clearAnimation()
            mapLayersLayoutHelp.visibility = View.GONE
            moreOptionsLayoutHelp.visibility = View.VISIBLE
            moreOptionsArrowHelp.startAnimation(horizontalShake)
        }
        if(counter == 7){
            moreOptionsLayoutHelp.visibility = View.GONE
            moreOptionsArrowHelp.clearAnimation()
            overlayLayout.visibility = View.GONE
            counter = 0
        }
    }

    /**
     * Counts launches and, if no InstallTime is stored, records the package's first install time.
     * The popup is scheduled ten seconds later when the remote flag is on, the update popup is not
     * visible, and either no rating was submitted and now is past InstallTime plus the popup
     * delay, or a rating of 3 or less was submitted and now is past its submit time plus the day
     * gap. Both remote values are added directly to millisecond timestamps.
     */
    private fun ratingInit() {
        val apprefs = getApplicationContext().getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
        val editor = apprefs.edit()
        var installTime = apprefs.getLong("InstallTime", 0)
        var numOfTimeAccess = apprefs.getInt("numOfTimeAccess", 0)
        val isShowed = apprefs.getBoolean("isRatingSubmitted", false)
        numOfTimeAccess++
        editor.putInt("numOfTimeAccess", numOfTimeAccess)
        if (installTime == 0L) {
            val pm = applicationContext.packageManager
            try {
                val pi = pm.getPackageInfo(getApplicationContext().packageName, 0)
                installTime = Date(pi.firstInstallTime).time
                editor!!.putLong("InstallTime", installTime)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        editor!!.apply()
        val current = System.currentTimeMillis()

        val installPopUpTime = FirebaseConfig.getRatingPopupTime()!!
        val ratingPopiupSubmittedTime = apprefs.getLong("ratingSubmittedDate", 0L)
        val ratingVal = apprefs.getInt("rating", 0)
        val showRatePopup = FirebaseConfig.getShowRatingPopup()!!
        val showRatePopupDaysDiff = FirebaseConfig.getRatingPopupDays()!!

        // && binds tighter than ||, so the two date cases are alternatives inside the flag checks.
        // For example, a 2-star rating submitted at T shows the popup again once now > T +
        // showRatePopupDaysDiff.
        if(showRatePopup && !isUpdatePopupVisible && (!isShowed && current > (installTime + installPopUpTime) || ratingVal <= 3 && ratingPopiupSubmittedTime > 0L && current > ratingPopiupSubmittedTime + showRatePopupDaysDiff)) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    ratingsPopup()
                }
            }, 10000)
        }
    }

    /**
     * A second press within 3000 ms of the previous one closes every activity in the task; every
     * press updates the timestamp. A press at t followed by another at t+2000 exits, while one at
     * t+4000 only shows the toast again.
     */
    override fun onBackPressed() {
        if (lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finishAffinity()
        } else Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
        lastBackPressTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Releases the receiver registered by networkManager.init() in onCreate; failures are
            // logged.
            networkManager.destroyReceiver()
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            // onResume and onPause report the foreground state to the map fragment; exceptions are
            // logged.
            mapFragment.appComesForeground(true)
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            mapFragment.appComesForeground(false)
        } catch (e: Exception) {
            (application as AnalyticsApplication).logException(e)
        }

    }

    /**
     * Hides the status label only when DataHelper reports neither offline nor stationary.
     */
    fun setAddressText() {
        if (!DataHelper.offline && !DataHelper.stationary) {
            statusLabel.visibility = View.GONE
        }
    }

    /**
     * The null check guards calls made after the layout's views are no longer available.
     */
    fun showProgressMain() {
        if (lytProgressMain != null)
            lytProgressMain.visibility = View.VISIBLE
    }

    fun hideProgressMain() {
        if (lytProgressMain != null)
            lytProgressMain.visibility = View.GONE
    }

}
