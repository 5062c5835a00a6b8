package com.elnevel.app.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elnevel.app.R
import com.elnevel.app.model.adapter.CalendarAdapter
import com.elnevel.app.model.adapter.TimeAdapter

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * History filter: the admin picks a day and a from/to time, returned as "startDate"/"endDate" (yyyy-MM-dd HH:mm:ss)
 */
class TimeFilterActivity : AppCompatActivity() {
    private val currentMonth = Calendar.getInstance()
    private var selectedDate = Date()
    private lateinit var fromHour: TimeAdapter
    private lateinit var fromMinutes: TimeAdapter
    private lateinit var toHour: TimeAdapter
    private lateinit var toMinutes: TimeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_filter)

        findViewById<ImageButton>(R.id.btnBackTimeFilter).setOnClickListener { finish() }

        findViewById<ImageButton>(R.id.btnPrevMonth).setOnClickListener {
            currentMonth.add(Calendar.MONTH, -1)
            updateCalendar()
        }
        findViewById<ImageButton>(R.id.btnNextMonth).setOnClickListener {
            currentMonth.add(Calendar.MONTH, 1)
            updateCalendar()
        }

        // Days of other months are clickable views that swallow the touch, so only days of the shown month get here
        findViewById<GridView>(R.id.gridCalendar).setOnItemClickListener { parent, _, position, _ ->
            val adapter = parent.adapter as CalendarAdapter
            selectedDate = adapter.getItem(position)!!
            adapter.selectedDate = selectedDate
            adapter.notifyDataSetChanged()
        }
        updateCalendar()

        fromHour = timeList(R.id.lstFromHour, 24, false, "00")
        fromMinutes = timeList(R.id.lstFromMinutes, 60, true, "00")
        toHour = timeList(R.id.lstToHour, 24, false, "23")
        toMinutes = timeList(R.id.lstToMinutes, 60, true, "59")

        findViewById<Button>(R.id.btnApplyTimeFilter).setOnClickListener {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(selectedDate)
            val intent = Intent()
            intent.putExtra("startDate", "$day ${fromHour.hour}:${fromMinutes.minutes}:00")
            intent.putExtra("endDate", "$day ${toHour.hour}:${toMinutes.minutes}:59")
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Fill the calendar grid with six weeks around the shown month
     */
    private fun updateCalendar() {
        val days = ArrayList<Date>()
        val calendar = currentMonth.clone() as Calendar
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_WEEK))
        while (days.size < 42) {
            days.add(calendar.time)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        val adapter = CalendarAdapter(this, days, currentMonth.time)
        adapter.selectedDate = selectedDate
        findViewById<GridView>(R.id.gridCalendar).adapter = adapter
        findViewById<TextView>(R.id.txtCalendarMonth).text = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(currentMonth.time)
    }

    /**
     * Hour or minute column; a tap selects its value
     */
    private fun timeList(id: Int, count: Int, isMinute: Boolean, selected: String): TimeAdapter {
        val values = ArrayList<String>()
        for (i in 0 until count) values.add(i.toString())
        val adapter = TimeAdapter(this, R.layout.view_time_date, values, isMinute)
        if (isMinute) adapter.minutes = selected else adapter.hour = selected

        val listView = findViewById<ListView>(id)
        listView.adapter = adapter
        listView.setSelection(selected.toInt())
        listView.setOnItemClickListener { _, _, position, _ ->
            val value = DecimalFormat("00").format(position)
            if (isMinute) adapter.minutes = value else adapter.hour = value
            adapter.notifyDataSetChanged()
        }
        return adapter
    }
}
