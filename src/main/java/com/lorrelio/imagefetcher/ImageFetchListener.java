/*
 * Callbacks for one image fetch's lifecycle, each identifying the fetch by its target ImageView
 * and URL.
 */
package com.lorrelio.imagefetcher;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageFetchListener {
    void onFetchFailed(ImageView imageView, String url, Exception e);
    void onFetchAdded(ImageView imageView, String url);
    void onFetchCompleted(ImageView imageView, String url, Bitmap bitmap);
    void onFetchProgressChanged(ImageView imageView, String url, int progress, int total);
}
