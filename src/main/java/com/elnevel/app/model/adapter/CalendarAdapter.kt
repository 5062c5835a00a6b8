/*
 * Shows each Date in a calendar grid as a TextView with its day of month, all in white with a
 * medium font. Days outside currentDate's month and year are greyed. The day matching selectedDate
 * gets a highlight background.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnevel.app.R
import java.util.ArrayList
import java.util.Date

class CalendarAdapter(context: Context, days: ArrayList<Date>,    private var currentDate: Date) : ArrayAdapter<Date>(context, R.layout.control_calendar_day, days) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var selectedDate = Date()

    /**
     * A recycled view is reused when given, otherwise one is inflated. Colour, clickability and
     * background are reset on every call because a recycled view keeps the previous day's look.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var vi = view

        if (vi == null)
            vi = inflater.inflate(R.layout.control_calendar_day, parent, false)

        val date = getItem(position)

        (vi as TextView).setTypeface(
            Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf"), Typeface.NORMAL);
        // White is the default, overridden just below for days outside currentDate's month.
        vi.setTextColor(Color.WHITE)

        // Days outside the current month are greyed out
        if ((date!!.month != currentDate.month || date.year != currentDate.year))
        {
            vi!!.setTextColor(context.resources.getColor(R.color.bgColorGrey4))
            vi.isClickable = true
        }
        else vi.isClickable = false

        // Day, month and year are compared separately, so selectedDate's time of day is ignored; a
        // selectedDate at 15:30 on the 3rd still matches the cell for the 3rd.
        if (selectedDate.date == date.date && selectedDate.month == date.month && selectedDate.year == date.year)
            vi.setBackgroundResource(R.drawable.date_selected_cal)
        else vi.setBackgroundResource(0)

        // Date.date is the day of month, so the cell for 3 March shows "3".
        vi.text = "" + date.date

        return vi
    }
}
