/*
 * Receives Firebase token-refresh callbacks and only passes them to the base class, so a new token
 * triggers nothing here.
 */
package com.melvetra.pushcard.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseInstanceIdService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
