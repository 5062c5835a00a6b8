/*
 * Shows a parent one child's tracked vehicle on a map and keeps the host activity's panels in step
 * with it. loadData sets the expected id, and each tracking reply then arrives in
 * onUserTrackingDataReady. A reply that matches that id takes the on-trip branch or the off-trip
 * branch. The on-trip branch sends reference and driven routes to MapDrawTask and passes ETAs and
 * notifications to the activity; the off-trip branch sends recent locations and banner text. A
 * reply for another id is only stored. Fields such as currentState, isChanged, refRouteId,
 * tripType, the route lists and the return-back key carry state from one reply to the next. A
 * Handler-based heartbeat reposts itself every ten seconds until onDestroy.
 */
package com.elnevel.app.fragment

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.elnevel.app.R
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.model.InfoWindow
import com.elnevel.app.model.Location
import com.elnevel.app.model.Markers
import com.elnevel.app.model.Notifications
import com.elnevel.app.model.RouteTrack
import com.elnevel.app.model.Type
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.DatabaseHelper
import com.elnevel.app.model.helper.RequestManager
import com.elnevel.app.service.FirebaseConfig
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import org.json.JSONObject

/**
 * Fields such as googleMap, currentId, routeId, vehicleId, currentState, isChanged, refRouteId,
 * drivenTripRoutes and refTripRoutes, and MapDrawTask, are used here without being declared in
 * this class.
 */
class ParentMapViewFragment : BaseMapFragment(), OnMapReadyCallback {

    /**
     * Holds the one boarding-point marker, so setBoardingIcon can remove the previous marker
     * before adding a new one, and removeAllMarkers can clear it.
     */
    private var boardingMarker: Marker? = null
    /**
     * Set by moveSlider, which removes any previous slider marker before placing a new one at the
     * given location.
     */
    var markerDragSlide: Marker? = null
    /**
     * Read from the selected child's school details, where only the string "true" turns it on.
     * Together with the reply's hasOnTrip, it decides whether the switch button is shown.
     */
    var show24x7 = false
    var currentItemType = Type.OFF_TRIP

    /**
     * Defaults to true when the school details lack the flag. When it is false and the vehicle is
     * off trip, the map, the buttons and the seek bar are hidden.
     */
    var showOffTrip: Boolean = true
    var schoolName: String? = ""
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment. heartBeatCall queues its repeats here and onDestroy drops them.
     */
    private val heartBeatHandler = Handler()

    /**
     * Marks this map as the parent variant through mapType, and starts with an empty school name
     * until a reply fills it.
     */
    init {
        mapType = "parent"
        schoolName = ""
    }

    /**
     * Sends one heartbeat and then schedules the next. The request carries the user id, the route
     * id as vehicleId and requestId 14, and it is sent only while the app is in the foreground and
     * a connection is available. Any exception while building or sending is swallowed, so the
     * rescheduling below still runs.
     */
    fun heartBeatCall(userId: String, routeId: String) {
        try {
            if (DataHelper.appisForeground) {
                // getContext() is checked before context!! is used, so a detached fragment skips
                // the request for this round but still queues the next one.
                if (getContext() != null && DataHelper.checkInternetConnection(context!!)) {
                    val obj = JSONObject()
                    obj.put("userId", userId)
                    obj.put("vehicleId", routeId)
                    obj.put("requestId", 14)
                    // The stored auth token is passed with the JSON body. This fragment and the
                    // method name heartBeatResponse go to RequestManager with it.
                    val authToken = DataHelper.getDefaults(getContext(), "authToken")
                    RequestManager.hearBeat(
                        this, "heartBeatResponse", obj.toString(),
                        authToken
                    )
                }
            }


        } catch (ex: Exception) {
        }

        // Repeats the heartbeat every 10 seconds, for the latest child only
        heartBeatHandler.removeCallbacksAndMessages(null)
        heartBeatHandler.postDelayed({
            heartBeatCall(userId, routeId)
        }, 10 * 1000)
    }

