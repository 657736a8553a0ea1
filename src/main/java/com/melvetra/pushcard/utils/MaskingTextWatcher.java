/*
 * Re-masks an editable text after every change. Each change is run through a new MaskFormatter
 * that inserts literals instead of reading them and pads with char 1. The padding is cut off
 * before the result is written back. A rejected character is deleted instead.
 */
package com.melvetra.pushcard.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import java.text.ParseException;

public class MaskingTextWatcher implements TextWatcher {

    private String mask;
    /**
     * Last text this watcher wrote. Writing it re-enters afterTextChanged, and the equality check
     * ends that loop.
     */
    String prevInput = "";

    public MaskingTextWatcher(String mask){
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String mask = this.mask;
        String input = s.toString();
        if (input.equals(prevInput))
            return;

        MaskFormatter maskFormatter;
        try {
            maskFormatter = new MaskFormatter(mask);
            maskFormatter.setAllowInvalid(false);
            maskFormatter.setPlaceholder((char)1);
            input = maskFormatter.format(input);
            try {
                // Keeps the text before the first pad char and drops a trailing mask literal at
                // that position. E.g. mask "##-##" and input "12" format to "12-" plus two pads,
                // cut to "12-", then trimmed to "12". A full input has no pad, so substring throws
                // and the catch keeps the whole formatted text.
                input = input.substring(0, input.indexOf((char) 1));
                if (input.charAt(input.length() - 1) ==  mask.charAt(input.length() - 1))
                    input = input.substring(0, input.length() - 1);
            }
            catch (Exception e) { Log.e(getClass().getSimpleName(), "ooops");}
            prevInput = input;
            s.replace(0, s.length(), input);
        } catch (ParseException pe) {

            // Removes the rejected char at its reported offset and writes back. That triggers
            // another pass on the shorter text, since prevInput is not updated here.
            input = removeCharAt(input, pe.getErrorOffset());
            s.replace(0, s.length(), input);
        }
    }

    public static String removeCharAt(String s, int pos) {
        return s.substring(0, pos) + s.substring(pos + 1);
    }
}
