// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when a MapView's GoogleMap is ready.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
