/*
 * Turns touches on a RecyclerView into row taps. Each event reaches onInterceptTouchEvent, which
 * finds the row under the touch and feeds the event to a GestureDetector. When the detector
 * reports a tap, the row's view and adapter position go to the listener. No event is ever
 * intercepted, so the RecyclerView still scrolls and its rows still get their own touches.
 */
package com.lorrelio.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports taps on RecyclerView rows with the row's view and adapter position.
 */
class RecyclerItemClickListener(context: Context, private val listener: OnItemClickListener) :
    RecyclerView.OnItemTouchListener {

    fun interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Because onSingleTapUp returns true, the detector's onTouchEvent reports true when the finger
     * lifts at the end of a tap.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            val position = rv.getChildAdapterPosition(child)
            // A row on its way out has no position any more.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position)
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
