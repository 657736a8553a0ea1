/*
 * Tracks Bluetooth and internet state and tells registered ConnectionStateListeners when either
 * changes, posting every notification to the main thread. Bluetooth starts from the default
 * adapter's state and then follows adapter broadcasts through a receiver registered in the
 * constructor. Internet starts as connected; when setInternetConnected changes it to false, a
 * connectivity receiver is registered, and it unregisters itself and sets the state back to true
 * once any network reports connected. isConnected returns true whatever the two flags hold.
 */
package com.melvetra.pushcard.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionManager implements IConnectionManager {

    private boolean internetConnected = true;
    private boolean bluetoothEnabled = true;
    private Context context;
    private Handler handler;
    /**
     * Plain list, changed by add and remove and read by the runnables posted in
     * notifyStateChanged.
     */
    private List<ConnectionStateListener> listeners;
    private InternetStateReceiver internetReceiver;

    public NetworkConnectionManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        // Bound to the main looper, so listeners run on the UI thread whichever thread reported
        // the change.
        handler = new Handler(Looper.getMainLooper());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter starts, and stays until a broadcast says otherwise,
        // as disabled.
        bluetoothEnabled = adapter != null ? adapter.isEnabled() : false;
        internetConnected = true; //we assume that internet is available and register for it only when aware that it's not connected

        // Only created here; it is registered later, by registerInternetReceiver, when internet is
        // reported lost.
        internetReceiver = new InternetStateReceiver();
        context.registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public boolean isConnected() {
        // connectivity is always reported as available
        return true;
    }

    @Override
    public void addStateListener(ConnectionStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeStateListener(ConnectionStateListener listener) {
        listeners.remove(listener);
    }

    public void setBluetoothEnabled(boolean newValue) {
        // Only a real change notifies listeners and reports device state, so repeated broadcasts
        // with the same value do nothing.
        if (bluetoothEnabled != newValue) {
            bluetoothEnabled = newValue;
            notifyStateChanged(Type.BT, bluetoothEnabled);
            AnalyticsTracker.reportDeviceState(context);
        }
    }

    @Override
    public void setInternetConnected(boolean internetConnected) {
        // Only a change goes on: a repeated false registers no second receiver, and true, which
        // normally comes from the receiver itself, registers none.
        if (this.internetConnected != internetConnected) {
            this.internetConnected = internetConnected;
            notifyStateChanged(Type.INTERNET, this.internetConnected);
            if (!this.internetConnected) {
                // For example, a true-to-false call registers the receiver; a later broadcast
                // showing a connected network unregisters it and calls back here with true,
                // notifying listeners of the recovery.
                registerInternetReceiver();
            }
        }
    }

    private void registerInternetReceiver() {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(internetReceiver, intentFilter);
    }

    private void notifyStateChanged(final Type type, final boolean enabled) {
        class StateNotifier implements Runnable {
            @Override
            public void run() {
                // The list is read when the runnable runs, while type and enabled were captured at
                // post time, so a listener added after posting still gets that earlier state.
                for (ConnectionStateListener listener : listeners) {
                    listener.onConnectionStateChanged(type, enabled);
                }
            }
        }
        handler.post(new StateNotifier());
    }

    public class BluetoothStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting from the current value means intermediate states such as turning on or off,
            // or a missing extra read as -1, leave the value unchanged, and setBluetoothEnabled
            // then does nothing.
            boolean value = bluetoothEnabled;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    value = false;
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    value = true;
                }
            }
            setBluetoothEnabled(value);
        }
    }

    public class InternetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When still disconnected the receiver stays registered and
            // setInternetConnected(false) is a no-op, as the state is already false.
            boolean connected = isNetworkConnected(context);
            if (connected) {
                // Unregistered before the state flips back to true, so the receiver is off again
                // by the time listeners are told.
                NetworkConnectionManager.this.context.unregisterReceiver(internetReceiver);
            }
            setInternetConnected(connected);
        }

        private boolean isNetworkConnected(Context context) {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityMgr != null) {
                // Any single network in the CONNECTED state counts; a missing service or network
                // array yields false.
                NetworkInfo[] networkInfos = connectivityMgr.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (NetworkInfo networkInfo : networkInfos) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

}
