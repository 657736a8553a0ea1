/*
 * Callback for code that reloads after a lost connection returns.
 */
package com.melvetra.pushcard.connection;

public interface ConnectionRestoreListener {

    void onConnectionRestored();
}
