// Stand-in for the Google Maps SDK's Polyline: a line kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    var points: List<LatLng> = options.points.toList()
    var width = options.width
    var color = options.color

    fun remove() {
        map.polylines.remove(this)
    }
}
