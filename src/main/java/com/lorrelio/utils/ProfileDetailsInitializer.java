/*
 * Sets a profile theme image as a view's background. The image is loaded off the main thread by an
 * AsyncTask, then either scaled-and-cropped to the view's size or tiled, and a gradient is drawn
 * over it. The task is created inside userBackground.post, so layout can run before the
 * constructor snapshots the view's width and height.
 */
package com.lorrelio.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.lorrelio.R;
import com.lorrelio.imagefetcher.ImageFetcher;
import com.lorrelio.model.ProfileTheme;

public class ProfileDetailsInitializer {

    private static final String TAG = "ProfileDetailsInitializer";

    public static void updateUserBackground(Activity activity, final View userBackground, final View defaultBackground,
                                            final ProfileTheme profileTheme) {
        // With no theme or no image URL, nothing is scheduled and the current background stays.
        if (profileTheme != null && profileTheme.getImageUrl() != null) {
            userBackground.post(() -> new LoadBackgroundImageTask(activity, userBackground, defaultBackground, profileTheme.isRepeat())
                    .execute(profileTheme.getImageUrl()));
        }
    }

    static class LoadBackgroundImageTask extends AsyncTask<String, Void, LayerDrawable> {

        final View userBackground;
        final View defaultBackground;
        final boolean isRepeat;
        /**
         * Captured once at construction on the UI thread and used only for cropping. Later resizes
         * are not reflected.
         */
        final int width;
        final int height;
        private final Context context;

        LoadBackgroundImageTask(Context context, View userBackground, View defaultBackground, boolean isRepeat) {
            this.context = context;
            this.userBackground = userBackground;
            this.defaultBackground = defaultBackground;
            this.isRepeat = isRepeat;
            width = userBackground.getWidth();
            height = userBackground.getHeight();
        }

        @Override
        protected LayerDrawable doInBackground(String... params) {
            try {
                Bitmap image = ImageFetcher.getInstance(context).getImage(params[0]);
                if (!isRepeat) {
                    // extractThumbnail scales and centre-crops the bitmap to exactly width ×
                    // height.
                    image = ThumbnailUtils.extractThumbnail(image, width, height);
                }

                // The gradient is the later layer in the LayerDrawable, so it draws on top of the
                // bitmap.
                GradientDrawable gradient = (GradientDrawable) context.getResources().getDrawable(R.drawable.bottom_top_gradient_background);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), image);
                if (isRepeat) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }

                return new LayerDrawable(new Drawable[]{bitmapDrawable, gradient});
            } catch (Exception e) {
                Log.w(TAG, e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(LayerDrawable layerDrawable) {
            // On failure layerDrawable is null, which clears the view's background.
            userBackground.setBackground(layerDrawable);
        }

    }


}
