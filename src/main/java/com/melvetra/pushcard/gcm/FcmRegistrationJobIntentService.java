/*
 * Job service for queued registration work; its handler is empty, so each enqueued intent
 * completes without any effect.
 */
package com.melvetra.pushcard.gcm;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class FcmRegistrationJobIntentService extends JobIntentService {

    private static final String TAG = MyFirebaseInstanceIdService.class.getSimpleName();

    @Override
    protected void onHandleWork(Intent intent) {

    }
}
