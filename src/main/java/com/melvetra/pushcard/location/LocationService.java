/*
 * Runs an Android location service that, during daytime, asks the API client for the nearest promo
 * or discount to each new location fix and posts a notification for it. It also offers static
 * helpers that turn push message data into the same notifications and read the intent extras back
 * out. startLocationTracking registers a listener, and the listener hands each fix to
 * queryNearestObjects. That method runs the lookup on a background handler and sends a result to
 * notifyNearbyPromo or notifyNearbyDiscount, which build the text and call showNotification. The
 * static isTracking and lastLocation are shared across instances, and lastLocation is read back
 * through LocationBinder.
 */
package com.melvetra.pushcard.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.api.PushCardApiClient;
import com.melvetra.pushcard.deeplink.DeepLinkManager;
import com.melvetra.pushcard.deeplink.NotificationLogger;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.NearestObjectInfo;
import com.melvetra.pushcard.entities.api.PushApiImpl;
import com.melvetra.pushcard.utils.DistanceUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

public class LocationService extends Service {
    /**
     * Static, so it lives as long as the process rather than one service instance; only
     * startLocationTracking sets or clears it.
     */
    private static boolean isTracking = false;

    /**
     * onBind hands out this one binder on every bind.
     */
    private LocationBinder binder = new LocationBinder();
    /**
     * Set in startLocationTracking before the listener is registered, so it is never null when
     * queryNearestObjects posts to it.
     */
    private Handler queryHandler;

    /**
     * Written by the listener on every fix, even outside daytime hours, and seeded by
     * getLastKnownLocation at setup; null until either one yields a value.
     */
    private static Location lastLocation;

    /**
     * Replaced on each tracking setup and used only on the queryHandler thread.
     */
    private PushCardApiClient nearestSearcher;

    /**
     * Every start command calls startLocationTracking, and repeats return early once isTracking is
     * set; START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocationTracking();
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel(this);
        // The remainder keeps the id in 0 to 9999; for example a clock reading ending in 123456
        // gives 3456.
        final int notification_id = (int) (System.currentTimeMillis() % 10000);

        // Only API 26 and above start in the foreground, on the channel created above.
        if (Build.VERSION.SDK_INT >= 26) {
            final String CHANNEL_ID = "Pushcard";
            Notification notification = new Notification.Builder(this, CHANNEL_ID).build();
            startForeground(notification_id, notification);
        }
    }

    /**
     * This returns false only when a required key is missing or the version is unsupported. It
     * returns true even for an unknown type or an empty id, when no notification is shown.
     * body becomes the notification text.
     */
    public static boolean handlePushMessage(Map<String, String> data, String body) {
        if(!data.containsKey("id") || !data.containsKey("type") || !data.containsKey("pos_id") || !data.containsKey("version")) return false;
        if(!isSupportedVersion(data.get("version"))) return false;
        Intent intent = null;
        Map<String, Object> analytics = null;
        String type = data.get("type");
        if("discount".equals(type)) {
            // The final false stores extraFromGeo as false, so isFromGeo tells these apart from
            // nearby notifications.
            intent = buildDiscountIntent(data.get("pos_title"), data.get("discount_value"), data.get("id"), data.get("pos_id"), false);
            analytics = buildDiscountAnalytics(data.get("pos_title"), data.get("discount_value"));
        }else if("promo".equals(type)) {
            intent = buildPromoIntent(data.get("pos_title"), data.get("promo_title"), data.get("id"), data.get("pos_id"), false);
            analytics = buildPromoAnalytics(data.get("pos_title"), data.get("promo_title"));
        }
        if(intent != null && analytics != null) {
            showNotification(body, intent, analytics);
        }
        return true;
    }

    /**
     * Only the exact string "1" passes; null, "2" or "1.0" return false, and both intent builders
     * write "1".
     */
    public static boolean isSupportedVersion(String apiVersion) {
        if(!"1".equals(apiVersion)) return false;
        return true;
    }

    /**
     * An intent without a "version" extra gives null here and so false.
     */
    public static boolean isSupportedVersion(Intent intent) {
        return isSupportedVersion(intent.getStringExtra("version"));
    }

