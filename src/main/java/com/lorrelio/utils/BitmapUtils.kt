package com.lorrelio.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Pair
import android.widget.ImageView

import androidx.exifinterface.media.ExifInterface

import com.caverock.androidsvg.SVG

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset

import kotlin.math.roundToInt

object BitmapUtils {

    fun decodeBitmapUri(imageUri: Uri, context: Context): Bitmap? {
        return decodeBitmapUri(imageUri, null, context)
    }

    fun decodeBitmapUri(imageUri: Uri?, imageView: ImageView?, context: Context): Bitmap? {
        var bitmap: Bitmap? = null

        imageUri?.let {


            // A view not yet measured (width 0) falls back to 1024 px.
            val targetW = if (imageView == null || imageView.width == 0) 1024 else imageView.width
            val targetH = if (imageView == null || imageView.height == 0) 1024 else imageView.height


            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true

            try {
                val parcelFileDescriptor = context.contentResolver.openFileDescriptor(it, "r")
                val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
                // Decode bounds, find optimal sizing
                BitmapFactory.decodeFileDescriptor(fileDescriptor, Rect(), bmOptions)
                val photoW = bmOptions.outWidth
                val photoH = bmOptions.outHeight

                // Determine how much to scale down the image
                val scaleFactor = minOf(photoW / targetW, photoH / targetH)

                // decode for real
                bmOptions.inJustDecodeBounds = false
                // Integer division: a 4000x3000 photo for a 1024x1024 target gives min(3, 2) = 2;
                // a photo smaller than the target gives 0, which the decoder treats as 1.
                bmOptions.inSampleSize = scaleFactor

                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, Rect(), bmOptions)
                parcelFileDescriptor.close()


            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
        return bitmap
    }

    @JvmOverloads
    fun decodeBitmapFromPath(path: String?, imageView: ImageView? = null): Bitmap? {
        if (path == null) {
            return null
        }
        // Same 1024 fallback and integer-division sample size as decodeBitmapUri.
        val reqWidth = if (imageView != null && imageView.width != 0) imageView.width else 1024
        val reqHeight = if (imageView != null && imageView.height != 0) imageView.height else 1024
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        // Calculate inSampleSize
        options.inSampleSize = minOf(options.outWidth / reqWidth, options.outHeight / reqHeight)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options)
        return try {
            // A null bitmap from an unreadable file, or any EXIF read failure, makes this return
            // null instead of an unrotated bitmap.
            rotateImageIfRequired(bitmap, path)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun rotateImageIfRequired(img: Bitmap, imgPath: String): Bitmap {
        val ei = ExifInterface(imgPath)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        return when (orientation) {
            // Only the three rotation orientations are handled; mirrored orientations return the
            // image unchanged.
            ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270)
            else -> img
        }
    }

    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        // The input bitmap is recycled; only the returned rotated copy is usable afterwards.
        img.recycle()
        return rotatedImg
    }

    /**
     * Layout params take priority, so the point may hold MATCH_PARENT or WRAP_CONTENT values
     * rather than pixels.
     */
    fun calcDecodeSizeHint(imageView: ImageView): Point {
        val p = Point()
        val lp = imageView.layoutParams
        val width = if (lp != null) lp.width else imageView.width
        val height = if (lp != null) lp.height else imageView.height
        p.x = width
        p.y = height
        return p
    }

    /**
     * decodes a bitmap by calculating (saving memory) proper sample size to decode
     * with (inBitmap option if bitmap exists or newly allocated otherwise.)
     *
     * @param data      byte array image data to be decoded
     * @param reqWidth  desired width
     * @param reqHeight desired height
     * @param config    a prefered `Bitmap.Config`
     * @param inBitmap  a resusuable `Bitmap` to consider using, optional
     * @return a `Pair` representing the bitmap (first) and the `BitmapFactory.Options` (second)
     * @throws Exception if anything goes wrong.
     */

