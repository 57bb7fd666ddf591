/*
 * Shows PDF pages in an ImageView by holding one open PdfRenderer and the page currently
 * displayed. A document comes from a local file or from a URL. A URL is downloaded by a background
 * task into a temporary cache file, which is opened on the main thread, and page 0 is shown if a
 * view was given. Loading another document first releases the previous page, renderer and
 * descriptor; close releases them at the end.
 */
package com.lorrelio.utils

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.AsyncTask
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.Toast

import com.lorrelio.LorreLioApplication

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class PdfReader {
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var pdfRenderer: PdfRenderer? = null
    private var currentPage: PdfRenderer.Page? = null


    /**
     * close runs first so the previous document's resources are released before being replaced.
     * The descriptor is kept so close can release it later.
     */
    private fun setPdf(input: ParcelFileDescriptor) {
        // FIXME: Consider threading PdfRenderer operations using coroutines
        close()
        fileDescriptor = input
        pdfRenderer = PdfRenderer(fileDescriptor!!)
    }

    fun setPdf(file: File) {
        val fileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        setPdf(fileDescriptor)
    }

    /**
     * Returns at once. Rendering happens later in Download.onPostExecute, and onVisible receives
     * the temp file only when an imageView was given.
     */
    fun setPdf(url: URL, imageView: ImageView? = null, onVisible: ((file: File) -> Unit)? = null) {
        val downloadAsync = Download()
        downloadAsync.imageView = imageView
        downloadAsync.onVisible = onVisible
        downloadAsync.execute(url)
    }

    fun pageCount(): Int {
        // FIXME: Consider threading PdfRenderer operations using coroutines
        return pdfRenderer?.pageCount ?: 0
    }

    /**
     * Pages at or past the count are ignored, and with no document the count is 0, so every call
     * returns early. The old page is closed first because PdfRenderer allows only one open page at
     * a time.
     */
    fun openPage(page: Int, pdfImage: ImageView) {
        // FIXME: Consider threading PdfRenderer operations using coroutines
        if (page >= (pdfRenderer?.pageCount ?: 0)) {
            return
        }

        currentPage?.close()
        currentPage = pdfRenderer?.openPage(page)?.also {
            // The page size is in points, giving one pixel per point; an A4 page yields roughly
            // 595 by 842 pixels.
            val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            pdfImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Each resource is nulled after closing, so a second call, or a call before any document is
     * loaded, does nothing.
     */
    fun close() {
        currentPage?.close()
        currentPage = null
        fileDescriptor?.close()
        fileDescriptor = null
        pdfRenderer?.close()
        pdfRenderer = null
    }

    /**
     * An inner class, so onPostExecute can call setPdf and openPage on the owning reader.
     */
    inner class Download : AsyncTask<URL, Void, File?>() {
        var imageView: ImageView? = null
        var onVisible: ((file: File) -> Unit)? = null

        /**
         * Only the first URL is used. The response body is copied into a new file in the app cache
         * directory, named with the temp prefix and a .pdf suffix.
         */
        override fun doInBackground(vararg params: URL?): File? {
            val file = File.createTempFile("temp",".pdf",
                LorreLioApplication.context.cacheDir)
            var copied = 0L
            try {
                val urlConnection = params[0]!!.openConnection()
                DataInputStream(urlConnection.getInputStream()).use { input ->
                    DataOutputStream(FileOutputStream(file)).use { output ->
                        copied = input.copyTo(output)
                        output.flush()
                    }
                }
            } catch (e: IOException) {
                copied = 0L
            }
            // A failed download or a response with no bytes counts as failure: the file is removed
            // and onPostExecute shows the error toast.
            if (copied <= 0L) {
                file.delete()
                return null
            }
            return file
        }

        /**
         * Runs on the main thread, where the renderer is opened and the first page is drawn.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                setPdf(result)
                imageView?.apply {
                    openPage(0, this)
                    onVisible?.invoke(result)
                }
            } else {
                Toast.makeText(
                    LorreLioApplication.context, "An error occurred downloading this file", Toast.LENGTH_LONG
                )
                    .show()
            }
        }

    }

}
