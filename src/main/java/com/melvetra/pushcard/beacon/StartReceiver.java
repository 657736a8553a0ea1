/*
 * Starts the beacon scanning service when a broadcast arrives, but only after the stored
 * user-started flag has been set.
 */
package com.melvetra.pushcard.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetra.pushcard.utils.CommonUtils;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag defaults to false, so nothing starts until it has been written as true.
        if (CommonUtils.getPreferences(context).getBoolean("com.melvetra.pushcard.preferences.IS_USER_STARTED", false)) {
            context.startService(new Intent(context, BeaconScanningService.class));
        }
    }
}
