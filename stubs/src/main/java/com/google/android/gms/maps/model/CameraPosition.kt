// Stand-in for the Google Maps SDK's CameraPosition: where the camera looks and how far it is zoomed.
package com.google.android.gms.maps.model

/**
 * Unlike the Maps SDK's CameraPosition, this one has no tilt or bearing.
 */
data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f

        fun target(location: LatLng) = apply { target = location }

        fun zoom(zoom: Float) = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }
}
