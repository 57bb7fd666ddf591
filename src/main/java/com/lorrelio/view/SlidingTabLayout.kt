package com.lorrelio.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * Tab bar for a ViewPager: one tab per page titled with the adapter's page title, an indicator
 * under the selected tab, and taps on a tab switching page.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    HorizontalScrollView(context, attrs, defStyle) {

    private val tabStrip = SlidingTabStrip(context)
    private var tabViewLayoutId = 0
    private var tabViewTextViewId = 0
    private var distributeEvenly = false
    private var viewPager: ViewPager? = null
    private var viewPagerPageChangeListener: ViewPager.OnPageChangeListener? = null

    init {
        isHorizontalScrollBarEnabled = false
        // The strip fills the width, so evenly distributed tabs share all of it.
        isFillViewport = true
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    fun setCustomTabView(layoutResId: Int, textViewId: Int) {
        tabViewLayoutId = layoutResId
        tabViewTextViewId = textViewId
    }

    fun setSelectedIndicatorColors(vararg colors: Int) {
        tabStrip.setSelectedIndicatorColors(*colors)
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    /**
     * The pager's events are passed on to this listener, which can be set before or after the
     * pager.
     */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        viewPagerPageChangeListener = listener
    }

    fun setViewPager(viewPager: ViewPager?) {
        tabStrip.removeAllViews()
        this.viewPager = viewPager
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(InternalViewPagerListener())
            populateTabStrip(viewPager)
        }
    }

    private fun populateTabStrip(viewPager: ViewPager) {
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tabView: View
            val titleView: TextView?
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(context).inflate(tabViewLayoutId, tabStrip, false)
                titleView = tabView.findViewById(tabViewTextViewId)
            } else {
                titleView = TextView(context)
                titleView.gravity = Gravity.CENTER
                val padding = (16 * resources.displayMetrics.density).toInt()
                titleView.setPadding(padding, padding, padding, padding)
                tabView = titleView
            }
            titleView?.text = adapter.getPageTitle(i)
            tabView.setOnClickListener { viewPager.currentItem = i }
            tabView.isSelected = i == viewPager.currentItem
            val params = if (distributeEvenly) {
                LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            } else {
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            }
            tabStrip.addView(tabView, params)
        }
        tabStrip.onViewPagerPageChanged(viewPager.currentItem, 0f)
    }

    private fun scrollToTab(position: Int, positionOffset: Float) {
        val tab = tabStrip.getChildAt(position) ?: return
        // Keeps the selected tab at the left edge, moving with the drag.
        scrollTo(tab.left + (positionOffset * tab.width).toInt(), 0)
    }

    private inner class InternalViewPagerListener : ViewPager.OnPageChangeListener {
        private var scrollState = ViewPager.SCROLL_STATE_IDLE

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            tabStrip.onViewPagerPageChanged(position, positionOffset)
            scrollToTab(position, positionOffset)
            viewPagerPageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
            viewPagerPageChangeListener?.onPageScrollStateChanged(state)
        }

        override fun onPageSelected(position: Int) {
            // A page set without dragging gets no scroll events, so the indicator moves here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f)
                scrollToTab(position, 0f)
            }
            for (i in 0 until tabStrip.childCount) {
                tabStrip.getChildAt(i).isSelected = i == position
            }
            viewPagerPageChangeListener?.onPageSelected(position)
        }
    }
}
