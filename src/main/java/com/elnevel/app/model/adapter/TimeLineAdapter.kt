/*
 * Shows a vertical timeline in which each row has a marker, a formatted time and a message. A
 * row's view type comes from TimelineView.getTimeLineViewType(position, itemCount). The holder's
 * init passes that type to initLine, so the line shape is set once per holder. Every marker uses
 * the inactive drawable.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.elnevel.app.R
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.view.TimeLineModel
import com.elnevel.app.model.view.TimelineView

class TimeLineAdapter(private var mFeedList: List<TimeLineModel>?) :
    RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder>() {

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder; RecyclerView creates a holder before
     * binding it, so this is set by then.
     */
    private var mContext: Context? = null
    private var mLayoutInflater: LayoutInflater? = null

    /**
     * The type depends on itemCount as well as position, so the same position can get a different
     * type when the list size changes.
     */
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    /**
     * Only swaps the list reference; the caller has to notify the adapter for the rows to update.
     */
    fun setDataList(mFeedList: List<TimeLineModel>?) {
        this.mFeedList = mFeedList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val view =
            mLayoutInflater!!.inflate(
                R.layout.item_timeline_line_padding,
                parent,
                false
            )
        return TimeLineViewHolder(
            view,
            viewType
        )
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        // The list is assumed non-null here; when it is null, getItemCount returns 0, so nothing
        // is bound.
        val timeLineModel = mFeedList!![position]
        val timelineView = holder.itemView.findViewById(R.id.time_marker) as TimelineView
        val drawable: Drawable =
            getDrawable(mContext!!, R.drawable.ic_marker_inactive)
        timelineView.setMarker(drawable)
        // date must be non-null or this throws; it is formatted by DataHelper with the pattern
        // "hh:mm aa".
        val dateFormat = DataHelper.convertTimeStampToDate(timeLineModel.date!!, "hh:mm aa")

        val dateTimeLineView = holder.itemView.findViewById(R.id.text_timeline_date) as TextView
        dateTimeLineView.text = dateFormat
        val messageView = holder.itemView.findViewById(R.id.text_timeline_title) as TextView
        messageView.text = timeLineModel.message
    }

    override fun getItemCount(): Int {
        return if (mFeedList == null) 0 else mFeedList!!.size
    }

    /**
     * Build.VERSION.SDK_INT > M means API 24 and up use Resources.getDrawable with the theme; API
     * 23 and below use VectorDrawableCompat, whose null result is forced non-null and would throw.
     */
    private fun getDrawable(context: Context, drawableResId: Int): Drawable {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            context.resources.getDrawable(drawableResId, context.theme)
        } else {
            VectorDrawableCompat.create(context.resources, drawableResId, context.theme)!!
        }
    }

    /*************CUSTOM HOLDER */
    inner class TimeLineViewHolder(itemView: View, viewType: Int) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Runs once per holder; because holders are only reused for the same view type, the line
         * drawn by initLine stays correct after rebinding.
         */
        init {
            val timelineView = itemView.findViewById(R.id.time_marker) as TimelineView
            timelineView.initLine(viewType)
        }
    }
}
