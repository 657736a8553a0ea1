/*
 * Process-wide collector of debug data. Callers record server requests and beacon scans, and these
 * are kept in two lists whether or not anyone listens. When the hub is enabled and a listener is
 * set, each new item is also passed to the listener on the main thread through a Handler.
 * getInstance creates the one instance on first call, and the getters return the live lists, so a
 * caller that wants a snapshot copies them, as DebugInfoActivity does.
 */
package com.melvetra.pushcard.debug;

import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.Request;

import java.util.ArrayList;
import java.util.List;

public class DebugInfoHub {

    private static DebugInfoHub instance;

    private boolean enabled = false;
    private Listener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread added
     * the item.
     */
    private Handler handler;

    private List<Request> serverEvents = new ArrayList<>();
    private List<List<BeaconInfo>> beaconScans = new ArrayList<>();

    public interface Listener {
        void onServerEvent(Request event);
        void onBeaconsScanned(List<BeaconInfo> scanned);
    }

    public static DebugInfoHub getInstance() {
        if (instance == null) {
            instance = new DebugInfoHub();
        }
        return instance;
    }

    private DebugInfoHub() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void addServerEvent(final Request event) {
        serverEvents.add(event);
        // Only the notification depends on enabled and listener; the item was stored on the line
        // before. The runnable reads the listener field when it runs, not when it was posted.
        if (enabled && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onServerEvent(event);
                }
            });
        }
    }

    public void addBeaconScan(final List<BeaconInfo> scan) {
        // Same store-then-notify rule as addServerEvent, for a whole scan at once.
        beaconScans.add(scan);
        if (enabled && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBeaconsScanned(scan);
                }
            });
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public List<Request> getServerEvents() {
        return serverEvents;
    }

    public List<List<BeaconInfo>> getBeaconScans() {
        return beaconScans;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
