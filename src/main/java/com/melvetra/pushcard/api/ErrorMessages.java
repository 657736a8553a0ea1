/*
 * Maps backend error codes to Android string resource IDs for user-facing messages. A static table
 * filled once at class load holds the known codes, and getErrorResId returns the generic
 * other_error resource for any code missing from it.
 */
package com.melvetra.pushcard.api;

import com.melvetra.pushcard.demo.R;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
    private static Map<String, Integer> messages = new HashMap<>();

    static {
        messages.put("PLATFORM_REQUIRED",   R.string.other_error);
        messages.put("NETWORK_UNAVAILABLE", R.string.network_unavailable);
        messages.put("LOW_CONNECTION",      R.string.network_unavailable);
        messages.put("PARSER_EXCEPTION",    R.string.other_error);
        messages.put("EMPTY_NAME",          R.string.error_empty_name);
        messages.put("BAD_TEL",             R.string.error_bad_tel);
        messages.put("BAD_SMS",             R.string.error_bad_sms);
        messages.put("BAD_EMAIL",           R.string.error_bad_email);
    }

    /**
     * Several codes share a message: NETWORK_UNAVAILABLE and LOW_CONNECTION give the same text,
     * and an unknown code gives the same as PARSER_EXCEPTION.
     */
    public static Integer getErrorResId(String errorCode) {
        if (messages.containsKey(errorCode)) {
            return messages.get(errorCode);
        } else {
            return R.string.other_error;
        }
    }
}
