/*
 * Clips the image so its top corners are rounded with a radius from resources while the bottom
 * edge stays square.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvetra.pushcard.demo.R;

public class CornersImageView extends ImageView {

    public CornersImageView(Context context) {
        this(context, null);
    }

    public CornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        float radius = getContext().getResources().getDimensionPixelSize(R.dimen.card_corners_radius);
        int width = getWidth();
        int height = getHeight();
        // Union of two corner circles, a top strip between them and a body below; with width 100
        // and radius 8, the circles sit at (8,8) and (92,8), the strip spans x 8 to 92, and the
        // body starts at y 8.
        path.addCircle(radius, radius, radius, Path.Direction.CW);
        path.addCircle(width - radius, radius, radius, Path.Direction.CW);
        path.addRect(new RectF(radius, 0, width - radius, radius), Path.Direction.CW);
        path.addRect(new RectF(0, radius, width, height), Path.Direction.CW);
        // Clipping before super.onDraw makes the image draw only inside the path.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
