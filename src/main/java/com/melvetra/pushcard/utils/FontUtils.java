/*
 * Loads Roboto typefaces from the app's assets on first request and caches each one per FontType
 * in a static EnumMap, so later requests reuse the same Typeface.
 */
package com.melvetra.pushcard.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

public final class FontUtils {
    /**
     * Shared by all callers without locking, and entries are kept for the life of the process.
     */
    private static Map<FontType,Typeface> fontCache =
            new EnumMap<>(FontType.class);
    public static Typeface getTypeface(Context ctx, FontType fontType)
    {
        String fontPath = fontType.getPath();
        Typeface typeface = fontCache.get(fontType);
        if(typeface == null)
        {
            // A missing asset file makes createFromAsset throw, and nothing is cached for that
            // type.
            typeface = Typeface.createFromAsset(ctx.getAssets(), fontPath);
            fontCache.put(fontType,typeface);
        }
        return typeface;
    }
    public FontUtils()
    {

    }
    public enum FontType
    {
        ROBOTO_REGULAR("fonts/Roboto-Regular.ttf"),
        ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf"),
        ROBOTO_CONDENSED("fonts/Roboto-Condensed.ttf"),
        ROBOTO_BOLD("fonts/Roboto-Bold.ttf"),
        ROBOTO_LIGHT("fonts/Roboto-Light.ttf");
        private final String path;

        FontType(String path) {
            this.path = path;
        }

        public String getPath()
        {
            return path;
        }

    }
}
