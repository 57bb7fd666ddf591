package com.lorrelio.imagefetcher

import android.graphics.Bitmap

/**
 * Turns a fetched bitmap into the shape a view shows, e.g. a circle for avatars.
 */
interface ImageReshaper {
    /**
     * Part of the memory cache key, so one url reshaped in two ways is cached twice.
     */
    val key: String

    fun reshape(bitmap: Bitmap): Bitmap
}
