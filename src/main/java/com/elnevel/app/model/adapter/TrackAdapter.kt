/*
 * Lists tracker entries, one row each with a name and a bus image. The row at selectedPosition
 * shows the selected bus image, and all other rows show the plain one. setSelectedPositionValue
 * moves the highlight and redraws every row. getItem returns the position, and getItemId is always
 * 0.
 */
package com.elnevel.app.model.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.elnevel.app.R
import com.elnevel.app.model.UserMeta

class TrackAdapter(
    val childTrackerDetails: Array<UserMeta.TrackerDetails>
) : BaseAdapter() {

    /**
     * Starts at 0, so the first row is highlighted until another selection is set.
     */
    var selectedPosition: Int = 0

    override fun getCount(): Int {
        return childTrackerDetails.size
    }

    override fun getItem(i: Int): Any {

        return i
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    fun setSelectedPositionValue(pos: Int) {
        selectedPosition = pos
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        val rowView =
            convertView ?: LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.lst_cell_track, viewGroup, false)

        // With an empty array no name is set, but the image branch below still runs.
        if (childTrackerDetails.isNotEmpty()) {
            val trackerDetails = childTrackerDetails[position]
            val txtChild = rowView!!.findViewById<View>(R.id.txtRoute) as TextView
            txtChild.text = trackerDetails.name
            // The tag stores the row position on the text view.
            txtChild.tag = position
        }
        // Both branches set the image explicitly, because a reused convertView may still show the
        // previous row's image.
        if (selectedPosition == position) {
            rowView?.findViewById<ImageView>(R.id.imgBus)
                ?.setImageResource(R.drawable.school_bus_select)
        } else {
            rowView?.findViewById<ImageView>(R.id.imgBus)
                ?.setImageResource(R.drawable.school_bus)
        }
        return rowView
    }
}
