/*
 * Renders a column of a time picker: each string entry is shown as a two-digit number. isMinute
 * chooses the layout. In the minute column, text is aligned to the start with padding on the left.
 * In the hour column, text is aligned to the end with padding on the right. The row whose text
 * equals minutes or hour gets a selection background. Changing those fields only shows once the
 * rows are redrawn.
 */
package com.elnevel.app.model.adapter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper

import java.text.DecimalFormat
import java.util.ArrayList

class TimeAdapter(
    private val context: Activity,
    resource: Int,
    private var arrData: ArrayList<String>,
    private var isMinute: Boolean
) :
    ArrayAdapter<String>(context, resource, arrData) {

    /**
     * Compared against the formatted row text, so it must use the two-digit form: "05" matches a
     * row, while "5" never does.
     */
    var hour: String = "00"
    var minutes: String = "00"

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.layoutInflater
        val view = convertView ?: layoutInflater.inflate(R.layout.view_time_date, parent, false)!!
        val TxtTime = view.findViewById(R.id.txtTime) as TextView
        if (isMinute) {
            TxtTime.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            TxtTime.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        // setPadding takes left, top, right, bottom: minutes get 16 converted by DataHelper.toDip
        // on the left, hours get it on the right, and top and bottom stay 0.
        TxtTime.setPadding(
            if (isMinute) {
                DataHelper.toDip(context, 16f).toInt()
            } else {
                0
            },
            0,
            if (isMinute) {
                0
            } else {
                DataHelper.toDip(context, 16f).toInt()
            },
            0
        )
        val number = arrData.get(position)
        val formatter = DecimalFormat("00")
        // Each entry must parse as an Int or this throws NumberFormatException; "7" becomes "07",
        // "12" stays "12".
        val required = formatter.format(number.toInt())
        TxtTime.text = required
        TxtTime.tag = position

        if (isMinute) {
            if (minutes == TxtTime.text.toString()) {
                TxtTime.setBackgroundResource(R.drawable.bg_time_selection_left)
            } else {
                // Clearing the background matters because a reused convertView may still carry the
                // highlight from another row.
                TxtTime.setBackgroundResource(0)
            }
        } else {
            if (hour == TxtTime.text.toString()) {
                TxtTime.setBackgroundResource(R.drawable.bg_time_selection_right)
            } else {
                TxtTime.setBackgroundResource(0)
            }
        }
        return view
    }
}
