/*
 * Lets callers that cannot use extension syntax reach the Bitmap Base64 conversion.
 */
package com.lorrelio.extensions

import android.graphics.Bitmap

object BitmapExtensions {
    fun convertBitmapToBase64(bm: Bitmap): String {
        return bm.convertBitmapToBase64()
    }
}
