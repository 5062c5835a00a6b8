/*
 * Writes the time picked in a TimePickerDialog into the given EditText as zero-padded "HH:MM". For
 * example, hour 7 and minute 5 give "07:05".
 */
package com.elnevel.app.activity

import android.app.TimePickerDialog
import android.widget.EditText
import android.widget.TimePicker

internal class TimeSetListener(private val edt: EditText) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        val time = "%02d:%02d".format(hourOfDay, minute)
        edt.setText(time)
    }
}
