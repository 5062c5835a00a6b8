/*
 * Animator update listener that slides a map marker from a start to an end position, moving it to
 * the interpolated point on each animation frame.
 */
package com.elnevel.app.fragment

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.elnevel.app.model.helper.LatLngInterpolator

internal class MarkerAnimationListener(private val latLngInterpolator: LatLngInterpolator.LinearFixed, private val startPosition: LatLng, private val endPosition: LatLng , private val marker: Marker) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        try {
            // The fraction normally runs from 0 to 1, so at 0.5 the marker sits halfway between
            // the two positions.
            val aniFraction = valueAnimator.animatedFraction
            val newLatLng = latLngInterpolator.interpolate(aniFraction, startPosition, endPosition)
            marker.position = newLatLng
            // Rotation is reset on every frame, so the marker keeps a fixed heading throughout the
            // move.
            marker.rotation = 0f
        } catch (e: java.lang.Exception) {
        }
    }
}
