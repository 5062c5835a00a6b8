// Stand-in for the Google Maps SDK's CameraUpdate(Factory): changes applied to a map's camera position.
package com.google.android.gms.maps

import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

class CameraUpdate internal constructor(internal val apply: (CameraPosition, View) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { camera, _ -> camera.copy(target = latLng) }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { camera, _ -> camera.copy(zoom = zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { _, _ -> CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { _, _ -> cameraPosition }

    /** Centres the bounds and zooms so they fit the map view less [padding] px on each side (256 dp wide world at zoom 0). */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { camera, view ->
        val density = view.resources.displayMetrics.density
        val width = (view.width - 2 * padding) / density / 256
        val height = (view.height - 2 * padding) / density / 256
        if (width <= 0 || height <= 0) return@CameraUpdate camera.copy(target = bounds.center)
        fun mercator(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))
        val lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360
        val latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * PI)
        val zoom = min(log2(width / lngFraction), log2(height / latFraction)).coerceIn(2.0, 21.0)
        CameraPosition(bounds.center, zoom.toFloat())
    }
}
