package com.lorrelio.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.LinearLayout

/**
 * The row of tabs inside SlidingTabLayout. It draws the selection indicator under the selected tab,
 * sliding towards the next tab while the pager is dragged.
 */
class SlidingTabStrip(context: Context) : LinearLayout(context) {

    private val indicatorThickness = (3 * resources.displayMetrics.density).toInt()
    private val indicatorPaint = Paint()
    private var indicatorColors = intArrayOf(Color.DKGRAY)
    private var selectedPosition = 0
    private var selectionOffset = 0f

    init {
        setWillNotDraw(false)
    }

    /**
     * Tab i uses colour i modulo the number of colours given.
     */
    fun setSelectedIndicatorColors(vararg colors: Int) {
        indicatorColors = colors
        invalidate()
    }

    fun onViewPagerPageChanged(position: Int, positionOffset: Float) {
        selectedPosition = position
        selectionOffset = positionOffset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val selectedTab = getChildAt(selectedPosition) ?: return
        var left = selectedTab.left.toFloat()
        var right = selectedTab.right.toFloat()
        // Between two pages the indicator sits part of the way towards the next tab.
        if (selectionOffset > 0f && selectedPosition < childCount - 1) {
            val nextTab = getChildAt(selectedPosition + 1)
            left += selectionOffset * (nextTab.left - left)
            right += selectionOffset * (nextTab.right - right)
        }
        indicatorPaint.color = indicatorColors[selectedPosition % indicatorColors.size]
        canvas.drawRect(left, (height - indicatorThickness).toFloat(), right, height.toFloat(), indicatorPaint)
    }
}
