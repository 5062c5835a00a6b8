// Stand-in for the Google Maps SDK's MapView: an empty view that hands out its in-memory GoogleMap and keeps its camera across recreation.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap(this)

    fun onCreate(savedInstanceState: Bundle?) {
        val camera = savedInstanceState?.getDoubleArray(CAMERA) ?: return
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(camera[0], camera[1]), camera[2].toFloat())))
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map.cameraPosition
        outState.putDoubleArray(CAMERA, doubleArrayOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble()))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    // Nothing is drawn or streamed, so the lifecycle has nothing to start or stop.
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}

    private companion object {
        const val CAMERA = "MapView.camera"
    }
}
