// Stand-in for the Google Maps SDK's UiSettings: which gestures and controls the map allows.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isMyLocationButtonEnabled = true
}
