// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines and camera in memory (no Play services here).
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONArray

class GoogleMap internal constructor(private val view: View) {
    private val handler = Handler(Looper.getMainLooper())
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    var mapStyle: MapStyleOptions? = null
        private set
    var isMyLocationEnabled = false
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var infoWindowMarker: Marker? = null
        private set
    var infoWindow: View? = null
        private set
    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var onCameraMoveListener: OnCameraMoveListener? = null

    fun addMarker(options: MarkerOptions?): Marker? = Marker(this, options!!).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines.add(it) }

    fun clear() {
        showInfoWindow(null)
        markers.clear()
        polylines.clear()
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        mapStyle = style
        return style == null || runCatching { JSONArray(style.json) }.isSuccess
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    internal fun showInfoWindow(marker: Marker?) {
        infoWindowMarker = marker
        infoWindow = marker?.let { infoWindowAdapter?.run { getInfoWindow(it) ?: getInfoContents(it) } }
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        onCameraIdleListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        onCameraMoveListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition, view)
        handler.post {
            onCameraMoveListener?.onCameraMove()
            onCameraIdleListener?.onCameraIdle()
        }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }
}
