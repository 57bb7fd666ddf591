package com.lorrelio.imagefetcher

import android.graphics.Bitmap

/**
 * Memory cache of fetched bitmaps, keyed by url and reshaper, so a reshaped copy never stands in
 * for the plain image.
 */
class BitmapMemoryCache(private val delegate: Delegate) {

    /**
     * The storage behind the cache; LruCache<String, Bitmap>'s own methods satisfy it.
     */
    interface Delegate {
        fun get(key: String): Bitmap?
        fun put(key: String, value: Bitmap): Bitmap?
    }

    fun get(url: String, reshaper: ImageReshaper?): Bitmap? = delegate.get(key(url, reshaper))

    fun put(url: String, reshaper: ImageReshaper?, bitmap: Bitmap) {
        delegate.put(key(url, reshaper), bitmap)
    }

    private fun key(url: String, reshaper: ImageReshaper?): String =
        if (reshaper == null) url else "$url#${reshaper.key}"
}
