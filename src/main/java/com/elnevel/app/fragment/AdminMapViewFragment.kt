/*
 * Runs the admin variant of the map screen. It polls the server for one vehicle's live tracking
 * state and draws either an on-trip or an off-trip view, and it can also fetch and draw the
 * vehicle's history for a date range. getMapData builds the tracking request and names
 * onUserTrackingDataReady as its callback. That callback updates shared state such as
 * currentState, isChanged, refRouteId and the route lists, hands points to MapDrawTask, and then
 * sets loaded and calls startTimer. startHistoryCall converts a local date range to GMT and posts
 * it with vehicleHistoryResponse as the callback, which switches currentItemType to HISTORY.
 */
package com.elnevel.app.fragment

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.model.History
import com.elnevel.app.model.Location
import com.elnevel.app.model.Markers
import com.elnevel.app.model.RouteTrack
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.RequestManager
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AdminMapViewFragment : BaseMapFragment() {
    /**
     * Read from the selected school's metadata on each tracking response; together with hasOnTrip
     * it decides whether the admin switch button is shown.
     */
    var show24x7 = false
    private var routeTracking = ArrayList<RouteTrack.OffRouteTracking>()
    /**
     * Gates getMapData: true by default, and once stopLoadingBgData clears it no further tracking
     * requests are sent, since nothing in this class sets it back.
     */
    private var doBgCall = true
    /**
     * Starts as OFF_TRIP and becomes HISTORY after a history response, ON_TRIP for tracking state
     * 1 and OFF_TRIP for state 2.
     */
    var currentItemType = Type.OFF_TRIP
    /**
     * The JvmName gives this explicit getter a different JVM name, so it does not clash with the
     * getter Kotlin generates for the public property.
     */
    @JvmName("readCurrentItemType") fun getCurrentItemType() = currentItemType
    /**
     * Holds the single slider marker so the previous one can be removed before the next is added.
     */
    private var markerDragSlide: Marker? = null

    init {
        // Every instance of this fragment carries the map type "admin" from construction onward.
        mapType = "admin"
    }


    /**
     * Moves the slider marker to the given location by replacing the old marker with a new
     * "busLive" marker at that position.
     */
    fun moveSlider(location: Location) {
        try {
            val latLng = LatLng(location.lat, location.lon)
            // Removing first keeps at most one slider marker on the map; if googleMap is null, no
            // marker is added and the field becomes null.
            markerDragSlide?.remove()
            markerDragSlide =
                googleMap?.addMarker(Markers.getMarker("busLive", latLng))

        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on move slider admin")
        }
    }

    /**
     * Resets the user message and stores tripType before delegating; the progress indicator is
     * only shown when the host is an AdminMapActivity.
     */
    override fun loadData(
        activity: Activity,
        userId: String,
        routeId: String,
        tripType: Int,
        loadData: Boolean
    ) {
        userMessage = ""
        this.tripType = tripType

        if (activity is AdminMapActivity) {
            activity.showProgress()
        }

        // The caller's loadData flag is ignored and true is always passed on to the base class.
        super.loadData(activity, userId, routeId, tripType, true)
    }

    fun stopLoadingBgData() {
        doBgCall = false
    }

    /**
     * Both dates must match "yyyy-MM-dd HH:mm:ss" in local time. If parsing fails, the exception
     * is only printed and no request is sent, but by then the map has already been cleared.
     */
    fun startHistoryCall(startDate: String, endDate: String, routeId: String) {

        try {
            // Clears the live drawing so the history track is not drawn on top of it.
            googleMap?.clear()
            lineOptionsOld?.points?.clear()

            val jsonObject = JSONObject()
            val timeZone = TimeZone.getDefault()
            // The device's zone id is sent so the server can interpret the request; the fixed id
            // is used only if no default zone is returned.
            if (timeZone != null) {
                jsonObject.put("timeZone", timeZone.id)
            } else {
                jsonObject.put("timeZone", "Asia/Kolkata")
            }

            // A fixed English locale keeps the digits and pattern the same on every device.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            var start = format.parse(startDate)
            // cvtToGmt shifts the instant so that formatting it in the local zone prints GMT
            // wall-clock time; in a zone at +5:30 without DST, "10:00:00" becomes "04:30:00".
            start = cvtToGmt(start)

            var end = format.parse(endDate)
            end = cvtToGmt(end)

            val gmtStartDate = format.format(start)
            val gmtEndDate = format.format(end)


            jsonObject.put("fromDate", gmtStartDate)
            jsonObject.put("toDate", gmtEndDate)
            jsonObject.put("clientId", routeId)

            // Reset before the asynchronous request; the response handler resets it again.
            historyRoutes = ArrayList()

            // The response comes back through vehicleHistoryResponse, the method named in the
            // second argument.
            RequestManager.userVehicleHistory(
                this,
                "vehicleHistoryResponse",
                jsonObject.toString(),
                DataHelper.getDefaults(context, "authToken")
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shifts the date by the zone's raw offset, then by the DST savings when the shifted instant
     * is in daylight time. In a zone at raw -8h with a 1h DST saving, local 12:00 in summer is
     * first shifted to 20:00 and then backed off to 19:00, the GMT time.
     */
    private fun cvtToGmt(date: Date): Date {
        val tz = TimeZone.getDefault()
        var ret: Date = Date(date.time - tz.rawOffset)

        // if we are now in DST, back off by the delta.  Note that we are checking the GMT date,
        // this is the KEY.
        if (tz.inDaylightTime(ret)) {
            val dstDate: Date = Date(ret.time - tz.dstSavings)

            // check to make sure we have not crossed back into standard time
            // this happens when we are on the cusp of DST (7pm the day before the change for PDT)
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate
            }
        }
        return ret
    }

    /**
     * Handles the history reply. It prepares the seek bar, parses the JSON and then either hands
     * the points to MapDrawTask or reports why nothing can be drawn.
     */
    fun vehicleHistoryResponse(response: String, type: String) {

        try {
            currentItemType = Type.HISTORY
            try {
                // The seek bar is only set up when the host is an AdminMapActivity, and the live
                // slider marker is removed at the same time; a failure here is logged and parsing
                // still goes ahead.
                if (context is AdminMapActivity) {
                    (context as AdminMapActivity).setUpSeekBar()
                    markerDragSlide?.remove()
                }
            } catch (e: Exception) {
                Log.d(Constants.TAG, "exception on setUpSeekBar")
            }

            // Malformed JSON throws and ends in the outer catch, which shows the parsing error
            // toast.
            val historyResponse =
                GsonBuilder().create().fromJson(response, History::class.java)

            // Only an exact "success" status draws anything; otherwise the server message is
            // shown, or a generic error if there is none.
            if (historyResponse.status != null && historyResponse.status == "success") {
                // The loading label is shown here, and this method only hides it again when the
                // data is empty.
                val textView = requireView().findViewById<TextView>(R.id.txtLoading)
                textView?.visibility = View.VISIBLE

                try {
                    val historyData = historyResponse.data
                    DataHelper.appendLog("History response - " + historyData.size)

                    // The list, map and old line points are cleared once more so the history draw
                    // starts from an empty state.
                    historyRoutes = ArrayList()
                    googleMap?.clear()
                    lineOptionsOld?.points?.clear()
                    if (historyData.isNotEmpty()) {
                        // The history points go to MapDrawTask with an empty prefix and key, and
                        // with -1 in the slot where the tracking path passes returnBackKey.
                        MapDrawTask(
                            "", historyRoutes, historyData, routeId,
                            Type.HISTORY, isChanged, false, true, -1, ""
                        ).execute()
                    } else {
                        val textView = requireView().findViewById<TextView>(R.id.txtLoading)
                        textView?.visibility = View.GONE
                        Toast.makeText(context, "No Data for given time", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Failures while drawing are only logged, with no toast for the user.
                    Log.d(Constants.TAG, "Exception on historyRoutes draw - $e")
                }
            } else if (historyResponse.message != null) {
                Toast.makeText(context, historyResponse.message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Error loading vehicle history data", Toast.LENGTH_LONG)
                    .show()
            }
        } catch (exe: Exception) {
            Toast.makeText(context, "Error parsing vehicle history data", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stores the ids and, when every precondition holds, posts the tracking request; the reply
     * arrives in onUserTrackingDataReady.
     */
    override fun getMapData(userID: String, routeId: String) {

        try {
            this.userId = userID
            this.routeId = routeId
            // Prefers the fragment's context and falls back to its activity.
            val ct = if (context != null) context else activity
            // A request is sent only when background calls are enabled, the app is in the
            // foreground, the map is ready, a context exists and the network check passes;
            // otherwise the call does nothing.
            if (doBgCall && appInFg && mapReady && ct != null && DataHelper.checkInternetConnection(
                    ct
                )
            ) {
                val jsonObject = JSONObject()
                val timeZone = TimeZone.getDefault()
                if (timeZone != null) {
                    jsonObject.put("timeZone", timeZone.id)
                } else {
                    jsonObject.put("timeZone", "Asia/Kolkata")
                }

                // A missing messaging token is sent as an empty string.
                val deviceId = FirebaseInstanceId.getInstance().token
                jsonObject.put("deviceId", deviceId ?: "")
                // The vehicle id is the routeId with "_" + userID removed, so routeId "42_u7" with
                // userID "u7" gives "42"; every occurrence of that suffix is removed.
                jsonObject.put("vehicleId", routeId.replace("_" + userID, ""))
                jsonObject.put("userid", userID)
                jsonObject.put("offTrip", DataHelper.getOffTrip())


                // Builds the key as vehicleId + "_" + userID + "_key", for example "42_u7_key".
                // The same key is used when the tracking handler stores returnBackKey, and the
                // stored value is sent only when it is positive.
                var returnDate = DatabaseHelper.getReturnKey(
                    routeId.replace(
                        "_$userID",
                        ""
                    ) + "_" + userID + "_key"
                )
                if (returnDate > 0) {
                    jsonObject.put("returnBackKey", returnDate)
                }

                val token = DataHelper.getDefaults(ct, "authToken")
                // Stays false until onUserTrackingDataReady finishes.
                this.loaded = false
                DataHelper.appendLog(
                    "REQUEST - userId - " + userId +
                            " track - " + routeId + " returnBackKey - $returnDate"
                )
                RequestManager.adminTracking(
                    this,
                    "onUserTrackingDataReady",
                    jsonObject.toString(),
                    token
                )
            }
        } catch (exe: Exception) {
        }
    }

    /**
     * Processes a tracking reply and decides between on-trip and off-trip drawing. Each path ends
     * by setting loaded and starting the timer, except the doRefresh path, which returns early.
     */
    override fun onUserTrackingDataReady(response: String, type: String) {
        // Timeout and unavailable replies skip parsing and show the slow-network message with the
        // last stored returnBackKey.
        if (response != "Request Timeout" && !response.contains("Service Unavailable")) {
            try {
                val trackResponse = GsonBuilder()
                    .create()
                    .fromJson(
                        response,
                        RouteTrack.RouteTrackAdminResponse::class.java
                    )
                if (trackResponse != null && trackResponse.status == "success") {

                    // Only the first tracking entry is used; an empty list throws and is caught by
                    // the outer handler, which logs it.
                    val routeTrackings = trackResponse.data.routeTrackings[0]
                    // Rebuilds routeId as clientId + "_" + userid, which is the form getMapData
                    // strips back to the vehicle id.
                    routeId = routeTrackings.clientId + "_" + trackResponse.data.userid

                    val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
                    firebaseCrashlytics.setCustomKey("UserId", userId)
                    firebaseCrashlytics.setCustomKey("ClientId", routeId)

                    // A missing returnBackKey becomes -1 before it is passed to the draw tasks and
                    // stored.
                    var returnBackKey = routeTrackings.returnBackKey
                    if (returnBackKey == null) returnBackKey = -1
                    // isChanged is true whenever the reported status differs from the stored
                    // currentState, and it drives the clearing and full redraws below.
                    val status = routeTrackings.status.toInt()
                    isChanged = status != currentState
                    currentState = status
                    if (isChanged) {
                        lineOptionsOld?.points?.clear()
                    }


                    // The reference route is checked by default, unless the school metadata says
                    // otherwise.
                    var checkForRef = true

                    if (DataHelper.getArrUserMeta() != null) {
                        try {
                            // schoolPosition indexes the stored user metadata; both flags count as
                            // set only for the exact string "true", and any error leaves the
                            // earlier values.
                            val schoolPosition = DataHelper.getDefaultsInt(
                                context, "schoolPosition"
                            )
                            show24x7 = DataHelper.getArrUserMeta()?.get(schoolPosition)?.schoolDetails?.show24x7 == "true"
                            checkForRef = DataHelper.getArrUserMeta()?.get(schoolPosition)?.schoolDetails?.showRefRoute == "true"
                        } catch (e: Exception) {
                        }
                    }

                    try {
                        // When doRefresh is "true", the trip data is wiped and the method returns,
                        // so loaded is set here and startTimer is not called. A null doRefresh
                        // throws on !!, is swallowed, and processing continues.
                        if (routeTrackings.doRefresh!!.toBoolean()) {
                            vanishTripData(routeId, "_$refRouteId")
                            loaded = true
                            return
                        }
                    } catch (e: Exception) {

                    }

                    // hasOnTrip is only taken from the reply when a userMessage is present;
                    // otherwise it stays false.
                    var hasOnTrip: Boolean? = false
                    if (routeTrackings.userMessage != null) {
                        hasOnTrip = routeTrackings.hasOnTrip
                    }
                    userMessage = if (routeTrackings.userMessage != null) routeTrackings.userMessage else ""
                    lastContactTime = routeTrackings.lastContactTime ?: 0L
                    etaMessage = routeTrackings.etaMessage ?: ""
                    var vehicleMessage =
                        if (routeTrackings.vehicleStatusMsg != null) routeTrackings.vehicleStatusMsg else ""
                    (context as AdminMapActivity?)!!.setVehicleStatusMsg(
                        vehicleMessage,
                        userMessage
                    )

                    // An offline vehicle with a known last contact time gets the slow-network
                    // message; in every other case the no-network card is hidden.
                    val offline = routeTrackings.offline
                    if (offline && routeTrackings.lastContactTime != null) {
                        (this.activity as AdminMapActivity?)!!.setInternetSlowMessage(
                            routeTrackings.lastContactTime,
                            true
                        )
                    } else {
                        (this.activity as AdminMapActivity?)!!.findViewById<CardView>(R.id.txtNoNetworkAdminMap).visibility =
                            View.GONE
                    }

                    // The switch button is visible only when both show24x7 and hasOnTrip are true.
                    if (!show24x7 || !hasOnTrip!!) {
                        (this.activity as AdminMapActivity?)!!.findViewById<ImageView>(R.id.switch_button_admin).visibility =
                            View.GONE
                    } else {
                        (this.activity as AdminMapActivity?)!!.findViewById<ImageView>(R.id.switch_button_admin).visibility =
                            View.VISIBLE
                    }

                    // State 1 is handled as on-trip and state 2 as off-trip; any other value draws
                    // nothing but still reaches loaded and startTimer.
                    if (currentState == 1) {
                        currentItemType = Type.ON_TRIP

                        val onTripData = routeTrackings.onTripData
                        tripType = onTripData.type

                        val clearRouteData = onTripData.clearRouteData
                        // The flag is null when absent; only a value that parses to true triggers
                        // the clear.
                        var isClear =
                            if (clearRouteData == null) null else clearRouteData.toBoolean()
                        refRouteId = onTripData.refRouteId.toString()

                        if (onTripData.eta != null && onTripData.eta.isNotEmpty()) {
                            (context as AdminMapActivity?)!!.setOnTripOffTripData(
                                true,
                                false,
                                null,
                                onTripData.eta
                            )
                        }
                        // Wipes the map, the stored on-trip data and the trip data, and forces
                        // isChanged so the reference route is reloaded just below.
                        if (isClear == true) {
                            clearMap()
                            deleteOntripDataFromDb(routeId, "_$refRouteId")
                            vanishTripData(routeId, "_$refRouteId")
                            isChanged = true
                        }

                        // The reference route is reloaded only when it is enabled, refRouteId is
                        // non-empty and the state changed.
                        if (checkForRef && onTripData.refRouteId.toString().isNotEmpty() && isChanged) {
                            clearMap()
                            DatabaseHelper.deleteTracks(routeId, startingTime)

                            // Cached tracks are read from the local database: the reference route
                            // under "_" + refRouteId and the driven route under routeId.
                            refTripRoutes.addAll(checkOldTracks("_$refRouteId", Type.REFERENCE))
                            drivenTripRoutes.addAll(checkOldTracks(routeId, Type.ON_TRIP))
                            DataHelper.appendLog("RefTripRoutes size = " + refTripRoutes.size)


                            // With no cached reference route, the driven locations are stored and
                            // the route is requested from the server; otherwise the cached route
                            // is drawn.
                            if (refTripRoutes.size == 0) {
                                setDrivenTripLocation(onTripData.locations)
                                getReferenceRoutes(refRouteId, returnBackKey, "${routeId}_key")
                            } else {
                                // Cleared because the reference route came from the cache; this
                                // flag gates the driven-track draw further down.
                                isRefRouteLoading = false
                                MapDrawTask(
                                    "_$refRouteId",
                                    refTripRoutes,
                                    null,
                                    routeId,
                                    Type.REFERENCE,
                                    isChanged,
                                    false,
                                    true,
                                    returnBackKey,
                                    "${routeId}_key"
                                ).execute()

                                getBoardingMarkers("__$refRouteId")

                                // Cached driven tracks are drawn here only when the reply has no
                                // new locations; otherwise the later draw handles them.
                                if (onTripData.locations == null || onTripData.locations?.isEmpty() == true) {
                                    MapDrawTask(
                                        "",
                                        drivenTripRoutes,
                                        null,
                                        routeId,
                                        Type.ON_TRIP,
                                        isChanged,
                                        true,
                                        true,
                                        returnBackKey,
                                        "${routeId}_key"
                                    ).execute()
                                }
                            }
                        }

                        // An empty location list stores returnBackKey under routeId + "_key",
                        // which getMapData sends on its next request.
                        if (onTripData.locations?.isEmpty() == true) {
                            DatabaseHelper.addReturnBackKeyToDb(
                                returnBackKey,
                                "${routeId}_key"
                            )
                        }


                        // New driven points are drawn only once the reference route is no longer
                        // loading; otherwise only the progress indicator is hidden.
                        if (!isRefRouteLoading && onTripData.locations != null && onTripData.locations.isNotEmpty()) {
                            MapDrawTask(
                                "", drivenTripRoutes, onTripData.locations, routeId,
                                Type.ON_TRIP, isChanged, isChanged,
                                true, returnBackKey, "${routeId}_key"
                            ).execute()
                        } else {
                            if (context is AdminMapActivity) {
                                (context as AdminMapActivity).hideProgress()
                            }
                        }
                    }
                    else if (currentState == 2) {
                        val offTripData = routeTrackings.offTripData
                        // Parsed the same way as the on-trip flag; a true value clears the map and
                        // deletes the stored data for routeId.
                        val clearRouteData = offTripData.clearRouteData
                        val isClear = if (clearRouteData == null) null else clearRouteData.toBoolean()

                        if (isClear == true) {
                            clearMap()
                            DatabaseHelper.deleteData(routeId)
                        }

                        var hasChanged = false
                        // When the trip has just ended, on-trip data and refRouteId are dropped,
                        // the stored off-trip tracks are cleared and then reloaded from the cache,
                        // and hasChanged forces a redraw.
                        if (isChanged) {
                            deleteOntripDataFromDb(routeId, "_$refRouteId")
                            refRouteId = ""

                            DatabaseHelper.clearTracks(
                                routeId,
                                Type.OFF_TRIP,
                                startingTime
                            )

                            drivenTripRoutes.addAll(checkOldTracks(routeId, Type.OFF_TRIP))
                            hasChanged = true
                        }

                        val locations = offTripData.locations
                        currentItemType = Type.OFF_TRIP

                        if (locations?.isEmpty() == true) {
                            DatabaseHelper.addReturnBackKeyToDb(
                                returnBackKey,
                                "${routeId}_key"
                            )
                        }

                        // With no new points and no transition, only the progress indicator is
                        // hidden; otherwise the trip panel is reset and the off-trip track is
                        // drawn.
                        if (locations.isEmpty() && !hasChanged) {
                            if (context is AdminMapActivity) {
                                (context as AdminMapActivity).hideProgress()
                            }
                        } else {
                            if (context != null) {
                                (context as AdminMapActivity?)!!.setOnTripOffTripData(
                                    false, false, null, arrayOf()
                                )
                            }
                            MapDrawTask(
                                "", drivenTripRoutes, locations, routeId,
                                Type.OFF_TRIP, isChanged, hasChanged,
                                true, returnBackKey, "${routeId}_key"
                            ).execute()
                        }
                    }
                } else if (trackResponse.message != null) {
                    // A failed status with a server message shows that message; without a message
                    // nothing is shown.
                    Toast.makeText(context, trackResponse.message, Toast.LENGTH_LONG).show()
                }
            } catch (exe: java.lang.Exception) {
                Log.d(Constants.TAG, "Error loading track data")
            }
        } else {
            val returnDate =
                DatabaseHelper.getReturnKey(routeId.replace("_$userId", "") + "_" + userId + "_key")
            (context as AdminMapActivity?)?.setInternetSlowMessage(returnDate, false)
        }
        // Reached after both the parsed and the timeout branches, so polling continues either way.
        loaded = true
        startTimer()
    }
}
