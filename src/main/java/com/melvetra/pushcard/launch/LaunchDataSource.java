package com.melvetra.pushcard.launch;

import com.melvetra.pushcard.entities.Result;

/**
 * LaunchDataSource is an interface which provides the token, terms of use, a counter value and the first launch flag.
 */
public interface LaunchDataSource {
    /**
     * Returns device token.
     *
     * @return device token if it exists already or fetches new one
     */
    Result<String> getToken();

    /**
     * Returns the terms of use text. On success LaunchLoader stores it in preferences.
     */
    Result<String> getTermsOfUse();

    /**
     * Loads a counter value from the server.
     *
     * @return the loaded value
     */
    Result<Integer> getVersion();

    /**
     * Checks if the application is launched for the first time
     *
     * @return true if the application is launched for the first time, false otherwise
     */
    boolean isFirstLaunch();
}
