package com.melvetra.pushcard.profile.register;

import android.content.Context;

import com.melvetra.pushcard.entities.Result;

import hirondelle.date4j.DateTime;

/**
 * Service for the registration steps.
 */
public interface RegisterService {

    /**
     * Adds a listener for registration results.
     */
    void addListener(Listener listener);

    /**
     * Removes a listener for registration results.
     */
    void removeListener(Listener listener);

    /**
     * Requests authorization code to the specified phone number.
     */
    void sendCode(String phoneNumber);

    /**
     * Validates specified code.
     */
    void verifyCode(String code);

    /**
     * Sets member's birth date.
     */
    void setBirthDate(DateTime birthDate);

    /**
     * Sets member's gender.
     */
    void setGender(String gender);

    /**
     * Sets member's first name and surname.
     */
    void setName(String firstName, String surname);

    /**
     * Returns next step activity.
     */
    Class<?> getNextStep(Context context);

    /**
     * Listener on Register's results.
     */
    interface Listener {

        /**
         * Called before a request is sent.
         */
        void onRequestStarted();

        /**
         * Called on the main thread after each request with its outcome. Every listener registered
         * at delivery time receives it, whichever step sent the request.
         */
        void onResult(Result<Boolean> result);
    }
}
