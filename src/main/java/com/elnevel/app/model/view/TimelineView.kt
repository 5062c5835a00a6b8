package com.elnevel.app.model.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class TimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var marker: Drawable? = null
    private var drawStartLine = true
    private var drawEndLine = true
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        linePaint.color = Color.LTGRAY
        linePaint.strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setMarker(marker: Drawable) {
        this.marker = marker
        invalidate()
    }

    fun initLine(viewType: Int) {
        drawStartLine = viewType == NORMAL || viewType == END
        drawEndLine = viewType == NORMAL || viewType == START
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        if (drawStartLine) canvas.drawLine(centerX, 0f, centerX, top.toFloat(), linePaint)
        if (drawEndLine) canvas.drawLine(centerX, (top + size).toFloat(), centerX, height.toFloat(), linePaint)
        marker?.let {
            val left = (centerX - size / 2f).toInt()
            it.setBounds(left, top, left + size, top + size)
            it.draw(canvas)
        }
    }

    companion object {
        private const val NORMAL = 0
        private const val START = 1
        private const val END = 2
        private const val ONLY_ONE = 3

        fun getTimeLineViewType(position: Int, totalSize: Int): Int {
            return when {
                totalSize == 1 -> ONLY_ONE
                position == 0 -> START
                position == totalSize - 1 -> END
                else -> NORMAL
            }
        }
    }
}
