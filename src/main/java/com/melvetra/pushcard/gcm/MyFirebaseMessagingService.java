/*
 * Handles incoming Firebase messages. Each message's data and notification body go first to
 * LocationService. Only messages it does not take, and that carry a notification payload, become a
 * system notification. showNotification posts that notice while holding a partial wake lock, and a
 * tap on it opens the main activity.
 */
package com.melvetra.pushcard.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.location.LocationService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a notification payload has no body. LocationService still gets its
        // data; otherwise nothing is shown for it.
        try {
            String body = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
            // Both notices below post to this channel, which may not exist yet in this process.
            LocationService.createNotificationChannel(this);
            remoteMessage.getNotification();

            // A true result means LocationService has handled the message, so no generic
            // notification is shown for it.
            if (LocationService.handlePushMessage(remoteMessage.getData(), body)) {
                return;
            }
            if (remoteMessage.getNotification() != null) {
                showNotification(body);
            }
        } catch (NullPointerException e) {
            // A null anywhere in the payload or in the calls above drops the message after its
            // stack trace is logged.
            e.printStackTrace();
        }

    }

    private void showNotification(String message) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running, though not the screen, while the notification
        // is built and posted.
        PowerManager.WakeLock pl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        pl.acquire();

        Intent intent = new Intent(this, PushcardMainActivity.class);
        // CLEAR_TOP reuses an existing main activity in the task and closes any activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Pushcard")
                .setContentTitle(getBaseContext().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // Devices on Android 6.0 or later get a separate notification icon and a tint color; older
        // ones use the product icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setSmallIcon(R.mipmap.icon_notification);
            notificationBuilder.setColor(0xFFF6314D);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.product_icon);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 means each new notice replaces the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        pl.release();
    }

}
