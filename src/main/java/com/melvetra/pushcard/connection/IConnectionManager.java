/*
 * Contract for connection state: a connected check, listener registration for Bluetooth and
 * internet changes, and a setter through which callers report internet status.
 */
package com.melvetra.pushcard.connection;

public interface IConnectionManager {

    enum Type {
        BT, INTERNET
    }

    interface ConnectionStateListener {

        void onConnectionStateChanged(Type type, boolean enabled);
    }

    boolean isConnected();

    void addStateListener(ConnectionStateListener listener);

    void removeStateListener(ConnectionStateListener listener);

    void setInternetConnected(boolean connected);
}
