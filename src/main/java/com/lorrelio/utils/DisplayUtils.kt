package com.lorrelio.utils

import android.util.DisplayMetrics
import com.lorrelio.LorreLioApplication
import kotlin.math.roundToInt

object DisplayUtils {
    val TAG = DisplayUtils::class.java.simpleName

    fun dpToPx(dp: Int): Int {
        val displayMetrics = LorreLioApplication.context.resources.displayMetrics
        // Uses the horizontal physical dpi over 160, e.g. an xdpi of 320 turns 16 dp into 32 px.
        return (dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }
}
