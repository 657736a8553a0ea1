/*
 * Reports each connectivity change to the app: it looks up the active network and passes one
 * connected flag to the connection manager held by the application object.
 */
package com.melvetra.pushcard.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvetra.pushcard.AppComponent;

/**
 * Tells the connection manager whether a network is connected whenever connectivity changes.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no default network exists; that case and a network that is present but not
        // connected both count as disconnected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ((AppComponent) context.getApplicationContext()).getConnectionManager()
                .setInternetConnected(network != null && network.isConnected());
    }
}