    @Throws(Exception::class)
    fun decodeScaled(data: ByteArray, reqWidth: Int, reqHeight: Int, config: Bitmap.Config?, inBitmap: Bitmap?): Pair<Bitmap, BitmapFactory.Options> {

        // Any positive dimension triggers a bounds pass; with both at or below 0 and no config,
        // the data decodes with default options.
        val decodingBounds = reqWidth > 0 || reqHeight > 0
        val needOptions = decodingBounds || config != null

        var decoded: Bitmap?

        val opts: BitmapFactory.Options = BitmapFactory.Options()

        if (needOptions) {

            if (config != null) {
                opts.inPreferredConfig = config
            }
            if (decodingBounds) {
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                // Calculate inSampleSize
                opts.inSampleSize = calcInSampleSize(opts, reqWidth, reqHeight)
                // Decode bitmap with inSampleSize set
                opts.inJustDecodeBounds = false
            }
            if (inBitmapSupported()) {
                opts.inBitmap = inBitmap
            }
        }
        // decode wth inSampleSize, image data and options
        try {
            decoded = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        } catch (first: Throwable) {
            // The decode is retried once with inBitmap cleared; with no reuse bitmap there is
            // nothing to change, so the first error is rethrown wrapped.
            System.gc()

            // if anything went wrong, try to decode again without the inBitmap option

            if (!inBitmapSupported() || inBitmap == null) {
                throw Exception(first)
            }

            opts.inBitmap = null

            try {
                decoded = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                // The first failure is logged only when the retry succeeded.
                Log.w("decodeScaled", first)
            } catch (second: Throwable) {
                System.gc()
                throw Exception(second)
            }

        }

        // A null result and a zero-sized bitmap both surface as IOException, never as a null
        // return.
        if (decoded == null) {
            throw IOException("BitmapFactory returned null.")
        }
        if (decoded.width <= 0 || decoded.height <= 0) {
            throw IOException(String.format("Invalid Bitmap: w:%d, h:%d.", decoded.width, decoded.height))
        }
        return Pair.create(decoded, opts)
    }

    @Throws(Exception::class)
    fun decodeScaledSVG(data: ByteArray, reqWidth: Int, reqHeight: Int): Pair<Bitmap, BitmapFactory.Options> {

        // These options are never filled in; the Pair has the same shape as decodeScaled's result.
        val opts = BitmapFactory.Options();
        var svg: SVG = SVG.getFromString(String(data, Charset.forName("UTF-8")))

        var targetW = reqWidth
        var targetH = reqHeight

        val dpToPx = DisplayUtils.dpToPx(1)

        // A missing size uses the document size in dp converted to px (24 units at 3 px per dp
        // gives 72), or 512 when the document gives no width (-1).
        if (targetW <= 0) {
            if (!svg.documentWidth.equals(-1f)) {
                targetW = svg.documentWidth.toInt() * dpToPx
            } else {
                targetW = 512
            }
        }
        if (targetH <= 0) {
            if (!svg.documentHeight.equals(-1f)) {
                targetH = svg.documentHeight.toInt() * dpToPx
            } else {
                targetH = 512
            }
        }

        val bm: Bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bm);
        svg.setRenderDPI(bm.density.toFloat())
        // Without a viewBox of its own, the viewBox reads the document size before width and height
        // become 100%, so the drawing stretches to fill the whole bitmap.
        if (svg.documentViewBox == null) svg.setDocumentViewBox(0f, 0f, svg.documentWidth, svg.documentHeight)
        svg.setDocumentWidth("100%")
        svg.setDocumentHeight("100%")
        svg.renderToCanvas(canvas);

        return Pair.create(bm, opts)
    }

    /**
     * We check if the device is not less than [Build.VERSION_CODES.HONEYCOMB]
     * since we know that [BitmapFactory.Options.inBitmap] can be only be used beyond it release.
     *
     * @return true if the device api level is not less than Honeycomb, false otherwise.
     */
    private fun inBitmapSupported(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
    }

    /**
     * We Calculate a proper sampling rate based on the **byte array image data opts**.
     */


    private fun calcInSampleSize(opts: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {

        // Raw height and width of image
        val height = opts.outHeight
        val width = opts.outWidth
        // Calculate ratios of height and width to requested height and width

        var heightRatio = 1
        // Ratios are rounded, so 3000 px into 1024 gives 2.93, which becomes 3, and the decoder
        // then rounds it down to 2. Returns 1 when the image already fits both dimensions.
        if (height > reqHeight || width > reqWidth) {
            if (reqHeight > 0) {
                heightRatio = (height.toFloat() / reqHeight).roundToInt()
            }

            var widthRatio: Int

            widthRatio = 1

            if (reqWidth > 0) {
                widthRatio = (width.toFloat() / reqWidth).roundToInt()
            }

            // Choose the smallest ratio as inSampleSize value.
            heightRatio = minOf(heightRatio, widthRatio)
        }
        return heightRatio
    }
}
