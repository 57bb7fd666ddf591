/*
 * Applies app colours to dialog buttons and sliding tabs.
 */
package com.lorrelio.utils

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import androidx.core.content.ContextCompat
import com.lorrelio.R
import com.lorrelio.view.SlidingTabLayout

object Styling {

    /**
     * Call only after the dialog is shown, because `getButton` returns null before the dialog is
     * created. The positive button gets the accent colour and the negative button is muted.
     */
    fun alertDialogPreferPositive(context: Context, alertDialog: AlertDialog) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.accent))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.lighter_text))
    }

    /**
     * Colours the positive button with the error colour and mutes the negative one, marking the
     * confirming action as destructive. As above, call it only after the dialog is shown.
     */
    fun alertDialogPreferNegative(context: Context, alertDialog: AlertDialog) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.error))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.lighter_text))
    }

    /**
     * When the layout is null, every call is skipped through the safe calls, so nothing happens.
     */
    fun slidingTabs(slidingTabLayout: SlidingTabLayout?) {
        slidingTabLayout?.setCustomTabView(R.layout.tab_indicator, android.R.id.text1)
        // Customize tab sliding strip
        slidingTabLayout?.setSelectedIndicatorColors(ContextCompat.getColor(slidingTabLayout.context, R.color.selected_tab))
        slidingTabLayout?.setDistributeEvenly(true)
    }

    /**
     * Uses the same colours as `alertDialogPreferPositive`, for a date picker.
     */
    fun datePickerPreferPositive(context: Context, dialog: DatePickerDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.accent))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.lighter_text))
    }
}
