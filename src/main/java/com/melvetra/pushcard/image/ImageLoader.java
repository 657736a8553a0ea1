/*
 * Asynchronous image-loading contract; the listener later gets back the caller's opaque target,
 * the image type, the URL and the bitmap.
 */
package com.melvetra.pushcard.image;

import android.graphics.Bitmap;

public interface ImageLoader {

    interface LoadListener {
        void onImageLoaded(Object target, ImageType type, String url, Bitmap bitmap);
    }

    void loadImage(Object target, String url, LoadListener listener);

    void loadImage(Object target, String url, boolean full, LoadListener listener);
}
