/*
 * Builds photo and logo URLs from one three-slot format of image kind, id and extension, with
 * thumbnails adding ".thumb" to the id.
 */
package com.melvetra.pushcard.image;

import com.melvetra.pushcard.utils.PreferenceStore;

public class ImageUrls {

    /**
     * Read once when the class loads, so a format stored later is not seen by these builders.
     */
    private static String URL_FORMAT = PreferenceStore.getString(
            "com.melvetra.pushcard.CONFIG_KEY_IMAGE_URL", "http://%1$s.images.example/%2$s.%3$s");

    public static String buildPhotoUrl(String itemId, boolean large) {
        return String.format(URL_FORMAT, "photo", large ? itemId : itemId + ".thumb", "jpg");
    }

    public static String buildLogoUrl(String posId, boolean large) {
        return String.format(URL_FORMAT, "logo", posId, large ? "lg.png" : "sm.png");
    }
}
