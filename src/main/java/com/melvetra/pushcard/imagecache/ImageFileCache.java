/*
 * Builds file paths for cached images under the app cache directory, one subdirectory for each
 * image type, and checks whether a file already exists there.
 */
package com.melvetra.pushcard.imagecache;

import android.content.Context;

import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.utils.CommonUtils;

import java.io.File;

public class ImageFileCache {
    private final Context context;

    public ImageFileCache(Context context) {
        this.context = context;
    }

    public String getFilePath(ImageType imageType, String name, String extension) {
        // The path is <cacheDir>/<type>/<name>.<extension>; for example, name "a1" and extension
        // "png" give <cacheDir>/<type>/a1.png. The directory is created here as a side effect.
        String directory = this.context.getCacheDir().getPath() + File.separator + imageType.toString();
        CommonUtils.ensureDirectory(directory);
        return directory + File.separator + name + "." + extension;
    }

    public boolean isCached(ImageType imageType, String name, String extension) {
        String path = this.getFilePath(imageType, name, extension);
        // Also creates the type directory through getFilePath, even when the file is missing.
        return new File(path).exists();
    }
}
