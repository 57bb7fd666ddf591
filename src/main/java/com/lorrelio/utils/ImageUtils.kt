package com.lorrelio.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

object ImageUtils {

    /**
     * Longest side, in pixels, of a bitmap prepared for upload.
     */
    private const val MAX_SIDE = 1024

    /**
     * Turns the bitmap upright using the EXIF orientation of the image at uri, and scales it down
     * so its longest side is at most MAX_SIDE. Without a readable orientation it is only scaled.
     */
    @JvmStatic
    fun rotateAndResizeBitmap(bitmap: Bitmap, uri: Uri?, context: Context?): Bitmap {
        val matrix = Matrix()
        val degrees = orientationDegrees(uri, context)
        if (degrees != 0) {
            matrix.postRotate(degrees.toFloat())
        }
        val longestSide = maxOf(bitmap.width, bitmap.height)
        if (longestSide > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longestSide
            matrix.postScale(scale, scale)
        }
        if (matrix.isIdentity) {
            return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun orientationDegrees(uri: Uri?, context: Context?): Int {
        if (uri == null || context == null) return 0
        return try {
            val orientation = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            // An unreadable source keeps the bitmap as decoded.
            0
        }
    }
}
