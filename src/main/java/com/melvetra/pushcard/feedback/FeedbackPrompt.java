package com.melvetra.pushcard.feedback;

/**
 * Decides when the rating prompt is shown: once, after the app has been launched a few times.
 */
public interface FeedbackPrompt {

    /**
     * True while the prompt has not been shown yet.
     */
    boolean isPending();

    /**
     * Counts a launch towards the prompt.
     */
    void handlePending();

    boolean shouldShow();

    void recordShown();
}
