/*
 * Loads avatar images into ImageViews through one shared ImageFetcher and shapes each one with a
 * circle reshaper. The first attachImage call creates the fetcher, reshaper, default avatar bitmap
 * and listener, and later calls reuse them. The method is synchronized, so that setup runs only
 * once. A cached bitmap is set on the view directly; otherwise the fetcher is asked to load the
 * URL and is given the default avatar.
 */
package com.lorrelio.imagefetcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.lorrelio.R

object AvatarImageFetcher {

    private var imageFetcher: ImageFetcher? = null
    private var avatarReshaper: ImageReshaper? = null
    private var defaultAvatar: Bitmap? = null
    private var listener: AvatarImageFetcherListener? = null

    @Synchronized
    fun attachImage(context: Context, imgUrl: String?, imageView: ImageView?) {
        if (imageFetcher == null) {
            imageFetcher = ImageFetcher.getInstance(context)
            avatarReshaper = CircleImageReshaper()
            defaultAvatar = BitmapFactory.decodeResource(context.resources, R.drawable.avatar_large)
            listener = AvatarImageFetcherListener()
        }
        // Any exception from the cache lookup is swallowed and falls through to a normal fetch, as
        // does a cache miss or a null view.
        try {
            val bitmap = imageFetcher?.getImageIfCached(imgUrl, imageView, avatarReshaper)
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap)
                return
            }
        } catch (ignored: Exception) {
        }

        imageFetcher?.attachImage(imgUrl, imageView, defaultAvatar, avatarReshaper, listener)
    }

    class AvatarImageFetcherListener : ImageFetchListener {
        override fun onFetchAdded(imageView: ImageView, imgUrl: String) {
        }

        override fun onFetchCompleted(imageView: ImageView, imgUrl: String, bm: Bitmap) {
        }

        override fun onFetchFailed(imageView: ImageView, imgUrl: String, e: Exception) {
        }

        override fun onFetchProgressChanged(
            imageView: ImageView,
            imgUrl: String,
            progress: Int,
            total: Int
        ) {
        }
    }

}
