/*
 * Crops a bitmap into a circular image. The source is first scaled to cover a square whose side is
 * its width rounded down to an even number. That scaled bitmap is then painted through a shader as
 * a filled circle onto a new ARGB_4444 bitmap.
 */
package com.melvetra.pushcard.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class CircleBitmapUtils {
    public static Bitmap toCircle(Bitmap source)
    {
        if (source == null) return null;

        final int radius = source.getWidth() / 2;
        // Shifting the halved width back up rounds odd widths down, e.g. width 101 gives radius 50
        // and side 100.
        final int sideSize = radius << 1;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap scaledSrc = scaleCover(source, sideSize);
        BitmapShader shader = new BitmapShader(scaledSrc,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(
                sideSize, sideSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        // The shader is anchored at the origin, so the circle shows the top-left square of the
        // scaled image, not its centre.
        canvas.drawCircle(radius, radius,
                radius,
                paint);

        return output;
    }
    /**
     * Fits the width to the side while keeping the aspect ratio. If that leaves the image too
     * short, it fits the height instead. E.g. a 200x100 source with side 200 gets height 100 <
     * 200, so width becomes 200*200/100 = 400 and height 200.
     */
    private static Bitmap scaleCover(Bitmap source,int minSideSize)
    {
        int width = minSideSize;
        int height = source.getHeight() * minSideSize / source.getWidth();
        if (height < minSideSize) {
            width = minSideSize * minSideSize / height;
            height = minSideSize;
        }

        Bitmap res = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(res);
        canvas.drawBitmap(source,
                new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, width, height),
                new Paint(Paint.ANTI_ALIAS_FLAG));
        return res;
    }
}
