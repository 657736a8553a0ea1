/*
 * Loads photos and logos through Universal Image Loader, with a local file cache in front of it.
 * requestImage turns a type and id into a key, either a cached file path or a remote URL. It
 * queues the request under that key and starts a background decode or a network load.
 * onLoadingComplete then runs on the main thread, hands the bitmap to every request queued under
 * the key, writes fresh downloads to the cache and empties the queue.
 */
package com.melvetra.pushcard.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.melvetra.pushcard.imagecache.ImageFileCache;
import com.melvetra.pushcard.utils.PreferenceStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UilImageLoader implements ImageLoadingListener, ImageLoader {

    /**
     * One caller waiting for a key; cached records whether the key was a local file, which decides
     * whether the result is written back to the cache.
     */
    private class PendingRequest {
        public Object target;
        public ImageType type;
        public String url;
        public LoadListener listener;
        public boolean cached;

        public PendingRequest(Object target, ImageType type, String url, boolean cached, LoadListener listener) {
            this.target = target;
            this.type = type;
            this.url = url;
            this.listener = listener;
            this.cached = cached;
        }
    }

    /**
     * The first decode only reads the dimensions, without allocating pixels. The second decodes at
     * the chosen sample size, and BitmapFactory returns null if the file cannot be decoded.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request, so the
     * decoded image never drops below it on either side. Example: 4000x3000 against 1000x750 gives
     * halves of 2000x1500. At a size of 2 they become 1000x750, which is no longer larger, so the
     * result is 2.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    /**
     * Keyed by file path for cached images and by remote URL otherwise; one completion for a key
     * answers every request queued under it.
     */
    private Map<String, List<PendingRequest>> pendingRequests;
    private final Executor executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int screenWidth;
    private final int screenHeight;

    private ImageFileCache diskCache;

    public UilImageLoader(Context context) {
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        pendingRequests = new Hashtable<>();
        diskCache = new ImageFileCache(context);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public void loadImage(Object target, String url, LoadListener listener) {
        // The call without a size flag is always treated as a logo request.
        requestImage(target, ImageType.LOGO, url, listener);
    }

    @Override
    public void loadImage(Object target, String url, boolean full, LoadListener listener) {
        String realUrl = url;

        // Thumbnails are requested and cached under the id plus ".thumb", so id 42 becomes
        // 42.thumb, kept apart from the full image.
        if (!full) {
            realUrl = url + ".thumb";
        }

        requestImage(target, ImageType.PHOTO, realUrl, listener);
    }

    private void requestImage(Object target, ImageType type, String url, LoadListener listener) {

        // A null or empty id returns without a callback, so the listener is never told.
        if (url == null || url.equals("")) {
            return;
        }

        String ext = fileExtension(type);

        boolean cached = true;
        String loadingUrl;

        // A cached image is keyed by its file path. Otherwise it is keyed by the remote URL built
        // from the configured format; for example, a PHOTO with id 42 fills the slots with photo,
        // 42 and jpg.
        if (diskCache.isCached(type, url, ext)) {
            loadingUrl = diskCache.getFilePath(type, url, ext);
        } else {
            loadingUrl = String.format(PreferenceStore.getString(
                    "com.melvetra.pushcard.CONFIG_KEY_IMAGE_URL", "http://%1$s.images.example/%2$s.%3$s"),
                    type.toString().toLowerCase(), url, ext);
            cached = false;
        }

        PendingRequest request = new PendingRequest(target, type, url, cached, listener);

        // A later request for a key already in the map joins its list, and the first completion
        // for that key answers all of them.
        if (pendingRequests.containsKey(loadingUrl)) {
            pendingRequests.get(loadingUrl).add(request);
        } else {
            List<PendingRequest> requests = new ArrayList<>();
            requests.add(request);
            pendingRequests.put(loadingUrl, requests);
        }

        if (cached) {
            decodeInBackground(loadingUrl);
        } else {
            imageLoader.loadImage(loadingUrl, this);
        }
    }

    private String fileExtension(ImageType type) {
        // Logos always use the small PNG variant; PHOTO and FORCE both map to jpg.
        return type.equals(ImageType.LOGO) ? "sm.png" : "jpg";
    }

    private void decodeInBackground(final String path) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread. A failed decode yields null, which still reaches
                    // the listeners, while an OutOfMemoryError is only logged and no one is called
                    // back.
                    Bitmap bitmap = decodeSampledBitmap(path, screenWidth, screenHeight);
                    onLoadingComplete(path, null, bitmap);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLoadingStarted(String uri, View view) {

    }

    @Override
    public void onLoadingFailed(String uri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingCancelled(String uri, View view) {

    }

    @Override
    public void onLoadingComplete(final String uri, View view, final Bitmap bitmap) {
        // Called from the network loader or from an executor thread, so the work is posted to the
        // main thread, where listeners run.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PendingRequest> requests = pendingRequests.get(uri);
                for (PendingRequest request : requests) {
                    request.listener.onImageLoaded(request.target, request.type, request.url, bitmap);
                }

                // Only remote-URL keys hold uncached requests, so the first request's flag, type
                // and id stand for the whole list when deciding whether to save.
                if (!requests.isEmpty() && !requests.get(0).cached) {
                    saveBitmap(requests.get(0), bitmap);
                }

                requests.clear();
            }
        });
    }

    /**
     * Writes the bitmap to this type and id's cache file on a pool thread, so a later request
     * finds it locally; failures are only logged.
     */
    private void saveBitmap(PendingRequest request, final Bitmap bitmap) {
        ImageType type = request.type;
        String ext = fileExtension(type);
        final String path = diskCache.getFilePath(type, request.url, ext);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // PNG is a lossless format, the compression factor (100) is ignored
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
