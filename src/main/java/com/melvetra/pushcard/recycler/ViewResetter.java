/*
 * Returns a view that may carry leftover animation state to its plain look: full opacity and
 * scale, no translation or rotation, and a view animator with no interpolator or start delay.
 */
package com.melvetra.pushcard.recycler;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public final class ViewResetter {

    // Restores the default transform of a view and clears its animator settings
    public static void reset(View view) {
        ViewCompat.setAlpha(view, 1.0f);
        ViewCompat.setScaleY(view, 1.0f);
        ViewCompat.setScaleX( view, 1.0f);

        ViewCompat.setTranslationY(view, 0f);
        ViewCompat.setTranslationX(view, 0f);

        ViewCompat.setRotation(view, 0f);
        ViewCompat.setRotationY(view, 0f);
        ViewCompat.setRotationX(view, 0f);

        // Integer division rounds an odd size down, so a measured height of 101 gives a pivot of
        // 50.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);

        ViewCompat.animate(view).setInterpolator((Interpolator) null).setStartDelay(0);
    }
}