    /**
     * Named as the heartbeat callback in heartBeatCall. The reply and its type are ignored.
     */
    fun heartBeatResponse(response: String, type: String) {

    }

    /**
     * Drops every pending heartbeat so that the ten-second loop stops with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        heartBeatHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Takes the slider marker off the map but leaves the field set. A later moveSlider call
     * removes that same marker again before adding a new one.
     */
    fun removeSliderMarker() {
        if (markerDragSlide != null) markerDragSlide?.remove()
    }

    /**
     * Clears the previous user message and sets currentId before the base load runs, so that the
     * reply can be matched to this route and child. For example, routeId "12" and userId "7" give
     * currentId "12_7".
     */
    override fun loadData(
        activity: Activity,
        userId: String,
        routeId: String,
        tripType: Int,
        loadData: Boolean
    ) {
        userMessage = ""
        currentId = "${routeId}_$userId"

        super.loadData(activity, userId, routeId, tripType, loadData)

    }

    /**
     * Handles one tracking reply. An empty, timed-out or unavailable reply only shows the
     * slow-internet message with the stored return-back key. Otherwise the reply is parsed and
     * applied when it matches currentId, or stored when it does not. Every path ends by setting
     * loaded and calling startTimer, except the server-requested refresh, which returns early
     * after setting loaded.
     */
    override fun onUserTrackingDataReady(response: String, type: String) {
        DataHelper.appendLog("parent response - $response")
        if (response.length == 0 || response == "Request Timeout" || response.contains("Service Unavailable")) {
            // Rebuilds the key name in the clientId_key shape. Every "_userId" is stripped from
            // routeId before the user id is appended again, so routeId "12_7" with userId "7"
            // gives "12_7_key".
            val returnBackKeyName =
                routeId.replace("_$userId", "") + "_" + userId + "_key"
            val returnBackKey = DatabaseHelper.getReturnKey(returnBackKeyName)
            (getContext() as ParentMainActivity).setInternetSlowMessage(
                returnBackKey,
                false
            )
        } else {

            try {
                val gson = GsonBuilder().create()
                // Gson maps the whole reply onto RouteTrack. All the code below reads only the
                // first data entry and its first routeTrackings entry, so an empty list throws;
                // the outer catch then hides the progress indicator.
                val childObject = gson.fromJson(response, RouteTrack::class.java)
                if (childObject != null && childObject.status == "success") {
                    // The tracking's clientId becomes vehicleId and is also set as a Crashlytics
                    // custom key, next to the user id, for crash reports.
                    vehicleId = childObject.data.get(0).routeTrackings.get(0).clientId
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("UserId", userId)
                    crashlytics.setCustomKey(
                        "ClientId",
                        childObject.data.get(0).routeTrackings.get(0).clientId
                    )
                    // Built in the same shape as currentId from loadData. For example, clientId
                    // "12" and userid "7" give "12_7", which equals currentId "12_7" and selects
                    // the matching branch.
                    val clientId = vehicleId + "_" + childObject.data.get(0).userid
                    // isFirstResponse is true only when the reply's vehicle and child match the
                    // ids given to loadData. In that case routeId is replaced by the combined id.
                    val isFirstResponse = (currentId == clientId)
                    if (isFirstResponse) {
                        routeId = clientId
                    }

                    // A missing return-back key becomes -1. The key is stored against
                    // "<clientId>_key" in several branches below.
                    val returnBackKey: Long =
                        childObject.data.get(0).routeTrackings.get(0).returnBackKey ?: -1
                    DataHelper.appendLog(
                        "Return back key in response - " + childObject.data.get(0).routeTrackings.get(
                            0
                        ).returnBackKey + " client id - " + clientId
                    )
                    val returnBackKeyName: String = "${clientId}_key"

                    // The status text is parsed with toInt, so a non-numeric status throws and
                    // skips all handling through the outer catch.
                    val newState =
                        childObject.data.get(0).routeTrackings.get(0).status.toInt()
                    // isChanged is true whenever this status differs from the previous one. That
                    // includes the first matching reply after currentState was set to -1 for
                    // another id. A true value makes the branches below clear the map and reload
                    // the stored tracks.
                    isChanged = newState != currentState
                    currentState = newState
                    if (isFirstResponse) {
                        if (isChanged) {
                            // A state change wipes every drawing on the map before the new state's
                            // data is drawn.
                            googleMap?.clear()
                        }

                        try {
                            // doRefresh is a string that is forced with !! and then converted. A
                            // null value throws and is only logged, so processing goes on. When it
                            // is true, the stored trip data for this client and the reference
                            // route is wiped, and the activity resets and refreshes, which ends
                            // this reply without calling startTimer.
                            if (childObject.data.get(0).routeTrackings.get(0).doRefresh!!.toBoolean()) {
                                vanishTripData(clientId, "_" + refRouteId)
                                loaded = true
                                (getActivity() as ParentMainActivity).resetValues()
                                (getActivity() as ParentMainActivity).doRefresh()
                                return
                            }
                        } catch (e: Exception) {
                            Log.d(
                                Constants.TAG,
                                "Exception vanish data start referesh - " + e.toString()
                            )
                        }
                        try {

                            // A missing contact time becomes 0. The value is shared through
                            // DataHelper and later feeds the stationary/offline status label.
                            lastContactTime =
                                childObject.data.get(0).routeTrackings.get(0).lastContactTime
                                    ?: 0
                            DataHelper.lastContactTime = lastContactTime
                            setBoardingIconVisibility()
                            // hasOnTrip is read only when a user message is present, and is false
                            // otherwise. It is forced with !! further down, so a null value there
                            // throws and only logs through this block's catch.
                            val hasOnTrip = if (childObject.data.get(0).routeTrackings.get(0).userMessage != null) childObject.data.get(
                                0
                            ).routeTrackings.get(0).hasOnTrip else false
                            userMessage =
                                if (childObject.data.get(0).routeTrackings.get(0).userMessage != null) childObject.data.get(
                                    0
                                ).routeTrackings.get(0).userMessage else ""
                            // Used only to decide whether the help button stays hidden when
                            // off-trip tracking is hidden for the school.
                            val nextTripMessage =
                                if (childObject.data.get(
                                        0
                                    ).routeTrackings.get(0).nextTripMessage != null
                                ) childObject.data.get(
                                    0
                                ).routeTrackings.get(0).nextTripMessage else ""
                            // Stored in etaMessage for setEtaOverBus, which shows it above the bus
                            // marker when it is not empty.
                            if (childObject.data.get(0).routeTrackings.get(0).etaMessage != null) {
                                etaMessage =
                                    childObject.data.get(0).routeTrackings.get(0).etaMessage
                            } else {
                                etaMessage = ""
                            }
                            // The selected child's index comes from stored defaults and picks an
                            // entry in arrUserMeta. The school flags are strings compared with
                            // "true", so any other value counts as false. A missing showOffTrip is
                            // treated as true and a missing show24x7 as false.
                            if (DataHelper.arrUserMeta != null) {
                                val childPosition = DataHelper.getDefaultsInt(
                                    getContext(), "childPosition"
                                )
                                if (DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showOffTrip != null) {
                                    showOffTrip =
                                        DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showOffTrip == "true"
                                } else {
                                    showOffTrip = true
                                }

                                schoolName =
                                    DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.name
                                show24x7 =
                                    if (DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.show24x7 != null) DataHelper.arrUserMeta?.get(
                                        childPosition
                                    )?.schoolDetails?.show24x7 == "true" else false

                                // Shows the selected child's profile name through the base
                                // setUserName.
                                setUserName(
                                    DataHelper.arrUserMeta?.get(
                                        childPosition
                                    )?.userProfile?.name
                                )
                            }
                            FirebaseConfig.fetchRemoteConfigValues()
                            FirebaseConfig.getTrackingNotAvailable()
                            FirebaseConfig.getTrackingMessage()
                            // When the school hides off-trip tracking and the status is 2, the
                            // buttons, seek bar and map are hidden, and the help button is hidden
                            // too unless there is a next-trip message. In every other case all of
                            // them are shown and the help button is enabled.
                            if (!showOffTrip && currentState == 2) {
                                (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).setVisibility(
                                    View.GONE
                                )
                                (getContext() as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent)
                                    .setEnabled(false)
                                getView()!!.findViewById<MapView>(R.id.mapView).visibility = View.GONE
                                if (nextTripMessage.length <= 0) DataHelper.showHelpBtn = false

                            } else {
                                (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout).setVisibility(
                                    View.VISIBLE
                                )
                                (getContext() as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent)
                                    .setEnabled(true)
                                getView()!!.findViewById<MapView>(R.id.mapView).visibility =
                                    View.VISIBLE
                                DataHelper.showHelpBtn = true
                            }


                            // The switch button appears only when the school allows
                            // round-the-clock tracking and the reply reports an on-trip option.
                            if (show24x7 && hasOnTrip!!) {
                                (getActivity() as ParentMainActivity).findViewById<ImageView>(R.id.switch_button).visibility =
                                    View.VISIBLE
                            } else {
                                (getActivity() as ParentMainActivity).findViewById<ImageView>(R.id.switch_button).visibility =
                                    View.GONE
                            }

                            (getActivity() as ParentMainActivity).setNotificationCount(
                                childObject.data.get(
                                    0
                                ).routeTrackings.get(0).badgeCount ?: 0
                            )


                        } catch (e: Exception) {
                            // A failure in any display step above is only logged. The state
                            // handling below still runs with whatever fields were already set.
                            Log.d(
                                Constants.TAG,
                                "Exception on set eta message or hide boarding icon ontrip - " + e.toString()
                            )
                        }

                        // The saved radio button id defaults to radioButton3 and is passed with
                        // lastContactTime to build the status text. An empty text leaves the
                        // status label as it was.
                        val sharedPreferences = getContext()!!.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
                        val checkedButton = sharedPreferences.getInt("checkedButton", R.id.radioButton3)
                        val statusStr =
                            DataHelper.stationaryOfflineStatus(lastContactTime, checkedButton)
                        if (statusStr.isNotEmpty()) {
                            (getContext() as ParentMainActivity).findViewById<CardView>(R.id.statusLabel)
                                .setBackgroundColor(getContext()!!.resources.getColor(R.color.progressColorPrimary))
                            (getContext() as ParentMainActivity).findViewById<CardView>(R.id.statusLabel).visibility =
                                View.VISIBLE
                            (getContext() as ParentMainActivity).findViewById<TextView>(R.id.statusLabelMsg).text =
                                statusStr
                        }

                        // State 1 is on trip, state 2 is off trip
                        if (currentState == 1) {
                            // The on-trip layout uses the taller bottom panel. The ETA is placed
                            // over the bus marker before any routes are drawn.
                            adjustLayoutsOnTrip()
                            setEtaOverBus()
                            // tripType and refRouteId are kept in fields for later replies. With a
                            // leading underscore, refRouteId names the reference route's stored
                            // tracks.
                            val onTripData = childObject.data.get(0).routeTrackings.get(0).onTripData
                            tripType = onTripData.type
                            val clearRouteData = onTripData.clearRouteData?.toBoolean()
                            refRouteId = onTripData.refRouteId.toString()
                            // Notifications are passed on only when present, together with the
                            // banner message, or with empty text when the banner is missing or
                            // blank.
                            if (onTripData.notifications != null && onTripData.notifications.isNotEmpty()) {
                                val message =
                                    if (childObject.data.get(0).routeTrackings.get(0).bannerPanel != null && childObject.data.get(
                                            0
                                        ).routeTrackings.get(0).bannerPanel.message != ""
                                    ) childObject.data.get(0).routeTrackings.get(0).bannerPanel.message else ""
                                (getActivity() as ParentMainActivity).notifications(
                                    onTripData.notifications,
                                    message
                                )
                            }
                            var etaPanelMessage = ""
                            // ETAs go to the activity with the start time and trip type, plus the
                            // ETA panel message when it is not blank.
                            if (onTripData.eta != null && onTripData.eta.isNotEmpty()) {
                                if (childObject.data.get(0).routeTrackings.get(0).etaPanel != null && childObject.data.get(
                                        0
                                    ).routeTrackings.get(0).etaPanel.message != ""
                                ) {
                                    etaPanelMessage =
                                        childObject.data.get(0).routeTrackings.get(0).etaPanel.message
                                }
                                (getActivity() as ParentMainActivity).eta(
                                    onTripData.eta,
                                    onTripData.startTime,
                                    tripType,
                                    etaPanelMessage
                                )
                            }
                            // When the server asks to clear the route, the map and the stored trip
                            // data are wiped and the return-back key is stored again. isChanged is
                            // then forced to true so that the reload below runs in this same
                            // reply.
                            if (clearRouteData != null && clearRouteData) {
                                if (getContext() != null) {
                                    Toast.makeText(
                                        getContext(),
                                        "clearRouteData-$clearRouteData",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                clearMap()
                                vanishTripData(clientId, "_" + refRouteId)
                                DatabaseHelper.addReturnBackKeyToDb(returnBackKey, "${clientId}_key")
                                DataHelper.appendLog("Clear route - returnbackey added to db - $returnBackKey - client id - $clientId")
                                isChanged = true
                            }
                            // Reference routes are shown by default when no user metadata exists
                            // or the lookup throws. When metadata exists, only a showRefRoute of
                            // "true" enables them.
                            val showRefRoute = if (DataHelper.arrUserMeta != null) {
                                try {
                                    val childPosition = DataHelper.getDefaultsInt(
                                        getContext(), "childPosition"
                                    )
                                    DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showRefRoute == "true"
                                } catch (e: Exception) {
                                    true
                                }
                            } else {
                                true
                            }
                            // On a change, the tracks stored for this client since startingTime
                            // are deleted. The reference list is then rebuilt from stored tracks
                            // when it is shown, and the stored driven tracks for currentId are
                            // appended to drivenTripRoutes.
                            if (isChanged) {
                                clearMap()
                                DatabaseHelper.deleteTracks(clientId, startingTime)
                                DataHelper.appendLog("On trip Deleting tracks - clientid - $clientId")
                                refTripRoutes.clear()
                                if (showRefRoute) {
                                    refTripRoutes.addAll(checkOldTracks("_" + refRouteId, Type.REFERENCE))
                                }
                                drivenTripRoutes.addAll(checkOldTracks(currentId, Type.ON_TRIP))
                                DataHelper.appendLog("On trip: CurrentLocation + old tracks - currentid - $currentId")
                                // Without stored reference tracks the reference route is requested again
                                if (refTripRoutes.size == 0 && showRefRoute) {
                                    // The new locations are set as the driven trip, and the
                                    // reference route is fetched with the return-back key and its
                                    // key name.
                                    setDrivenTripLocation(onTripData.locations)
                                    DataHelper.appendLog("On trip Locations - ${onTripData.locations.size} clientid - $clientId")
                                    getReferenceRoutes(refRouteId, returnBackKey, "${clientId}_key")
                                } else if (showRefRoute) {
                                    // Stored reference tracks go to MapDrawTask with no new
                                    // locations, key -1 and an empty key name.
                                    MapDrawTask(
                                        "_" + refRouteId,
                                        refTripRoutes,
                                        null,
                                        clientId,
                                        Type.REFERENCE,
                                        isChanged,
                                        false,
                                        isFirstResponse,
                                        -1L,
                                        ""
                                    ).execute()
                                }
                                // Stored driven tracks are drawn with the new locations and the
                                // return-back key whenever any exist after the reload.
                                if (drivenTripRoutes.size > 0) {
                                    MapDrawTask(
                                        "",
                                        drivenTripRoutes,
                                        onTripData.locations,
                                        clientId,
                                        Type.ON_TRIP,
                                        isChanged,
                                        isChanged,
                                        isFirstResponse,
                                        returnBackKey,
                                        "${clientId}_key"
                                    ).execute()
                                }
                            }
                            // New locations are handed to MapDrawTask only while no reference
                            // route is loading. An empty location list instead stores the
                            // return-back key directly, and a null list does neither.
                            if (!isRefRouteLoading && onTripData.locations != null && onTripData.locations.isNotEmpty()) {
                                MapDrawTask(
                                    "",
                                    drivenTripRoutes,
                                    onTripData.locations,
                                    clientId,
                                    Type.ON_TRIP,
                                    isChanged,
                                    isChanged,
                                    isFirstResponse,
                                    returnBackKey,
                                    "${clientId}_key"
                                ).execute()
                            } else if (onTripData.locations != null && onTripData.locations.isEmpty()) {
                                DataHelper.appendLog("On trip - return back key added to db $returnBackKey clientid - $clientId")
                                DatabaseHelper.addReturnBackKeyToDb(returnBackKey, "${clientId}_key")
                            }
                            // Runs after the routes so that the boarding marker is added on top of
                            // whatever the map now holds.
                            setBoardingIcon(onTripData)
                        } else if (currentState == 2) {
                            // The off-trip layout uses the shorter bottom panel.
                            adjustLayoutsOffTrip()
                            val offTripData = childObject.data.get(0).routeTrackings.get(0).offTripData
                            // When the server asks for a clear, the map and all stored data for
                            // this client are wiped before any new locations are drawn.
                            val flag = offTripData.clearRouteData?.toBoolean()
                            if (flag != null && flag) {
                                clearMap()
                                DatabaseHelper.deleteData(clientId)
                            }

                            var oldTrackFlag = false
                            // On entering off trip, the on-trip and reference data are deleted and
                            // refRouteId is emptied. Off-trip tracks since startingTime are
                            // cleared, and the stored off-trip tracks are reloaded. oldTrackFlag
                            // makes sure that these are drawn even when the reply has no
                            // locations.
                            if (isChanged) {
                                clearMap()
                                DataHelper.appendLog("off trip Deleting on trip data from db for clientid -$clientId")
                                deleteOntripDataFromDb(clientId, "_" + refRouteId)
                                refRouteId = ""
                                DataHelper.appendLog("off trip clearTracks for clientid -$clientId")
                                DatabaseHelper.clearTracks(clientId, Type.OFF_TRIP, startingTime)
                                drivenTripRoutes.addAll(checkOldTracks(clientId, Type.OFF_TRIP))
                                DataHelper.appendLog("OffTrip: Current Location + Old tracks clientid - $clientId")
                                oldTrackFlag = true
                            }

                            val locationList = offTripData.locations
                            DataHelper.appendLog("off trip Locations - ${locationList.size} - clientid - $clientId")

                            // Draws when there are new locations or stored tracks were just
                            // reloaded, passing null rather than an empty list. With nothing to
                            // draw, the progress indicator is hidden here instead.
                            if (locationList.isNotEmpty() || oldTrackFlag) {
                                MapDrawTask(
                                    "",
                                    drivenTripRoutes,
                                    if (locationList.isEmpty()) null else locationList,
                                    clientId,
                                    Type.OFF_TRIP,
                                    isChanged,
                                    oldTrackFlag,
                                    isFirstResponse,
                                    returnBackKey,
                                    "${clientId}_key"
                                ).execute()
                            } else {
                                if (getContext() != null) (getContext() as ParentMainActivity).hideProgressMain()
                            }
                            // With no new locations, the return-back key is stored directly
                            // because no draw task receives it.
                            if (locationList.isEmpty()) {
                                DataHelper.appendLog("Off trip - ReturnBackKey added to db - $returnBackKey -  track id - $clientId")
                                DatabaseHelper.addReturnBackKeyToDb(returnBackKey, "${clientId}_key")
                            }
                            (getContext() as ParentMainActivity).setAddressText()

                            // Off trip, an empty notification array is passed every time, with the
                            // banner message or with empty text.
                            if (childObject.data.get(0).routeTrackings.get(0).bannerPanel != null && childObject.data.get(
                                    0
                                ).routeTrackings.get(0).bannerPanel.message != ""
                            ) {
                                val message =
                                    childObject.data.get(0).routeTrackings.get(0).bannerPanel.message
                                (getActivity() as ParentMainActivity).notifications(
                                    arrayOf<Notifications.NotificationsData>(),
                                    message
                                )
                            } else {
                                val message = ""
                                (getActivity() as ParentMainActivity).notifications(
                                    arrayOf<Notifications.NotificationsData>(),
                                    message
                                )
                            }

                            // Off trip, an empty ETA array, an empty start time and trip type 0
                            // are passed every time, with the ETA panel message or with empty
                            // text.
                            if (childObject.data.get(0).routeTrackings.get(0).etaPanel != null && childObject.data.get(
                                    0
                                ).routeTrackings.get(0).etaPanel.message != ""
                            ) {
                                val etaMessageNew =
                                    childObject.data.get(0).routeTrackings.get(0).etaPanel.message
                                (getActivity() as ParentMainActivity).eta(
                                    arrayOf<RouteTrack.Eta>(),
                                    "",
                                    0,
                                    etaMessageNew
                                )
                            } else {
                                val etaMessageNew = ""
                                (getActivity() as ParentMainActivity).eta(
                                    arrayOf<RouteTrack.Eta>(),
                                    "",
                                    0,
                                    etaMessageNew
                                )
                            }
                        }
                    } else {
                        // Response belongs to another route, it is only stored
                        addWrongDataToDb(
                            childObject.data.get(0).routeTrackings.get(0),
                            clientId,
                            returnBackKey,
                            returnBackKeyName
                        )
                        // Resetting to -1 means the next matching reply with status 1 or 2 counts
                        // as a change and redraws from scratch.
                        currentState = -1
                    }

                } else {
                    // A reply without success status only hides the progress indicator, whether or
                    // not it carries a message.
                    if (childObject.message != null) {
                        (getContext() as ParentMainActivity).hideProgressMain()
                    } else {
                        (getContext() as ParentMainActivity).hideProgressMain()
                    }
                }
            } catch (ex: Exception) {
                (getContext() as ParentMainActivity).hideProgressMain()
                // Any parse or indexing failure hides the progress indicator and is logged.
                // Execution then falls through to loaded and startTimer.
                Log.d(
                    Constants.TAG,
                    "Exception on  loading track data- " + ex.toString()
                )
            }

        }
        // Runs after both the error path and the success path, so each reply re-arms the base
        // timer.
        loaded = true
        startTimer()
    }

    /**
     * Wraps the mismatched tracking in AddWrongDataToDbTask and runs it with AsyncTask.execute,
     * which uses the shared serial executor instead of the calling thread.
     */
    private fun addWrongDataToDb(
        childObject: RouteTrack.RouteTracking,
        clientId: String,
        returnBackKey: Long,
        returnBackKeyName: String
    ) {
        AsyncTask.execute(
            AddWrongDataToDbTask(
                childObject,
                clientId,
                returnBackKey,
                returnBackKeyName
            )
        )
    }

    /**
     * Fits the screen to the on-trip panel. Using DataHelper.toDip sizes, the panel and the map's
     * bottom margin are both 180, so the map ends where the panel starts. The buttons are padded
     * by 250 and the seek bar by 190, which keeps them above the panel.
     */
    private fun adjustLayoutsOnTrip() {
        (getContext() as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent)
            .setPanelHeight(DataHelper.toDip(getContext()!!, 180f).toInt())


        // A new MATCH_PARENT params object replaces any margins set by the off-trip layout.
        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.setMargins(
            0,
            0,
            0,
            DataHelper.toDip(getContext()!!, 180f).toInt()
        ) //substitute parameters for left, top, right, bottom
        getView()!!.findViewById<MapView>(R.id.mapView).setLayoutParams(params)

        (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
            .setPadding(0, 0, 0, DataHelper.toDip(getContext()!!, 250f).toInt())
        (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout)
            .setPadding(0, 0, 0, DataHelper.toDip(getContext()!!, 190f).toInt())

    }

    /**
     * Off-trip counterpart of adjustLayoutsOnTrip, with smaller sizes. The map margin and panel
     * height are 90, the seek bar padding is 100 and the buttons padding is 160.
     */
    private fun adjustLayoutsOffTrip() {

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.setMargins(0, 0, 0, DataHelper.toDip(getContext()!!, 90f).toInt())
        getView()!!.findViewById<MapView>(R.id.mapView).setLayoutParams(params)

        (getContext() as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent)
            .setPanelHeight(
                DataHelper.toDip(getContext()!!, 90f).toInt()
            )

        (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout)
            .setPadding(0, 0, 0, DataHelper.toDip(getContext()!!, 100f).toInt())

        (getContext() as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
            .setPadding(0, 0, 0, DataHelper.toDip(getContext()!!, 160f).toInt())

    }

    /**
     * Copies bearing into angle. When etaMessage is not empty, it loads the shared InfoWindow
     * holder with the ETA text and tags the driven route's end marker with it. The info window is
     * then shown, or hidden when the message is empty; a missing end marker is skipped.
     */
    private fun setEtaOverBus() {
        angle = bearing
        if (etaMessage.length != 0) {
            InfoWindow.eta = etaMessage
            InfoWindow.etaTxt = "ETA"

            getDrivenTripMarkerEnd()?.tag = InfoWindow
            getDrivenTripMarkerEnd()?.showInfoWindow()
        } else getDrivenTripMarkerEnd()?.hideInfoWindow()


    }

    /**
     * Adds a boarding-point marker only when the child's school enables showBP and the boarding
     * point has a location. The previous marker is removed first so only one remains. Any
     * exception, such as a child index outside arrUserMeta, is only printed.
     */
    private fun setBoardingIcon(onTripData: RouteTrack.OnTripData) {
        try {

            val childPosition = DataHelper.getDefaultsInt(
                getContext(), "childPosition"
            )

            val showBP = DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showBP
            val boardingPoint = onTripData.boardingPoint
            var loc = boardingPoint.loc
            if (showBP != null && showBP && loc != null) {

                val boardingLatLng = LatLng(loc.lat, loc.lon)
                if(boardingMarker!= null) boardingMarker?.remove()
                boardingMarker = googleMap?.addMarker(Markers.getMarker("homeColor", boardingLatLng))
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Passes the school's pin and playback flags to the activity, treating missing values as
     * false. Exceptions are only printed.
     */
    private fun setBoardingIconVisibility() {
        try {

            val childPosition = DataHelper.getDefaultsInt(
                getContext(), "childPosition"
            )

            val showBP = DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showPinBP
            var showPlayback = DataHelper.arrUserMeta?.get(childPosition)?.schoolDetails?.showPlayback
            (getActivity() as ParentMainActivity).hideBoardingIcon(showBP ?: false)
            (getActivity() as ParentMainActivity).showPlayback(showPlayback ?: false)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Also removes the boarding marker and nulls the field, so setBoardingIcon does not try to
     * remove it a second time.
     */
    override fun removeAllMarkers() {
        super.removeAllMarkers()
        if (boardingMarker != null) {
            boardingMarker!!.remove()
            boardingMarker = null
        }
    }

    /**
     * Replaces the slider marker with a live-bus marker at the given location. Exceptions are only
     * logged, and the previous marker has already been removed by then.
     */
    fun moveSlider(location: Location) {
        try {
            val current = LatLng(location.lat, location.lon)
            if (markerDragSlide != null) markerDragSlide?.remove()
            markerDragSlide =
                googleMap?.addMarker(Markers.getMarker("busLive", current))
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on move slider admin")
        }
    }
}
