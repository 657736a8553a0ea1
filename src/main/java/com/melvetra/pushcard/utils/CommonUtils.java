/*
 * Static helpers: null-safe string and equality checks, dip-to-pixel conversion, and a token
 * stored in private preferences named after the package. Also a device id derived from ANDROID_ID,
 * whole-stream reading and best-effort directory creation. Pixel conversion relies on the display
 * density read once from the application instance.
 */
package com.melvetra.pushcard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.melvetra.pushcard.PushCardApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Random;
import java.util.UUID;

public final class CommonUtils {

    /**
     * Set when the class loads, so the application instance must already exist at first use, and
     * later density changes are not seen.
     */
    public static float density = 1;

    static {
        density = PushCardApplication.getInstance().getResources().getDisplayMetrics().density;
    }


    public static boolean equalsSafe(Object obj1, Object obj2)
    {
        return ( obj1 == null && obj2 == null ) ||
                (obj1 != null && obj1.equals(obj2));
    }

    public static int toPixels(float dipValue) {
        // Rounds up so small sizes do not collapse to 0, e.g. 1.5 dp at density 2.0 gives 3 and
        // 0.3 dp at density 1.5 gives ceil(0.45) = 1.
        return dipValue == 0 ? 0 : (int) Math.ceil(density * dipValue);
    }

    public static String nullToEmpty(String source)
    {
        return source == null ? "" : source;
    }

    public static boolean isEmpty(String source)
    {
        return nullToEmpty(source).length() == 0;
    }

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(),
                Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return getPreferences(context).getString("com.melvetra.pushcard.preferences.TOKEN", null);
    }

    public static void saveToken(Context context, String token) {
        getPreferences(context).edit().putString("com.melvetra.pushcard.preferences.TOKEN", token).apply();
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            androidId = String.valueOf(new Random().nextDouble());
        }

        // Both UUID halves are built only from the string's hash code. The id is stable while
        // ANDROID_ID is, but the random fallback gives a different id on every call.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) androidId.hashCode() << 32) | androidId.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    public static String readAll(InputStream in) throws IOException {
        StringBuilder str = new StringBuilder();
        LineNumberReader r = null;
        try {
            r = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
            String l;
            // readLine strips line terminators and none are re-added, so "a\nb" reads as "ab".
            // Closing the reader also closes the given stream.
            while ((l = r.readLine()) != null) {
                str.append(l);
            }
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ignored) {
                }
            }
        }
        return str.toString();
    }

    /**
     * Any failure, including a path that cannot be created, is swallowed. Callers must check the
     * directory themselves.
     */
    public static void ensureDirectory(String folder) {
        try {
            if (!(new File(folder).exists())) {
                (new File(folder)).mkdirs();
            }
        } catch (Exception ignored) {
        }
    }

}
