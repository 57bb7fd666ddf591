package com.lorrelio.utils

import com.lorrelio.LorreLioApplication
import kotlin.math.roundToInt

object DisplayUtils {
    val TAG = DisplayUtils::class.java.simpleName

    fun dpToPx(dp: Int): Int {
        val displayMetrics = LorreLioApplication.context.resources.displayMetrics
        // Uses the logical density, e.g. 2 (320 dpi over 160) turns 16 dp into 32 px.
        return (dp * displayMetrics.density).roundToInt()
    }
}
