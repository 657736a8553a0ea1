package com.melvetra.pushcard.recycler;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Each call below passes fixed values; the two calls using measured size get 0 if the view has not
 * been measured yet.
 */
public final class ViewResetter {

    // Restores the default transform of a view and clears its animator settings
    public static void reset(View view) {
        ViewCompat.c(view, 1.0f);
        ViewCompat.h(view, 1.0f);
        ViewCompat.g( view, 1.0f);

        ViewCompat.b(view, 0f);
        ViewCompat.a(view, 0f);

        ViewCompat.d(view, 0f);
        ViewCompat.f(view, 0f);
        ViewCompat.e(view, 0f);

        // Integer division of the measured size, e.g. a height of 101 gives 50.
        ViewCompat.j(view, view.getMeasuredHeight() / 2);
        ViewCompat.i(view, view.getMeasuredWidth() / 2);

        ViewCompat.n(view).a((Interpolator) null).b(0);
    }
}
