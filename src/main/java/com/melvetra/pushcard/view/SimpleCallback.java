/*
 * Single-method callback with no arguments or result, signalling an action.
 */
package com.melvetra.pushcard.view;

public interface SimpleCallback {

    void onAction();

}
