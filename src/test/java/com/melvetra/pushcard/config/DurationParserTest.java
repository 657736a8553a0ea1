/*
 * Checks that DurationParser.parseDuration adds up day, hour, minute and second parts into
 * milliseconds; 1d2h30m15s gives 86,400,000 + 7,200,000 + 1,800,000 + 15,000 = 95,415,000.
 */
package com.melvetra.pushcard.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationParserTest {

    @Test
    public void sumsUnitsInOrder() {
        assertEquals(95_415_000L, DurationParser.parseDuration("1d2h30m15s"));
        assertEquals(3_600_000L, DurationParser.parseDuration("60m0s"));
        assertEquals(45_000L, DurationParser.parseDuration("45s"));
    }

    @Test
    public void longDurationsDoNotOverflow() {
        // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the result must
        // be kept as a long throughout.
        assertEquals(30L * 24 * 60 * 60 * 1000, DurationParser.parseDuration("30d"));
    }
}
