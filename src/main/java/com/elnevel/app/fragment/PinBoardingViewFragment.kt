/*
 * Loads a route for the profile picked by the stored child position, draws it on a styled map with
 * start and end markers, and lets the user place a boarding-point pin that rides along with the
 * camera. onCreateView starts the MapView and asks for the map, and onMapReady then styles it,
 * installs the camera listeners and sends the route request. The response fills path, routes,
 * points and arrLocations, drops the pin and sets lastUserLocation and dataLoaded. When the camera
 * stops, the pin is either snapped to the nearest route point or the camera is sent back.
 * saveLocation, called from outside, posts lastUserLocation. The host must be
 * PinBoardingPointActivity, since the context is cast to it.
 */
package com.elnevel.app.fragment

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.elnevel.app.R
import com.elnevel.app.activity.PinBoardingPointActivity
import com.elnevel.app.model.Markers
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.helper.RequestManager
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject

class PinBoardingViewFragment : Fragment(), OnMapReadyCallback {
    private var mapView: MapView? = null
    private var googleMap: GoogleMap? = null

    /**
     * Each route is a list of points stored as string maps keyed "lat" and "lng"; a successful
     * response adds path here once.
     */
    private val routes = arrayListOf<ArrayList<HashMap<String, String>>>()
    private var path = arrayListOf<HashMap<String, String>>()
    /**
     * LatLng list of the route drawn last, rebuilt per route, and used by the camera-idle handler
     * to test whether the pin lies on the route.
     */
    private var points = arrayListOf<LatLng>()
    /**
     * Every route point as a Location, searched by getClosestLocation; it is only ever appended
     * to.
     */
    private val arrLocations = arrayListOf<Location>()

