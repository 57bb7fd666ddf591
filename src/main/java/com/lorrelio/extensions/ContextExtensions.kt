/*
 * Converts dp to pixels with the screen's horizontal dpi over the 160 default, rounded to a whole
 * value; at xdpi 320, 10 dp gives 20.0.
 */
package com.lorrelio.extensions

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToLong

fun Context.dpToPx(dp: Int): Float {
    return (dp * (resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToLong().toFloat()
}
