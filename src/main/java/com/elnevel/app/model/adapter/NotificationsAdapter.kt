/*
 * Shows a read-only list of notifications, one row each with a formatted date and the message.
 * Read messages are drawn in a faded color and unread ones in black. The context stored when a row
 * view is created is reused for color lookups when binding.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elnevel.app.R
import com.elnevel.app.model.Notifications
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.view.TimelineView

import kotlinx.android.synthetic.main.lst_cell_notifications.view.*

class NotificationsAdapter(private val arrNotificationList: Array<Notifications.NotificationsData>?) : RecyclerView.Adapter<NotificationsAdapter.TimeLineViewHolder>() {

    private var mContext: Context? = null
    private var mLayoutInflater: LayoutInflater? = null

    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val view = mLayoutInflater?.inflate(R.layout.lst_cell_notifications, parent, false)
        return TimeLineViewHolder(view!!)
    }

    // A null array or a null entry leaves the row's views as they were, which with recycled
    // holders may be text from an earlier row.
    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        val itemDetail = arrNotificationList?.get(position)
        if (itemDetail != null) {
            // The timestamp is turned into day, short month name and four-digit year, e.g.
            // "05-Mar-2021" style.
            holder.itemView.txtDate.text = DataHelper.convertTimeStampToDate(itemDetail.time, "dd-MMM-yyyy")
            holder.itemView.txtDesc.text = itemDetail.msg

            if (itemDetail.read) {
                // mContext is set in onCreateViewHolder, which RecyclerView runs before any bind,
                // so it is not null here.
                holder.itemView.txtDesc.setTextColor(ContextCompat.getColor(mContext!!, R.color.textColorBlackAlpha))
            } else {
                holder.itemView.txtDesc.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
            }
        }
    }

    // Returns 0 when no array was given, so nothing is bound.
    override fun getItemCount(): Int {
        return arrNotificationList?.size ?: 0
    }

    inner class TimeLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