    /**
     * Gates saveLocation: set false when a route request goes out and true once the pin has been
     * placed from the response.
     */
    private var dataLoaded = false
    /**
     * Assigned only in onUserTrackingDataReady and setUserLocationToNearbyStop; readers reach it
     * only after userMarker is set or dataLoaded is true, so it is never read uninitialised.
     */
    private lateinit var lastUserLocation: Location
    private var userMarker: Marker? = null
    /**
     * Camera position from the previous move callback, the base for the offset that
     * setMarkerPosition applies to the pin.
     */
    private var lastPosition: CameraPosition? = null
    /**
     * Armed by setMarkerPosition when the camera position changes and cleared by the idle handler
     * before it acts, so each idle reacts at most once per real movement.
     */
    private var moveCamera = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // MapView requires its host to forward lifecycle and state calls, which this and the
        // overrides below do.
        mapView?.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        try {
            // Cleared so a recreated view does not append a second copy of the route; any failure
            // below is swallowed and leaves mapView without a map.
            routes.clear()
            path.clear()

            mapView = view.findViewById(R.id.map)
            // MapView must receive onCreate before getMapAsync, which later calls onMapReady on
            // this fragment.
            mapView!!.onCreate(savedInstanceState)
            mapView!!.getMapAsync(this)
        } catch (_: Exception) {}
        return view
    }

    override fun onMapReady(map: GoogleMap) {
        try {
            googleMap = map

            if (mapView == null)
                Toast.makeText(context, "Sorry! unable to create maps", Toast.LENGTH_SHORT).show()
            else {
                setMapStyle()
                setMapListeners()
                getRouteData()
            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun setMapListeners() {
        try {
            googleMap!!.uiSettings.isZoomGesturesEnabled = true
            googleMap!!.uiSettings.isMyLocationButtonEnabled = true
            googleMap!!.uiSettings.isRotateGesturesEnabled = false

            // Runs when a gesture or animation ends; nothing happens until a response has created
            // userMarker.
            googleMap?.setOnCameraIdleListener {
                if (moveCamera) {
                    if (userMarker != null) {
                        moveCamera = false
                        // Geodesic test with a 500 m tolerance: a pin 300 m from the nearest
                        // segment counts as on the route and is snapped to the nearest point,
                        // while at 800 m the camera animates back to lastUserLocation.
                        val isOnPath = PolyUtil.isLocationOnPath(userMarker!!.position, points, true, 500.0)
                        if (!isOnPath) {
                            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lastUserLocation.latitude, lastUserLocation.longitude)))
                        } else setUserLocationToNearbyStop()
                    }
                }
            }

            // Every camera step shifts the pin by the same offset, so the pin stays fixed on
            // screen while the map slides under it.
            googleMap?.setOnCameraMoveListener { setMarkerPosition(googleMap!!.cameraPosition) }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun setMapStyle() {
        val options = MapStyleOptions.loadRawResourceStyle(context, R.raw.neotrack_map)
        googleMap?.setMapStyle(options)
        googleMap!!.uiSettings.isScrollGesturesEnabled = true
    }

    private fun getRouteData() {
        val jsonObjectRequest = JSONObject()
        // childPosition indexes DataHelper.arrUserMeta; the profile's userid and type identify
        // whose route is requested.
        val childPos = DataHelper.getDefaultsInt(context, "childPosition")
        jsonObjectRequest.put("userid", DataHelper.arrUserMeta!![childPos].userProfile.userid)
        jsonObjectRequest.put("type", DataHelper.arrUserMeta!![childPos].userProfile.type)
        val authToken = DataHelper.getDefaults(context, "authToken")
        (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
        dataLoaded = false
        // The callback is passed by its method name as a string, so that name must match
        // onUserTrackingDataReady.
        RequestManager.getPbpRoute(this, "onUserTrackingDataReady", jsonObjectRequest.toString(), authToken)
    }

    private fun setUserLocationToNearbyStop() {
        try {
            val markerLocation = Location("")
            markerLocation.latitude = userMarker!!.position.latitude
            markerLocation.longitude = userMarker!!.position.longitude
            // With no route points getClosestLocation throws, and the catch leaves
            // lastUserLocation and the camera unchanged.
            val cLoc = getClosestLocation(markerLocation, arrLocations)
            lastUserLocation = Location("")
            val latFormat = DecimalFormat("0.0000000000", DecimalFormatSymbols(Locale.ENGLISH))
            val lonFormat = DecimalFormat("0.00000000", DecimalFormatSymbols(Locale.ENGLISH))
            val lat = latFormat.format(cLoc.latitude)
            val long = lonFormat.format(cLoc.longitude)
            lastUserLocation.latitude = lat.toDouble()
            lastUserLocation.longitude = long.toDouble()
            // The camera goes to the unrounded point; because the pin follows the camera, this
            // carries the pin onto the route too.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(cLoc.latitude, cLoc.longitude)))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun saveLocation() {
        // Does nothing until a route has loaded and the pin exists.
        if(dataLoaded) {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
            val jsonObjectRequest = JSONObject()
            val childPos = DataHelper.getDefaultsInt(context, "childPosition")
            jsonObjectRequest.put("userid", DataHelper.arrUserMeta!![childPos].userProfile.userid)
            jsonObjectRequest.put("type", DataHelper.arrUserMeta!![childPos].userProfile.type)

            val location = JSONObject()
            val ti = DataHelper.getTimeStamp()
            val lat = lastUserLocation.latitude
            val lon = lastUserLocation.longitude
            // The timestamp and rounded coordinates come from the current state; sp, di and co are
            // constant values written as they stand.
            location.put("ti", ti)
            location.put("lat", lat)
            location.put("lon", lon)
            location.put("sp", 8)
            location.put("di", 50.505)
            location.put("co", 326)

            jsonObjectRequest.put("location", location)

            val authToken = DataHelper.getDefaults(context, "authToken")

            // Reply arrives in saveLocationSuccess, again named by string.
            RequestManager.saveLocation(this, "saveLocationSuccess", jsonObjectRequest.toString(), authToken)
        }
    }

    fun saveLocationSuccess(response: String, msg: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val jsonObject = JSONObject(response)
            // Either of the two status spellings the code checks counts as success; a missing
            // status counts as failure.
            val success = jsonObject.has("status") && (jsonObject.getString("status") =="success" || jsonObject.getString("status") =="sucess")
            if(success) {
                Toast.makeText(context, "Save Location Success", Toast.LENGTH_LONG).show()
                (context as PinBoardingPointActivity).finish()
            } else {
                if(jsonObject.has("message")) Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                else Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) { Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show() }
    }

    /**
     * Linear scan using Location.distanceTo in metres; on a tie the earlier location wins, so
     * distances 120, 40, 40 return the second; an empty list leaves minL null and the final !!
     * throws.
     */
    private fun getClosestLocation(from: Location, locations: MutableList<Location>): Location {
        var minD: Float? = null
        var minL: Location? = null
        for (l in locations) {
            val distance = from.distanceTo(l)
            if (minD == null || distance < minD) {
                minD = distance
                minL = l
            }
        }
        return minL!!
    }

    // Moves the marker along with the camera by the offset since the last camera position
    private fun setMarkerPosition(currentCamPosData: CameraPosition) {
        try {
            if(userMarker != null) {
                // On the first call lastPosition is null and becomes the current position, so the
                // offset is zero and the pin stays put.
                lastPosition = lastPosition ?: currentCamPosData
                val curLati = currentCamPosData.target.latitude
                val curLongi = currentCamPosData.target.longitude

                val lastLati = lastPosition!!.target.latitude
                val lastLongi = lastPosition!!.target.longitude

                // Offset in degrees between camera targets; a move from (10.000, 20.000) to
                // (10.001, 20.002) shifts the pin by (0.001, 0.002).
                val latDelta = curLati - lastLati
                val lonDelta = curLongi - lastLongi

                if((lastPosition != null && lastPosition != currentCamPosData))
                    moveCamera = true

                val markerNewPos = LatLng(userMarker!!.position.latitude + latDelta, userMarker!!.position.longitude + lonDelta)
                userMarker?.position = markerNewPos
                lastPosition = currentCamPosData
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Hides the overlay, then turns each refRouteDetails entry's lat and lon into a path map keyed
     * "lat" and "lng".
     */
    fun onUserTrackingDataReady(response: String, type: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val jsonObject = JSONObject(response)
            val success = jsonObject.has("status") && jsonObject.getString("status") == "success" && jsonObject.has("data")
            if (success) {
                val data = jsonObject.getJSONObject("data")
                val refRouteDetails = data.getJSONArray("refRouteDetails")
                var i = 0
                val pointCount = refRouteDetails.length()
                while (i < pointCount) {
                    val routePoint = refRouteDetails.getJSONObject(i)
                    val map = hashMapOf<String, String>()
                    map["lat"] = routePoint.get("lat").toString()
                    map["lng"] = routePoint.get("lon").toString()
                    path.add(map)
                    i++
                }

                // The same path object is stored, so later changes to path also show up in routes.
                routes.add(path)

                // An empty refRouteDetails makes first() throw, which shows the generic load
                // error.
                addMarker(path.first(), path.last())

                var lineOptions: PolylineOptions? = null
                var routeIndex = 0
                val routeCount = routes.size
                // lineOptions and points are rebuilt per route, so only the last route's polyline
                // is added at the end.
                while (routeIndex < routeCount) {
                    points = arrayListOf()
                    lineOptions = PolylineOptions()
                    val path = routes[routeIndex]
                    var j = 0
                    val pathSize = path.size
                    while (j < pathSize) {
                        val point = path[j]
                        val lati = point["lat"]!!.toDouble()
                        val longi = point["lng"]!!.toDouble()
                        var position = LatLng(lati, longi)
                        points.add(position)
                        val location = Location("")
                        location.latitude = lati
                        location.longitude = longi
                        arrLocations.add(location)

                        // Picks the middle index: 7 points give index 3, 8 points give index 4.
                        if(j==path.size/2) {
                            try {
                                val childPos = DataHelper.getDefaultsInt(context, "childPosition")
                                // The pin goes to the profile's boardingPoints[1] when present;
                                // otherwise it stays on the middle route point.
                                val boardingPoint = DataHelper.arrUserMeta!![childPos].boardingPoints[1]
                                position = LatLng(boardingPoint.lat, boardingPoint.lon)
                            } catch (_: Exception) {}
                            userMarker = googleMap?.addMarker(MarkerOptions().position(position).title("Boarding Point")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.save_location_pin)))

                            googleMap?.moveCamera(CameraUpdateFactory.newLatLng(position))
                            googleMap?.animateCamera(CameraUpdateFactory.zoomTo(15F))
                            // lastUserLocation is always the middle route point here, even when
                            // the pin was placed at the stored boarding point.
                            lastUserLocation = location
                            dataLoaded = true
                        }
                        j++
                    }
                    lineOptions.addAll(points)
                    lineOptions.width(7f)
                    // Throws if the fragment has no context, which the outer catch turns into the
                    // load error toast.
                    lineOptions.color(ContextCompat.getColor(context!!, R.color.bgColorGrey3))
                    routeIndex++
                }
                // Returns without drawing if no route was processed.
                googleMap?.addPolyline(lineOptions ?: return)
            } else {
                if (jsonObject.has("message"))
                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Keys "homeGrey" and "schoolGrey" pick the markers for the first and last route points;
     * malformed coordinates only log.
     */
    private fun addMarker(sLoc: HashMap<String, String>, dLoc: HashMap<String, String>) {
        try {
            val sLati = sLoc["lat"]!!.toDouble()
            val sLongi = sLoc["lng"]!!.toDouble()
            val source = LatLng(sLati, sLongi)
            val dLati = dLoc["lat"]!!.toDouble()
            val dLongi = dLoc["lng"]!!.toDouble()
            val destination = LatLng(dLati, dLongi)

            googleMap?.addMarker(Markers.getMarker("homeGrey", source))

            googleMap?.addMarker(Markers.getMarker("schoolGrey", destination))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
        try {
            // path is also the list held inside routes, so both are emptied.
            routes.clear()
            path.clear()
        } catch (_: Exception) {}
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }
}
