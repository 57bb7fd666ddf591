/*
 * Shows a short-lived popup with the given icon and message. The popup is a title-less dialog with
 * a transparent background and no dimming behind it, and a timer dismisses it three seconds after
 * it is shown.
 */
package com.lorrelio.utils

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorrelio.R

object AlertUtils {

    fun showPopupAlert(context: Context, iconId: Int, message: String){
        try {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.trans)))
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            dialog.setContentView(R.layout.fragment_popup_alert)
            dialog.findViewById<ImageView>(R.id.goalImage).setImageResource(iconId)
            dialog.findViewById<TextView>(R.id.messageText).text = message
            dialog.show()

            // The 1000 ms ticks do nothing; only onFinish acts, dismissing the dialog 3000 ms
            // after show().
            object : CountDownTimer(3000, 1000){
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                     dialog.dismiss()
                }

            }.start()
        } catch (e: Exception) {
            // Any failure while building or showing the dialog is printed and swallowed, so the
            // caller gets no signal.
            e.printStackTrace()
        }
    }
}
