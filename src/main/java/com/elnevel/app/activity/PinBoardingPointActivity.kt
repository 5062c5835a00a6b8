/*
 * Hosts a location-picking screen whose content comes from a PinBoardingViewFragment placed in the
 * lytBoardingMapContainer view. The Save button hands off to the fragment's saveLocation, and
 * setAddressText lets a caller fill the address label.
 */
package com.elnevel.app.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elnevel.app.R
import com.elnevel.app.fragment.PinBoardingViewFragment

class PinBoardingPointActivity : AppCompatActivity() {
    private lateinit var pinBoardingViewFragment: PinBoardingViewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // change status bar color
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            val window = this.window
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        } else {
            val window = this.window
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }

        setContentView(R.layout.activity_pin_boarding_point)
        initMapFragment()
        findViewById<ImageButton>(R.id.btnBackPinPoint).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // pinBoardingViewFragment is always assigned in initMapFragment before this listener
            // is set, so the lateinit access cannot fail here.
            pinBoardingViewFragment.saveLocation()
        }
    }

    private fun initMapFragment() {
        // Reuses a fragment already attached to the container, for example one the fragment
        // manager restored after recreation. Otherwise it creates a new fragment.
        pinBoardingViewFragment = supportFragmentManager.findFragmentById(R.id.lytBoardingMapContainer) as PinBoardingViewFragment? ?: PinBoardingViewFragment()

        val layout = findViewById<FrameLayout>(R.id.lytBoardingMapContainer)
        // Adding the fragment waits for the container's first global layout. The listener removes
        // itself after one call, and the isAdded check stops a restored fragment from being added
        // a second time.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                /* layout-> fragment */
                if (!pinBoardingViewFragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.lytBoardingMapContainer, pinBoardingViewFragment).commit()

                /* remove onGlobalLayout */
                val layout = findViewById<FrameLayout>(R.id.lytBoardingMapContainer)
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            }
        })
    }

    /**
     * Set address of boarding point
     */
    fun setAddressText(strAddress: String) {
        findViewById<TextView>(R.id.txtAddress).text = strAddress
    }
}
