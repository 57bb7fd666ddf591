package com.lorrelio.imagefetcher

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.lorrelio.LorreLioApplication
import com.lorrelio.utils.BitmapUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.util.WeakHashMap

/**
 * Loads images from urls on a background pool, decodes them (raster or SVG) to the view's size,
 * reshapes and caches them in memory, and sets them on the view on the main thread.
 */
class ImageFetcher private constructor(context: Context) {

    private val restClient = RESTClient(context)
    private val executor = BackgroundThreadExecutor(THREAD_COUNT, "ImageFetcher")
    private val memoryCache = BitmapMemoryCache(BitmapLruCache(CACHE_SIZE))
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The url each view is waiting for. A recycled view asked for another url meanwhile does not
     * get the older image. Only touched on the main thread.
     */
    private val pending = WeakHashMap<ImageView, String>()

    fun attachImage(url: String?, imageView: ImageView?, placeholder: Bitmap?) {
        attachImage(url, imageView, placeholder, null, null)
    }

    fun attachImage(
        url: String?,
        imageView: ImageView?,
        placeholder: Bitmap?,
        reshaper: ImageReshaper?,
        listener: ImageFetchListener?
    ) {
        if (imageView == null) return

        val cached = if (url != null) memoryCache.get(url, reshaper) else null
        if (url != null && cached != null) {
            pending.remove(imageView)
            imageView.setImageBitmap(cached)
            listener?.onFetchCompleted(imageView, url, cached)
            return
        }

        // The placeholder shows until the fetch completes; without one the view keeps what it has.
        if (placeholder != null) {
            imageView.setImageBitmap(placeholder)
        }
        if (url.isNullOrEmpty()) {
            pending.remove(imageView)
            listener?.onFetchFailed(imageView, "", IOException("No image url"))
            return
        }

        pending[imageView] = url
        listener?.onFetchAdded(imageView, url)
        // Layout params are read here, on the main thread; MATCH_PARENT or WRAP_CONTENT decode at
        // full size.
        val size = BitmapUtils.calcDecodeSizeHint(imageView)
        executor.execute {
            try {
                val bitmap = fetch(url, size.x, size.y, reshaper)
                mainHandler.post {
                    if (pending[imageView] == url) {
                        pending.remove(imageView)
                        imageView.setImageBitmap(bitmap)
                    }
                    listener?.onFetchCompleted(imageView, url, bitmap)
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (pending[imageView] == url) {
                        pending.remove(imageView)
                    }
                    listener?.onFetchFailed(imageView, url, e)
                }
            }
        }
    }

    /**
     * Only a bitmap already fetched for this url and reshaper; never starts a fetch.
     */
    fun getImageIfCached(url: String?, imageView: ImageView?, reshaper: ImageReshaper?): Bitmap? {
        return if (url == null) null else memoryCache.get(url, reshaper)
    }

    /**
     * Fetches on the calling thread, so never call it on the main thread. Throws when the image
     * cannot be fetched or decoded.
     */
    fun getImage(url: String): Bitmap {
        return memoryCache.get(url, null) ?: fetch(url, 0, 0, null)
    }

    private fun fetch(url: String, width: Int, height: Int, reshaper: ImageReshaper?): Bitmap {
        val response = restClient.getInputStream(url)
        val stream = response.inputStream
        val data = try {
            if (response.code != HttpURLConnection.HTTP_OK || stream == null) {
                throw IOException("Image request failed with status ${response.code}")
            }
            IOUtils.readToByteArray(stream)
        } finally {
            IOUtils.silentlyClose(stream)
        }
        // SVG is text and starts with a tag, which no raster format does.
        val isSvg = String(data, 0, minOf(data.size, 256), Charsets.UTF_8).trimStart().startsWith("<")
        val decoded = if (isSvg) {
            BitmapUtils.decodeScaledSVG(data, width, height).first
        } else {
            BitmapUtils.decodeScaled(data, width, height, null, null).first
        }
        val bitmap = reshaper?.reshape(decoded) ?: decoded
        memoryCache.put(url, reshaper, bitmap)
        return bitmap
    }

    companion object {
        private const val THREAD_COUNT = 3
        // BitmapLruCache counts entries, not bytes.
        private const val CACHE_SIZE = 60

        private var instance: ImageFetcher? = null

        /**
         * Keeps the application context; a null context falls back to the application's own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): ImageFetcher {
            if (instance == null) {
                instance = ImageFetcher(context?.applicationContext ?: LorreLioApplication.context)
            }
            return instance!!
        }
    }
}