    /**
     * This matches only a notification whose extraId hashes the same as id, because
     * showNotification keys by extraId and not by the text.
     */
    public static void cancelNotification(String id) {
        // Uses the same Math.abs of the hash as showNotification, so both compute one id for the
        // same string; a null id throws NullPointerException.
        NotificationManager notificationManager = (NotificationManager) PushCardApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(Math.abs(id.hashCode()));
    }

    public static boolean isDiscountIntent(Intent intent) {
        // Reads the extraType written by the builders or by copyExtras; a missing extra gives
        // false.
        return "discount".equals(intent.getStringExtra("extraType"));
    }

    public static boolean isPromoIntent(Intent intent) {
        return "promo".equals(intent.getStringExtra("extraType"));
    }

    public static String getExtraId(Intent intent) {
        return intent.getStringExtra("extraId");
    }

    public static String getExtraPosId(Intent intent) {
        return intent.getStringExtra("extraPosId");
    }

    public static boolean isFromGeo(Intent intent) {
        return intent.getBooleanExtra("extraFromGeo", false);
    }

    /**
     * Maps raw push keys (type, id, pos_id and the optional titles) onto the extra keys that this
     * class's getters read. Nothing is written and false is returned if any of the four required
     * keys is missing. Optional keys are copied only when present, so the has*Extra checks stay
     * false for absent ones. extraFromGeo is not set, so isFromGeo reads false. The version is
     * copied unchanged, so isSupportedVersion on toIntent checks the push's own version.
     */
    public static boolean copyExtras(Intent fromIntent, Intent toIntent) {
        if(!fromIntent.hasExtra("id") || !fromIntent.hasExtra("type") || !fromIntent.hasExtra("pos_id") || !fromIntent.hasExtra("version")) return false;
        toIntent.putExtra("extraType", fromIntent.getStringExtra("type"));
        toIntent.putExtra("extraId", fromIntent.getStringExtra("id"));
        toIntent.putExtra("extraPosId", fromIntent.getStringExtra("pos_id"));
        if(fromIntent.hasExtra("pos_title")) {
            toIntent.putExtra("extraTitle", fromIntent.getStringExtra("pos_title"));
        }
        if(fromIntent.hasExtra("discount_value")) {
            toIntent.putExtra("extraValue", fromIntent.getStringExtra("discount_value"));
        }
        if(fromIntent.hasExtra("promo_title")) {
            toIntent.putExtra("extraLabelAnalytics", fromIntent.getStringExtra("promo_title"));
        }
        toIntent.putExtra("version", fromIntent.getStringExtra("version"));
        return true;
    }

