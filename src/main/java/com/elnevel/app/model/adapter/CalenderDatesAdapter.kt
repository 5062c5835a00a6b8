/*
 * Lists dates as day-of-month cells in a RecyclerView. Days whose number appears in
 * arrSelectedDates are drawn disabled and ignore taps; other days are drawn in the accent colour.
 * Tapping an enabled day stores its position in selectedPosition and redraws every row. When the
 * selected row binds, it gets the selected background and hands its date to the hosting
 * AdminMapActivity, so the context must be that activity.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.R
import com.elnevel.app.activity.AdminMapActivity
import kotlinx.android.synthetic.main.lst_cell_calender_dates.view.*
import java.util.Calendar
import java.util.Date

class CalenderDatesAdapter(private val context: Context, private val arrDates: List<Date>, private val arrSelectedDates: ArrayList<Int>) : RecyclerView.Adapter<CalenderDatesAdapter.AssetChooserHolder>() {

    /**
     * -1 means nothing is selected, because no adapter position equals it.
     */
    var selectedPosition: Int? = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetChooserHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.lst_cell_calender_dates, parent, false)
        return AssetChooserHolder(view)

    }

    override fun onBindViewHolder(holder: AssetChooserHolder, position: Int) {

        val cal = Calendar.getInstance()
        cal.time = arrDates[position]
        // Only the day of month is checked against arrSelectedDates, so month and year play no
        // part; 5 March and 5 April both match a 5 in the list.
        val dateStart = cal.get(Calendar.DAY_OF_MONTH)

        holder.itemView.txtDate.text = "" + dateStart

        if(arrSelectedDates.contains(dateStart)) holder.itemView.txtDate.setTextColor(ContextCompat.getColor(context, R.color.textColorDisabled))
        else holder.itemView.txtDate.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))

        if (selectedPosition == null || selectedPosition != position) {
            holder.itemView.txtDate.setBackgroundResource(0)

        } else{
            // setDate runs on every bind of the selected row, including rebinds from scrolling,
            // not only on the tap itself.
            holder.itemView.txtDate.setBackgroundResource(R.drawable.date_selected)
            (context as AdminMapActivity).setDate(arrDates[position])
        }

        holder.itemView.txtDate.setOnClickListener {
            if(!arrSelectedDates.contains(dateStart)){
                selectedPosition = position
                // The whole list is refreshed so the previously selected row loses its background.
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return arrDates.size
    }

    inner class AssetChooserHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
