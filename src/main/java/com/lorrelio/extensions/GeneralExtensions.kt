/*
 * justTry runs a block and swallows any Throwable. It returns the block's value, or Unit from the
 * empty catch when the block throws. showMessage shows a toast from the custom toast_notification
 * layout, pinned to the top at full width.
 */
package com.lorrelio.extensions

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.lorrelio.LorreLioApplication
import com.lorrelio.R

inline fun <T> justTry(block: () -> T) : Any? { return try { block() } catch (e: Throwable) {} }

fun showMessage(errorMessage: String){
    // Inflated with the application context, so a toast can be shown without an Activity.
    val view: View = View.inflate(LorreLioApplication.context, R.layout.toast_notification, null)
    val notificationTextView: TextView= view.findViewById(R.id.notificationText)
    notificationTextView.setText(errorMessage)
    val toast = Toast(view.context.applicationContext)
    toast.setView(view)
    toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0,0);
    toast.show()
}
