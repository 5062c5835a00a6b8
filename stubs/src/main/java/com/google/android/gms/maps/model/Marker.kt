// Stand-in for the Google Maps SDK's Marker: a marker kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position!!
    var title: String? = options.title
    var icon: BitmapDescriptor? = options.icon
    var rotation = 0f
    var tag: Any? = null

    fun remove() {
        hideInfoWindow()
        map.markers.remove(this)
    }

    fun showInfoWindow() {
        map.showInfoWindow(this)
    }

    fun hideInfoWindow() {
        if (map.infoWindowMarker == this) map.showInfoWindow(null)
    }
}