    /**
     * Returns null for a null or empty promoId, and showNotification then does nothing with it.
     * CLEAR_TOP finishes any activities above an existing PushcardMainActivity in the task rather
     * than stacking a new one above them.
     */
    private static Intent buildPromoIntent(String posTitle, String promoLabel, String promoId, String posId, boolean fromGeo) {
        if(TextUtils.isEmpty(promoId)) return null;
        Intent intent = new Intent(PushCardApplication.getInstance(), PushcardMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extraType", "promo");
        intent.putExtra("extraId", promoId);
        intent.putExtra("extraPosId", posId);
        intent.putExtra("extraFromGeo", fromGeo);
        intent.putExtra("extraLabelAnalytics", promoLabel);
        intent.putExtra("extraTitle", posTitle);
        intent.putExtra("version", "1");
        return intent;
    }

    /**
     * Null or empty values are left out, so the map can be empty; it goes unchanged to
     * AnalyticsTracker in showNotification.
     */
    private static Map<String, Object> buildPromoAnalytics(String posTitle, String promoLabel) {
        Map<String, Object> properties = new ArrayMap<>();
        if(!TextUtils.isEmpty(posTitle)) {
            properties.put("Brand name", posTitle);
        }
        if(!TextUtils.isEmpty(promoLabel)) {
            properties.put("Offer name", promoLabel);
        }
        return properties;
    }

    /**
     * Same shape as buildPromoIntent, but it carries extraValue instead of extraLabelAnalytics and
     * returns null for an empty discountId.
     */
    private static Intent buildDiscountIntent(String posTitle, String discountValue, String discountId, String posId, boolean fromGeo) {
        if(TextUtils.isEmpty(discountId)) return null;
        Intent intent = new Intent(PushCardApplication.getInstance(), PushcardMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extraType", "discount");
        intent.putExtra("extraId", discountId);
        intent.putExtra("extraPosId", posId);
        intent.putExtra("extraFromGeo", fromGeo);
        intent.putExtra("extraTitle", posTitle);
        intent.putExtra("extraValue", discountValue);
        intent.putExtra("version", "1");
        return intent;
    }

    /**
     * Keys mirror the promo map except for "Discount", which carries the value string as given.
     */
    private static Map<String, Object> buildDiscountAnalytics(String posTitle, String discountValue) {
        Map<String, Object> properties = new ArrayMap<>();
        if(!TextUtils.isEmpty(posTitle)) {
            properties.put("Brand name", posTitle);
        }
        if(!TextUtils.isEmpty(discountValue)) {
            properties.put("Discount", discountValue);
        }
        return properties;
    }

    /**
     * Returns silently for a null intent or a missing or empty extraId. The hash of extraId serves
     * as both the request code and the notification id. A second notification for the same id
     * therefore replaces the first, and FLAG_CANCEL_CURRENT cancels the earlier PendingIntent so
     * the tap opens the newest extras. Both the push and the nearby paths go through here.
     */
    public static void showNotification(String text, Intent intent, Map<String, Object> analyticsProperties) {
        if(intent == null || TextUtils.isEmpty(intent.getStringExtra("extraId"))) return;
        String discountId = intent.getStringExtra("extraId");

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                PushCardApplication.getInstance(),
                Math.abs(discountId.hashCode()), // requestcode
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PushCardApplication.getInstance(), "Pushcard")
                .setContentTitle((CharSequence) PushCardApplication.getInstance().getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(resultPendingIntent);
        // API 23 and later get the separate notification icon tinted with this colour; older
        // versions use the product icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setSmallIcon(R.mipmap.icon_notification);
            notificationBuilder.setColor(0xFFF6314D);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.product_icon);
        }
        NotificationManager mNotificationManager = (NotificationManager) PushCardApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The "Send geo push" event is tracked for every call that gets past the guard, including
        // those from handlePushMessage, before the notification is posted.
        AnalyticsTracker.trackEventWithProps(PushCardApplication.getInstance(), "Send geo push", analyticsProperties);
        mNotificationManager.notify(Math.abs(discountId.hashCode()), notificationBuilder.build());
    }

    /**
     * Below API 26 this does nothing. The id "Pushcard" must match the channel given to
     * showNotification and onCreate. Calling it again with the same id does not create a second
     * channel.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
         NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String id = "Pushcard";
        CharSequence name = "Pushcard";
        String description = "Pushcard";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setDescription(description);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * The has*Extra checks tell an absent key from one stored with a null value, which the
     * matching getter cannot do.
     */
    public static boolean hasTitleExtra(Intent intent) {
        return intent.hasExtra("extraTitle");
    }

    /**
     * Returns null when the extra is absent.
     */
    public static String getExtraTitle(Intent intent) {
        return intent.getStringExtra("extraTitle");
    }

    public static String getExtraType(Intent intent) {
        return intent.getStringExtra("extraType");
    }

    public static boolean hasLabelAnalyticsExtra(Intent intent) {
        return intent.hasExtra("extraLabelAnalytics");
    }

    public static String getExtraLabelAnalytics(Intent intent) {
        return intent.getStringExtra("extraLabelAnalytics");
    }

    /**
     * Set by buildDiscountIntent, or by copyExtras when the push had discount_value.
     */
    public static boolean hasValueExtra(Intent intent) {
        return intent.hasExtra("extraValue");
    }

    public static String getExtraValue(Intent intent) {
        return intent.getStringExtra("extraValue");
    }

