package com.melvetra.pushcard.beacon;

import android.content.Context;

import com.melvetra.pushcard.utils.FileLogger;

import hirondelle.date4j.DateTime;

/**
 * Writes the beacon events (compute and discount answers) to the app's log file.
 */
public class BeaconLogger {

    private static final String TAG = "Beacons";

    public BeaconLogger(Context context) {
    }

    public void log(String message, DateTime time) {
        FileLogger.debug(TAG, time.format("YYYY-MM-DD hh:mm:ss") + " " + message);
    }
}
