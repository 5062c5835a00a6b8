// Stand-in for the Google Maps SDK's MapStyleOptions: holds the map style JSON read from a raw resource.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context?, resourceId: Int) =
            MapStyleOptions(context!!.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
