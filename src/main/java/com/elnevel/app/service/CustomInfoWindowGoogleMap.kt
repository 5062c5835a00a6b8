/*
 * Builds a custom map info window from one view that is inflated once and shared by every marker.
 * Each call fills that view with ETA text from the marker's tag. getInfoWindow returns a view
 * every time, so the map uses it as the whole window.
 */
package com.elnevel.app.service

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.elnevel.app.R
import com.elnevel.app.model.InfoWindow

class CustomInfoWindowGoogleMap(private val context: Context) : GoogleMap.InfoWindowAdapter {
    private var eta: TextView? = null
    private var etaTxt: TextView? = null

    /**
     * The context must be an Activity or this cast throws.
     */
    val view: View =  (context as Activity).layoutInflater
        .inflate(R.layout.map_custom_infowindow, null)


    override fun getInfoWindow(marker: Marker): View {
        eta = view
            .findViewById<View>(R.id.eta) as TextView
        etaTxt = view
            .findViewById<View>(R.id.etaTxt) as TextView

        // The tag must be an InfoWindow; a null or other tag throws.
        val infowindow = marker.tag as InfoWindow
        eta?.text =infowindow.eta
        etaTxt?.text =infowindow.etaTxt
        return view
    }
    override fun getInfoContents(marker: Marker): View {
        return view
    }

    /**
     * This has no effect until getInfoWindow has bound the eta field.
     */
    fun etaVisible() {
        eta?.visibility = View.VISIBLE
    }


}
