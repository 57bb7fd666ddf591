package com.lorrelio.imagefetcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

class CircleImageReshaper : ImageReshaper {

    override val key = "circle"

    override fun reshape(bitmap: Bitmap): Bitmap = circle(bitmap)

    companion object {

        /**
         * A null bitmap gives null.
         */
        fun reshaper(bitmap: Bitmap?): Bitmap? = bitmap?.let { circle(it) }

        /**
         * Crops the centred square of the bitmap to a circle; the corners become transparent.
         */
        private fun circle(bitmap: Bitmap): Bitmap {
            val size = minOf(bitmap.width, bitmap.height)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            // SRC_IN keeps the bitmap's pixels only where the circle was drawn.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            val left = (bitmap.width - size) / 2
            val top = (bitmap.height - size) / 2
            canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
            return output
        }
    }
}
