/*
 * Converts compact duration strings into milliseconds for config intervals.
 */
package com.melvetra.pushcard.config;

public final class DurationParser {

    /**
     * Parses durations such as "1d2h30m15s" into milliseconds.
     */
    public static long parseDuration(final String duration) {

        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        int lastPos = 0;

        // Units are read in the fixed order d, h, m, s, each number running from just after the
        // previous unit found up to this unit's first letter, and absent units stay zero. For
        // "60m0s": minutes = "60", lastPos = 3, seconds = "0", total 3,600,000 ms.
        if (duration.contains("d")) {
            days = Integer.valueOf(duration.substring(lastPos, duration.indexOf("d")));
            lastPos = duration.indexOf("d") + 1;
        }
        if (duration.contains("h")) {
            hours = Integer.valueOf(duration.substring(lastPos, duration.indexOf("h")));
            lastPos = duration.indexOf("h") + 1;
        }
        if (duration.contains("m")) {
            minutes = Integer.valueOf(duration.substring(lastPos, duration.indexOf("m")));
            lastPos = duration.indexOf("m") + 1;
        }
        if (duration.contains("s")) {
            seconds = Integer.valueOf(duration.substring(lastPos, duration.indexOf("s")));
        }

        // "1d2h30m15s" = 86,400,000 + 7,200,000 + 1,800,000 + 15,000 = 95,415,000 ms.
        return days * 24L * 60 * 60 * 1000 +
                hours * 60 * 60 * 1000 +
                minutes * 60 * 1000 +
                seconds * 1000;
    }
}
