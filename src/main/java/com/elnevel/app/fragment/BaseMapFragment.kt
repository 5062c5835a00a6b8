package com.elnevel.app.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.model.Location
import com.elnevel.app.model.Markers
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.LatLngInterpolator
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.CustomInfoWindowGoogleMap
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

/**
 * Polls tracking data every 5 s while the app is in the foreground and the map is ready. Tracks
 * are cached in the database, and the reference route, driven route and their markers are drawn.
 */
open class BaseMapFragment : Fragment(), OnMapReadyCallback {
    var mapType = ""
    var userMessage = ""
    var currentId = ""
    var routeId = ""
    var userId = ""
    var vehicleId = ""
    var isChanged = false
    var currentState = -1
    var googleMap: GoogleMap? = null
    /**
     * False while a userTracking request is outstanding. refresh skips polling until it becomes
     * true again.
     */
    var loaded = true
    var refRouteId = ""
    var lastContactTime = 0L
    var etaMessage = ""
    var tripType = -1
    /**
     * MapDrawTask appends to these lists in doInBackground, and onPostExecute draws from them.
     */
    val refTripRoutes = ArrayList<Location>()
    @JvmField
    val drivenTripRoutes = ArrayList<Location>()
    @JvmField
    var historyRoutes = ArrayList<Location>()
    var isRefRouteLoading = false
    var bearing = 0f
    var angle = 0f
    var lineOptionsOld: PolylineOptions? = null
    var appInFg = true
    var mapReady = false

