/*
 * Turns a short duration such as "15h" into localized text: the number before the unit letter is
 * parsed, a word form for that count is picked from a unit-specific string array, and the result
 * is placed into one of two timeout messages, chosen by whether a positive discount is given.
 */
package com.melvetra.pushcard.utils;

import android.content.Context;

import com.melvetra.pushcard.demo.R;

public class TimeFormatter {

    public static String formatTimeLeft(String time, int discount, Context context) {
        StringBuilder builder = new StringBuilder();
        int digitValue;
        String[] measures;
        // Units are tested in the order d, h, m, and s is assumed otherwise; a string with none of
        // these letters makes indexOf return -1 and substring throw, and a non-numeric prefix
        // makes parseInt throw.
        if (time.contains("d")) {
            digitValue = Integer.parseInt(time.substring(0, time.indexOf('d')));
            measures = context.getResources().getStringArray(R.array.days);
        } else if (time.contains("h")) {
            digitValue = Integer.parseInt(time.substring(0, time.indexOf('h')));
            measures = context.getResources().getStringArray(R.array.hours);
        } else if (time.contains("m")) {
            digitValue = Integer.parseInt(time.substring(0, time.indexOf('m')));
            measures = context.getResources().getStringArray(R.array.mins);
        } else {
            digitValue = Integer.parseInt(time.substring(0, time.indexOf('s')));
            measures = context.getResources().getStringArray(R.array.seconds);
        }

        // Plural form: [0] for one, [1] for two to four, [2] for the rest
        int lastDigit = digitValue % 10;
        // 5–20 of each hundred always take the plural form, so 11–14 never match on their last
        // digit. Examples: 21 takes [0], 12 and 112 take [2], 23 takes [1].
        String measure = digitValue % 100 > 4 && digitValue % 100 < 21 ? measures[2]
                : lastDigit == 1 ? measures[0] : lastDigit > 1 && lastDigit < 5 ? measures[1] : measures[2];

        builder.append(digitValue);
        builder.append(" ");
        builder.append(measure);

        // A positive discount fills the first format argument and the duration text the second;
        // zero or less uses the format without a value.
        return discount > 0 ? context.getResources().getString(R.string.vip_discount_timeout_with_value, discount, builder.toString()) :
                context.getResources().getString(R.string.vip_discount_timeout, builder.toString());
    }
}
