// Stand-in for the Google Maps SDK's LatLng (public final latitude/longitude fields, as android-maps-utils reads them).
package com.google.android.gms.maps.model

/**
 * Keeps coordinates as given; the Maps SDK clamps latitude to ±90 and wraps longitude into [-180,
 * 180).
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
