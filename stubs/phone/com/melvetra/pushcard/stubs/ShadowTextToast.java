package com.melvetra.pushcard.stubs;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone's text toasts: Robolectric's own Toast shadow makes them with no view,
 * while a phone gives an app that targets SDK 28 the framework's text-toast view, whose
 * background the app's hint toasts borrow. This one sets that view too.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }
}
