/*
 * Builds Google Maps marker options for a point, choosing a drawable pin from a type key string.
 * One lookup method matches the key exactly and sets the position and icon. For most keys it also
 * copies the key into the marker title. It returns null if building the options throws.
 */
package com.elnevel.app.model

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.elnevel.app.R

object Markers {

    /**
     * Keys differ only in icon and in whether a title is set. Home, school and parking each have
     * blue and grey pins, and each bus key has its own drawable. Matching is case-sensitive, so
     * "HomeColor" falls through to the default.
     */
    fun getMarker(type: String, data: LatLng): MarkerOptions? {
        // Stays null only when an exception interrupts a branch, since every branch, including
        // else, assigns it.
        var markerOptions: MarkerOptions? = null
        try {
            when (type) {
                "homeColor" -> {
                    // The title equals the key, so a marker built for "homeColor" reports that
                    // string as its title.
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("homeColor")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_pin_blue))
                }
                "schoolColor" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("schoolColor")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_pin_blue))
                }
                "parking" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("parking")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_pin_blue))
                }

                "parkingGrey" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("parkingGrey")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_pin_grey))
                }

                "homeGrey" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("homeGrey")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_pin_grey))
                }
                "schoolGrey" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("schoolGrey")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_pin_grey))
                }
                "busStop" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("busStop")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop))
                }
                "busLive" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("busLive")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_live))
                }
                "bus" -> {
                    markerOptions = MarkerOptions()
                        .position(data)
                        .title("bus")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.elnevel_marker))
                }
                "child" -> {
                    // No title is set here, unlike the keyed pin branches.
                    markerOptions = MarkerOptions()
                        .position(data)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.avatar))
                }

                "pointLocation" -> {
                    // Uses the same location_ph icon as the else branch, so this key and any
                    // unknown key look identical.
                    markerOptions = MarkerOptions()
                        .position(data)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ph))
                }

                else -> {
                    // Any unrecognised key, such as a misspelled one, gets the placeholder icon
                    // with no title instead of failing.
                    markerOptions = MarkerOptions()
                        .position(data)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ph))
                }
            }
        } catch (_: Exception) {
        }
        // Callers must handle null, which signals that building the options threw.
        return markerOptions
    }
}
