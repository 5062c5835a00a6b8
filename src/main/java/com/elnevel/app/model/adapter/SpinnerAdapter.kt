/*
 * Backs a spinner or list with one row per user profile, showing the profile name centered at a
 * fixed height. Rows come from convertView when one is given, otherwise from a newly inflated
 * layout. getItem returns the position itself, and getItemId returns 0 for every row.
 */
package com.elnevel.app.model.adapter

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.elnevel.app.R
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper

import java.util.ArrayList

class SpinnerAdapter(private var context: Activity, val arrData: ArrayList<UserMeta.UserProfile>) : BaseAdapter() {

    var selectedPosition: Int = 0

    override fun getCount(): Int {
        return arrData.size
    }

    override fun getItem(i: Int): Any {

        return i
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * Stores the new selection and calls notifyDataSetChanged so attached views redraw.
     */
    fun setSelectedPositionValue(pos: Int) {
        selectedPosition = pos
        notifyDataSetChanged()
    }
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        val rowView =
            convertView ?: LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.view_spinner_item, viewGroup, false)

        try {
            // With no data the row is returned untouched, showing the layout's defaults.
            if (arrData.size > 0) {
                val txtChild = rowView!!.findViewById<View>(R.id.txtChild) as TextView
                txtChild.text = arrData[position].name
                txtChild.gravity = Gravity.CENTER
                val params = txtChild.layoutParams
                // The height comes from DataHelper.toDip(context, 35f), truncated to Int; any
                // exception, such as missing layout params, is logged and the row is still
                // returned.
                params.height = DataHelper.toDip(context, 35f).toInt()
            }
        } catch (ex: Exception) {
            Log.d(Constants.TAG, "exception on getView:" + ex.toString())
        }

        return rowView
    }
}