    // Start of today: older tracks are dropped, newer ones reloaded
    val startingTime: Long
        get() = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private var mapView: MapView? = null
    private var userName: String? = null
    private var initialLocation: LatLng? = null
    private var zoomLevelChanged = false
    private var drivenTripLocation: ArrayList<Location>? = null
    private var refReturnBackKey = -1L
    private var refReturnBackKeyName = ""
    private var refPolyline: Polyline? = null
    private var drivenPolyline: Polyline? = null
    private val markers = HashMap<String, Marker>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 5000 ms. startTimer and appComesForeground remove it first, so only one
     * copy stays queued.
     */
    private val timer = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_base_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)
        return view
    }

    /**
     * The refresh here catches up on loadData calls made earlier, because getMapData returns early
     * while mapReady is false.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.neotrack_map))
        map.setInfoWindowAdapter(CustomInfoWindowGoogleMap(requireActivity()))
        activity?.findViewById<View>(R.id.btnMobLocation)?.setOnClickListener(MyLocationClickListener(this))
        initialLocation?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f)) }
        mapReady = true
        refresh()
    }

    open fun loadData(activity: Activity, userId: String, routeId: String, tripType: Int, loadData: Boolean) {
        this.userId = userId
        this.routeId = routeId
        this.tripType = tripType
        // Reset on every load, whether or not data is fetched.
        currentState = -1
        if (loadData) getMapData(userId, routeId)
    }

    open fun getMapData(userID: String, routeId: String) {
        val ct = context ?: return
        // Returns without a request when there is no context, the app is in the background, the
        // map is not ready, or there is no connection.
        if (!appInFg || !mapReady || !DataHelper.checkInternetConnection(ct)) return
        // routeId has the form "<vehicleId>_<userId>". For example, "V7_U3" with userID "U3" gives
        // "V7".
        val vehicleId = routeId.replace("_$userID", "")
        val body = JSONObject()
        body.put("timeZone", TimeZone.getDefault().id)
        body.put("deviceId", FirebaseInstanceId.getInstance().token ?: "")
        body.put("vehicleId", vehicleId)
        body.put("userid", userID)
        body.put("offTrip", DataHelper.offTrip)
        val returnBackKey = DatabaseHelper.getReturnKey("${vehicleId}_${userID}_key")
        // The key is only sent when positive. vanishTripData stores -1 so it is dropped.
        if (returnBackKey > 0) body.put("returnBackKey", returnBackKey)
        // Makes refresh skip ticks until the response handling sets loaded back to true.
        loaded = false
        RequestManager.userTracking(this, "onUserTrackingDataReady", body.toString(), DataHelper.getDefaults(ct, "authToken"))
    }

    /**
     * Subclasses override this to handle the userTracking response.
     */
    open fun onUserTrackingDataReady(response: String, type: String) {}

    private fun refresh() {
        if (loaded && userId.isNotEmpty()) getMapData(userId, routeId)
    }

    /**
     * Removing first keeps at most one timer pending, even when this is called repeatedly.
     */
    fun startTimer() {
        handler.removeCallbacks(timer)
        handler.postDelayed(timer, 5000)
    }

    fun appComesForeground(inForeground: Boolean) {
        appInFg = inForeground
        if (inForeground) {
            refresh()
            startTimer()
        } else handler.removeCallbacks(timer)
    }

    /**
     * Keeps the return key so the driven-route draw that follows the reference response can store
     * under it.
     */
    fun getReferenceRoutes(refRouteId: String, returnBackKey: Long, returnBackKeyName: String) {
        isRefRouteLoading = true
        refReturnBackKey = returnBackKey
        refReturnBackKeyName = returnBackKeyName
        val body = JSONObject()
        body.put("refRouteId", refRouteId)
        RequestManager.routeReference(this, "onRouteReferenceReady", body.toString(), DataHelper.getDefaults(context, "authToken"))
    }

    /**
     * Draws the reference route, then always redraws the driven route from drivenTripLocation.
     * This happens even when parsing failed, so a bad reference response does not hold back the
     * driven track.
     */
    fun onRouteReferenceReady(response: String, type: String) {
        try {
            val refKey = "_$refRouteId"
            val json = JSONObject(response)
            val gson = GsonBuilder().create()
            val route = gson.fromJson(json.getJSONArray("data").toString(), Array<Location>::class.java)
            refTripRoutes.clear()
            MapDrawTask(refKey, refTripRoutes, route.toCollection(ArrayList()), routeId, Type.REFERENCE, true, false, true, -1L, "").execute()
            val stops = gson.fromJson(json.getJSONArray("stops").toString(), Array<Location>::class.java)
            // With refRouteId "R1", the route key is "_R1" and stops are stored under "__R1".
            // getBoardingMarkers reads that same key, and deleteOntripDataFromDb removes both
            // keys.
            DatabaseHelper.addLocationDataToDb(stops.toCollection(ArrayList()), "_$refKey", Type.REFERENCE, -1L, "")
            if (mapType == "admin") getBoardingMarkers("_$refKey")
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on reference route - $e")
        }
        isRefRouteLoading = false
        MapDrawTask("", drivenTripRoutes, drivenTripLocation, routeId, Type.ON_TRIP, true, true, true, refReturnBackKey, refReturnBackKeyName).execute()
    }

    fun setDrivenTripLocation(locations: ArrayList<Location>) {
        drivenTripLocation = locations
    }

    fun checkOldTracks(key: String, type: Type): ArrayList<Location> {
        // Reference tracks are read from time 0, meaning all of them. Other types are read only
        // from midnight today.
        return DatabaseHelper.getTracks(key, type, if (type == Type.REFERENCE) 0L else startingTime)
    }

    fun getBoardingMarkers(key: String) {
        // Marker roles "stop0", "stop1", ... so a reload replaces the stop with the same index.
        checkOldTracks(key, Type.REFERENCE).forEachIndexed { i, stop -> putMarker("stop$i", "busStop", LatLng(stop.lat, stop.lon)) }
    }

    fun deleteOntripDataFromDb(clientId: String, refKey: String) {
        clearMap()
        DatabaseHelper.clearTracks(clientId, Type.ON_TRIP, Long.MAX_VALUE)
        DatabaseHelper.deleteData(refKey)
        DatabaseHelper.deleteData("_$refKey")
    }

    fun vanishTripData(clientId: String, refKey: String) {
        deleteOntripDataFromDb(clientId, refKey)
        DatabaseHelper.deleteData(clientId)
        // Stored as -1 so getMapData stops sending returnBackKey.
        DatabaseHelper.addReturnBackKeyToDb(-1L, "${clientId}_key")
        currentState = -1
    }

    fun clearMap() {
        // The map clear removes every marker and line. The references below are dropped so later
        // draws create new objects.
        googleMap?.clear()
        removeAllMarkers()
        refPolyline = null
        drivenPolyline = null
        lineOptionsOld = null
        drivenTripRoutes.clear()
        refTripRoutes.clear()
    }

    open fun removeAllMarkers() {
        markers.values.forEach { it.remove() }
        markers.clear()
    }

    /**
     * "bus" is the role of the current-position marker.
     */
    fun getDrivenTripMarkerEnd(): Marker? = markers["bus"]

    fun getDrivenTripRoutes(): ArrayList<Location> = drivenTripRoutes

    fun getHistoryRoutes(): ArrayList<Location> = historyRoutes

    fun setUserName(name: String?) {
        userName = name
        // Renames an existing marker only. New bus markers pick up userName in MapDrawTask.
        markers["bus"]?.title = name
    }

    fun setZoomLevelChanged(changed: Boolean) {
        zoomLevelChanged = changed
    }

    fun setInitialLocation(location: Location) {
        initialLocation = LatLng(location.lat, location.lon)
        // Before the map is ready googleMap is null, and onMapReady applies initialLocation
        // instead.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLocation!!, 15f))
    }

    /**
     * Uses the bus marker first, then initialLocation. Does nothing if neither exists.
     */
    fun goToMyLocation() {
        (markers["bus"]?.position ?: initialLocation)?.let { googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f)) }
    }

    fun zoomToFullRoute() {
        // Fits both lines with 100 px padding. Does nothing when neither line has points.
        val points = listOfNotNull(refPolyline, drivenPolyline).flatMap { it.points }
        if (points.isEmpty()) return
        val bounds = LatLngBounds.Builder()
        points.forEach { bounds.include(it) }
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
    }

    fun isLocationEnabled(): Boolean {
        // The fragment must be attached, because context!! throws otherwise.
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // The toast is shown even though callers may ignore the result.
        if (!enabled) Toast.makeText(context, "Please turn on location", Toast.LENGTH_SHORT).show()
        return enabled
    }

    private fun putMarker(role: String, type: String, position: LatLng) {
        // Keeps one marker per role by removing the old one first.
        markers.remove(role)?.remove()
        // Nothing is recorded while the map is not ready.
        googleMap?.addMarker(Markers.getMarker(type, position))?.let { markers[role] = it }
    }

    private fun animateMarker(marker: Marker, endPosition: LatLng) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        // A 2000 ms glide fits inside the 5000 ms poll interval.
        animator.duration = 2000
        animator.addUpdateListener(MarkerAnimationListener(LatLngInterpolator.LinearFixed(), marker.position, endPosition, marker))
        animator.start()
    }

    private fun onRouteDrawn(type: Type, routes: ArrayList<Location>) {
        when (val host = activity) {
            is ParentMainActivity -> {
                host.hideProgressMain()
                if (type != Type.REFERENCE) host.setUpSeekbar()
            }
            is AdminMapActivity -> {
                host.hideProgress()
                if (type != Type.REFERENCE) {
                    host.setUpSeekBar()
                    // Speed and distance totals are computed off the main thread.
                    AsyncTask.execute(MaxSpeedDataTask(this, routes))
                }
            }
        }
    }

    // Stores new points of a track (key: refKey, or clientId when empty), appends them to routes and draws routes
    inner class MapDrawTask(
        private val refKey: String,
        private val routes: ArrayList<Location>,
        private val newLocations: ArrayList<Location>?,
        private val clientId: String,
        private val type: Type,
        private val changed: Boolean,
        private val redraw: Boolean,
        private val isFirstResponse: Boolean,
        private val returnBackKey: Long,
        private val returnBackKeyName: String
    ) : AsyncTask<Void, Void, Unit>() {

        override fun doInBackground(vararg params: Void?) {
            // Only points newer than the last stored ti are kept. Routes ending at ti 100 with new
            // ti 90, 100 and 110 keep only 110.
            val lastTi = routes.lastOrNull()?.ti ?: Long.MIN_VALUE
            val fresh = ArrayList(newLocations.orEmpty().filter { it.ti > lastTi })
            // Null input stores nothing, and HISTORY points are never persisted.
            if (newLocations != null && type != Type.HISTORY) {
                DatabaseHelper.addLocationDataToDb(fresh, if (refKey.isEmpty()) clientId else refKey, type, returnBackKey, returnBackKeyName)
            }
            // Without isFirstResponse, new points are stored but not appended or drawn.
            if (isFirstResponse) routes.addAll(fresh)
        }

        override fun onPostExecute(result: Unit?) {
            // With no map yet, nothing is drawn, but the points already added to routes stay.
            val map = googleMap ?: return
            if (!isFirstResponse) return
            try {
                val points = routes.map { LatLng(it.lat, it.lon) }
                val color = when (type) {
                    Type.REFERENCE -> R.color.bgColorGrey3
                    Type.OFF_TRIP -> R.color.colorBrownOffTrip
                    else -> R.color.colorGreenOntrip
                }
                val lineOptions = PolylineOptions().addAll(points).width(8f).color(ContextCompat.getColor(requireContext(), color))
                if (type == Type.REFERENCE) {
                    refPolyline?.remove()
                    refPolyline = map.addPolyline(lineOptions)
                    if (points.isNotEmpty()) {
                        putMarker("refStart", "homeGrey", points.first())
                        putMarker("refEnd", "schoolGrey", points.last())
                    }
                } else {
                    // Forgets the reference line so zoomToFullRoute fits only the history.
                    if (type == Type.HISTORY) refPolyline = null
                    drivenPolyline?.remove()
                    lineOptionsOld = lineOptions
                    drivenPolyline = map.addPolyline(lineOptions)
                    if (points.isNotEmpty()) {
                        putMarker("start", "parking", points.first())
                        val bus = markers["bus"]
                        // The marker jumps on first draw, change, redraw or history. Otherwise it
                        // glides from its current position.
                        if (bus == null || changed || redraw || type == Type.HISTORY) {
                            putMarker("bus", "bus", points.last())
                            markers["bus"]?.title = userName
                        } else animateMarker(bus, points.last())
                        // Course of the last point.
                        bearing = routes.last().co.toFloat()
                    }
                }
                // Auto-zoom runs once and then leaves the user's camera alone until
                // setZoomLevelChanged(false), a change, or history.
                if (changed || !zoomLevelChanged || type == Type.HISTORY) {
                    zoomToFullRoute()
                    zoomLevelChanged = true
                }
                onRouteDrawn(type, routes)
            } catch (e: Exception) {
                Log.d(Constants.TAG, "Exception on map draw - $e")
            }
        }
    }

    /**
     * MapView only works when each lifecycle call is forwarded to it.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll so refresh does not run after destroy.
        handler.removeCallbacks(timer)
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }
}