    public void startLocationTracking() {
        // Without fine location permission nothing is set up, and the next start command checks
        // again.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // The static flag allows one tracking setup per process. It is set before a provider is
        // found and cleared again when the setup fails, so a later start retries. A missing
        // permission returns before the flag is set, so a later start retries too.
        if (isTracking) {
            return;
        }
        isTracking = true;
        nearestSearcher = new PushCardApiClient(getApplicationContext(), new PushApiImpl());
        // The thread is quit only in the catch below; after a successful setup it keeps serving
        // queryNearestObjects.
        HandlerThread handlerThread = new HandlerThread("NearestObjectsCheckQueue");
        handlerThread.start();
        queryHandler = new Handler(handlerThread.getLooper());
        // Every failure here, including the IOException for no provider, leaves tracking off until
        // the next start command.
        try {
            final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            String provider = null;
            // GPS is preferred, and the network provider is used only when GPS is disabled.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if(provider == null) throw new IOException("No provider was found");

            // Updates come at most every 1000 ms and only after 500 m of movement. This overload
            // delivers callbacks on the calling thread's looper, the main thread when reached from
            // onStartCommand, which is why the lookup is posted to queryHandler.
            locationManager.requestLocationUpdates(provider, 1000, 500, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The hour is in the device's default time zone; for example 20:59 gives 20
                    // and queries, while 21:00 gives 21 and does not.
                    int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    lastLocation = location;
                    // nearby checks only during daytime hours
                    if (curHour >= 9 && curHour < 21) {
                        queryNearestObjects(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
            // Seeds lastLocation so a bound client can read a position before the first update;
            // the result may be null.
            lastLocation = locationManager.getLastKnownLocation(provider);
        } catch (Throwable e) {
            handlerThread.quit();
            isTracking = false;
        }
    }

    /**
     * Each call posts one Runnable to a single-thread handler, so lookups run one after another
     * and never overlap. The call returns without a lookup for a null location or when the profile
     * has notifications turned off.
     */
    private void queryNearestObjects(final Location location) {
        if(location == null) return;
        if(PushCardApplication.getInstance().getProfileManager().isNotificationsEnabled() == false) return;
        Log.d("qwerty", "location queried");
        queryHandler.post(new Runnable() {
            @Override
            public void run() {
                // The inline filter answers from DeepLinkManager.canNotify for each offer id; the
                // result is taken from the wrapper's value field.
                NearestObjectInfo info = nearestSearcher.findNearest(location.getLatitude(), location.getLongitude(), new OfferFilter() {
                    @Override
                    public boolean isPromoEnabled(String id) {
                        // Promo ids use code 2 and discount ids use code 1. The same codes must go
                        // to recordShown, or the check and the mark refer to different records.
                        return DeepLinkManager.getInstance().canNotify(2, id);
                    }

                    @Override
                    public boolean isDiscountEnabled(String id) {
                        return DeepLinkManager.getInstance().canNotify(1, id);
                    }
                }).value;
                // A null or unset result means nothing to show; types other than PROMO and
                // DISCOUNT are ignored.
                if(info != null) {
                    if (info.isSet()) {
                        switch (info.getType()) {
                            case PROMO:
                                notifyNearbyPromo(info.getPromo());
                                break;
                            case DISCOUNT:
                                notifyNearbyDiscount(info.getDiscount());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * The same canNotify check the filter used is made again here, with the promo id and code 2.
     */
    private void notifyNearbyPromo(CompanyWithPromo cur) {
        if (!DeepLinkManager.getInstance().canNotify(2, cur.promo.id)) {
            return;
        }
        String userName = PushCardApplication.getInstance().getProfileManager().getFirstName();
        String message;
        // Stays empty when the distance is unknown, so the message is formatted with an empty
        // distance.
        String distance = "";
        if(cur.distance != null) {
            distance = DistanceUtils.formatDistance(PushCardApplication.getInstance(), cur.distance);
        }
        // A stored first name selects the greeting variant; a null or empty name uses the nameless
        // string.
        if (!TextUtils.isEmpty(userName)) {
            message = PushCardApplication.getInstance().getString(R.string.near_promo_notification, userName, cur.promo.title, cur.title, distance);
        } else {
            message = PushCardApplication.getInstance().getString(R.string.near_promo_notification_nameless, cur.promo.title, cur.title, distance);
        }
        NotificationLogger.save(cur.promo.id, cur.id, 1);
        DeepLinkManager.getInstance().recordShown(2, cur.promo.id);
        // fromGeo is true, so the opened intent reports isFromGeo; cur.title and cur.id fill the
        // point's title and id.
        showNotification(message, buildPromoIntent(cur.title, cur.promo.title, cur.promo.id, cur.id, true), buildPromoAnalytics(cur.title, cur.promo.title));
    }

    /**
     * Checked and recorded by the point's id with code 1, so each point rather than each discount
     * decides whether to notify.
     */
    private void notifyNearbyDiscount(FullDiscount discount) {
        if (!DeepLinkManager.getInstance().canNotify(1, discount.pos.id)) {
            return;
        }
        PushCardApplication.getInstance().getProfileManager().getFirstName();
        String message;
        String posId = discount.pos.name;
        String distance = "";
        if(discount.pos.discount != null) {
            int discountValueVIP = discount.pos.discount.getValue(DiscountType.VIP);
            if(discountValueVIP > 0) {
                PushCardApplication.getInstance().getString(R.string.discount_value, discountValueVIP);
            }
        }
        if(discount.pos.distance != null) {
            distance = DistanceUtils.formatDistance(PushCardApplication.getInstance(), discount.pos.distance);
        }
        // A point without discounts has nothing to tell of.
        if (discount.pos.discount == null) {
            return;
        }

        // The message is chosen in this order: a FIX entry in levels, then a BEARER entry, then a
        // BASE level, and otherwise the remaining strings filled with the value of the current
        // level. For example, levels holding both FIX and BEARER give the FIX message. In each
        // branch a registered user gets the variant that includes the username.
        DiscountType type = discount.pos.discount.level;
        if (discount.pos.discount.levels.containsKey(DiscountType.FIX)) {
            if (discount.registered == false) {
                message = PushCardApplication.getInstance().getString(R.string.near_discount_notification_nameless_fix, discount.pos.discount.getValue(DiscountType.FIX), discount.pos.name, distance);
            } else {
                message = PushCardApplication.getInstance().getString(R.string.near_discount_notification_fix, discount.username, discount.pos.discount.getValue(DiscountType.FIX), discount.pos.name, distance);
            }
        } else if (discount.pos.discount.levels.containsKey(DiscountType.BEARER)) {
            if (discount.registered == false) {
                message = PushCardApplication.getInstance().getString(R.string.near_discount_notification_nameless_bearer, discount.pos.name, distance);
            } else {
                message = PushCardApplication.getInstance().getString(R.string.near_discount_notification_bearer, discount.username, discount.pos.name, distance);
            }
        } else if(type == DiscountType.BASE) {
                if (discount.registered == false) {
                    message = PushCardApplication.getInstance().getString(R.string.near_discount_notification_nameless, discount.pos.discount.getValue(DiscountType.VIP), discount.pos.name, distance);
                } else {
                    message = PushCardApplication.getInstance().getString(R.string.near_discount_notification, discount.username, discount.pos.name, discount.pos.discount.getValue(DiscountType.VIP), distance);
                }
        } else {
            if (discount.registered) {
                message = PushCardApplication.getInstance().getString(R.string.notification_message_registered_fish, discount.username, discount.pos.name, discount.pos.discount.getValue(type));
            } else {
                message = PushCardApplication.getInstance().getString(R.string.notification_message_fish, discount.pos.name, discount.pos.discount.getValue(type));
            }
        }
        NotificationLogger.save(discount.pos.id, discount.pos.id, 2);
        DeepLinkManager.getInstance().recordShown(1, discount.pos.id);
        // The value sent with the intent and analytics comes from the current level, even when the
        // text showed the FIX or VIP value; for example a BASE level sends getValue(BASE).
        int discountValue = discount.pos.discount.getValue(type);
        // posId holds the point's name here, so it fills extraTitle and "Brand name", while
        // discount.pos.id serves as both extraId and extraPosId.
        showNotification(message, buildDiscountIntent(posId, String.valueOf(discountValue), discount.pos.id, discount.pos.id, true), buildDiscountAnalytics(posId, String.valueOf(discountValue)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reads the static lastLocation, so a bound client sees the latest fix from any instance's
     * listener, or null before the first one.
     */
    public class LocationBinder extends Binder {
        public Location getLastLocation() {
            return lastLocation;
        }
    }

    /**
     * Implemented inline in queryNearestObjects; each method gets an offer id and returns whether
     * that offer may still be notified.
     */
    public interface OfferFilter {
        boolean isPromoEnabled(String offerId);
        boolean isDiscountEnabled(String offerId);
    }
}
