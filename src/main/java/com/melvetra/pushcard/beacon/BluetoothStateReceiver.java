package com.melvetra.pushcard.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * When Bluetooth comes on, scanning starts again as at boot.
 */
public class BluetoothStateReceiver extends StartReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
            super.onReceive(context, intent);
        }
    }
}
