/*
 * Caches bitmaps by string key and serves as a memory-cache delegate.
 */
package com.lorrelio.imagefetcher

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize), BitmapMemoryCache.Delegate
