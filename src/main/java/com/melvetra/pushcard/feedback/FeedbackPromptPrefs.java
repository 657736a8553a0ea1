/*
 * Implements FeedbackPrompt over shared preferences with a launch counter that only grows and a
 * shown flag that flips once.
 */
package com.melvetra.pushcard.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvetra.pushcard.utils.CommonUtils;

/**
 * Keeps the launch count and whether the rating prompt was shown in the app's preferences.
 */
public class FeedbackPromptPrefs implements FeedbackPrompt {

    private static final String LAUNCHES = "com.melvetra.pushcard.preferences.FEEDBACK_LAUNCHES";
    private static final String SHOWN = "com.melvetra.pushcard.preferences.FEEDBACK_SHOWN";
    /**
     * After three calls to handlePending, shouldShow turns true as long as recordShown was never
     * called.
     */
    private static final int LAUNCHES_BEFORE_PROMPT = 3;

    private final SharedPreferences preferences;

    public FeedbackPromptPrefs(Context context) {
        preferences = CommonUtils.getPreferences(context);
    }

    @Override
    public boolean isPending() {
        return !preferences.getBoolean(SHOWN, false);
    }

    @Override
    public void handlePending() {
        // Increments on every call, also after the prompt was shown; apply writes in the
        // background, but the new value reads back at once.
        preferences.edit().putInt(LAUNCHES, preferences.getInt(LAUNCHES, 0) + 1).apply();
    }

    @Override
    public boolean shouldShow() {
        return isPending() && preferences.getInt(LAUNCHES, 0) >= LAUNCHES_BEFORE_PROMPT;
    }

    @Override
    public void recordShown() {
        // Once this is set, isPending and shouldShow return false from then on, since nothing
        // shown here clears it.
        preferences.edit().putBoolean(SHOWN, true).apply();
    }
}
