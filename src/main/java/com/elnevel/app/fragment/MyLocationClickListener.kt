/*
 * Click handler for a my-location button. It logs an analytics event, and when no connection is
 * detected it only shows a toast. With a connection it checks fine location permission. If the
 * permission is granted, it animates the map camera to the device's last known location at zoom
 * 15. Otherwise it requests the permission. Activity and context are force-unwrapped, so the
 * fragment must be attached when clicked.
 */
package com.elnevel.app.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.service.AnalyticsApplication

internal class MyLocationClickListener(val fragment: BaseMapFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val b = Bundle()
        b.putString("button_events", "mobLocationBtn")
        (fragment.activity!!.application as AnalyticsApplication).logEvent("elnevel_button_events", b)
        if (DataHelper.checkInternetConnection(fragment.context!!)) {
            fragment.isLocationEnabled()
            if (ContextCompat.checkSelfPermission(
                    fragment.context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The map's location dot is turned on while its built-in button is hidden, leaving
                // centring to this listener.
                fragment.googleMap?.isMyLocationEnabled = true
                fragment.googleMap?.uiSettings?.isMyLocationButtonEnabled = false
                val mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(fragment.getActivity()!!)
                // The task can succeed with a null result when no fix is cached; in that case the
                // camera stays where it is.
                val locationTask = mFusedLocationClient.lastLocation
                locationTask?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val location = task.result
                        if (location != null) {
                            val myPosition = LatLng(location.latitude, location.longitude)
                            val myLocationBuilder = CameraPosition.Builder()
                            myLocationBuilder.zoom(15f)
                            myLocationBuilder.target(myPosition)
                            val myLocationCameraPosition = myLocationBuilder.build()
                            fragment.googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(myLocationCameraPosition))
                        }
                    }
                }
            } else {
                // Request code 1 comes back to the activity's permission result callback. This
                // click does not move the camera, so after granting the user must tap again.
                ActivityCompat.requestPermissions(
                    fragment.getActivity()!!, arrayOf<String>(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 1
                )
            }
        } else {
            Toast.makeText(fragment.context, "No Internet Connection", Toast.LENGTH_SHORT).show()
        }
    }
}
