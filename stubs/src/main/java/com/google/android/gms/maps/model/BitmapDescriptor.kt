// Stand-in for the Google Maps SDK's BitmapDescriptor(Factory): remembers which drawable resource a marker shows.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}
