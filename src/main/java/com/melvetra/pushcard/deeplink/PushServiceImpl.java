/*
 * Presents a discount either by opening its screen directly or by posting a system notification,
 * throttled per company. show first asks shouldNotify, which keeps the last notify time for each
 * company id in a private preferences store and refuses repeats within the interval from
 * getInterval. getAppState then picks the path. In the foreground with an allowed top activity the
 * discount screen is started. In the background a notification is built, posted under the company
 * id's hash and added to BadgeCounter. cancelAll cancels the notification ids that BadgeCounter
 * reports.
 */
package com.melvetra.pushcard.deeplink;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.companies.SearchActivity;
import com.melvetra.pushcard.config.ConfigKeys;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.config.DurationParser;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.BadgeCounter;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.promo.SinglePromoActivity;
import com.melvetra.pushcard.utils.DistanceUtils;

import java.util.ArrayList;
import java.util.List;

public class PushServiceImpl implements DiscountStore {

    private final Context context;
    private final NotificationManager notificationManager;
    private ActivityManager activityManager;
    private SharedPreferences prefs;
    private ConfigManager configManager;
    // Activities over which a discount screen may be opened directly instead of notifying
    private static List<String> allowedActivities = new ArrayList<>();
    static {
        allowedActivities.add(PushcardMainActivity.class.getCanonicalName());
        allowedActivities.add(CompanyActivity.class.getCanonicalName());
        allowedActivities.add(SinglePromoActivity.class.getCanonicalName());
        allowedActivities.add(SearchActivity.class.getCanonicalName());
    }

    public PushServiceImpl(Context context, ConfigManager configManager) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.configManager = configManager;
        // clearOldEntries reads every key here with getLong, so this store must hold only long
        // timestamps keyed by company id.
        prefs = this.context.getSharedPreferences("NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Prunes stale timestamps first, then picks the message text by the company's discount level
     * and whether the user is registered.
     */
    private Notification buildNotification(FullDiscount discount) {
        clearOldEntries();

        // The current time, cut to an int, is the PendingIntent request code. Notifications built
        // in different milliseconds therefore get separate PendingIntents instead of one that
        // reuses the first intent's extras.
        int requestCode = (int) System.currentTimeMillis();
        Intent activityIntent = new Intent(context, SingleDiscountActivity.class);
        activityIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", discount.company.id);
        activityIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_IS_FAVORITE", discount.company.favorite);
        // Only this path sets the from-notification extra; the direct start in show leaves it out.
        activityIntent.putExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", true);
        activityIntent.setPackage(context.getPackageName());
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(),
                requestCode,
                activityIntent,
                0);


        String message;
        // show calls LocationService.createNotificationChannel before building, and the channel id
        // passed here is "Pushcard".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Pushcard");
        notificationBuilder
                .setContentTitle(context.getString(R.string.notification_title_fish));

            // BASE quotes the VIP value, not its own. Its unregistered text and the final fallback
            // branch are the only messages without a distance.
            if (discount.company.discount.level == DiscountType.BASE) {
                if (discount.registered) {
                        message = context.getString(R.string.notification_base_message_registered_fish,
                                discount.username,
                                discount.company.title,
                                discount.company.discount.getValue(DiscountType.VIP),
                                DistanceUtils.distanceTo(DistanceUtils.getLastKnownLocation(context), discount.company.geoPoint));
                } else {
                        message = context.getString(R.string.notification_base_message_fish,
                                discount.company.title,
                                discount.company.discount.getValue(DiscountType.VIP),
                                discount.username);
                }
            } else if (discount.company.discount.level == DiscountType.FIX) {
                if (discount.registered) {
                    message = context.getString(R.string.notification_fix_message_registered_fish,
                            discount.username,
                            discount.company.title,
                            discount.company.discount.getValue(DiscountType.FIX),
                            DistanceUtils.distanceTo(DistanceUtils.getLastKnownLocation(context), discount.company.geoPoint));
                } else {
                    message = context.getString(R.string.notification_fix_message_fish,
                            discount.company.discount.getValue(DiscountType.FIX),
                            discount.company.title,
                            DistanceUtils.distanceTo(DistanceUtils.getLastKnownLocation(context), discount.company.geoPoint));
                }
            } else if (discount.company.discount.level == DiscountType.BEARER) {
                if (discount.registered) {
                    message = context.getString(R.string.notification_bearer_message_registered_fish,
                            discount.username,
                            discount.company.title,
                            DistanceUtils.distanceTo(DistanceUtils.getLastKnownLocation(context), discount.company.geoPoint));
                } else {
                    message = context.getString(R.string.notification_bearer_message_fish,
                            discount.company.title,
                            DistanceUtils.distanceTo(DistanceUtils.getLastKnownLocation(context), discount.company.geoPoint));
                }
            } else {
                // Any other level, such as VIP or SPECIAL, quotes the value of its own level and
                // no distance.
                if (discount.registered) {
                    message = context.getString(R.string.notification_message_registered_fish,
                            discount.username,
                            discount.company.title,
                            discount.company.discount.getValue(discount.company.discount.level));
                } else {
                    message = context.getString(R.string.notification_message_fish,
                            discount.company.title,
                            discount.company.discount.getValue(discount.company.discount.level));
                }
            }

            notificationBuilder.setContentText (message);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
            // API 23 and above get the dedicated notification icon tinted with the app color;
            // older versions get the product icon.
            if (Build.VERSION.SDK_INT >= 23) {
                notificationBuilder.setSmallIcon(R.mipmap.icon_notification);
                notificationBuilder.setColor(context.getResources().getColor(R.color.primary_app_color));
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.product_icon);
            }
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound));

        return notificationBuilder.build();
    }

    @Override
    public void show(FullDiscount discount) {
        // The throttle timestamp is stored before the app state is checked. A discount that ends
        // up neither opened nor notified, because the foreground top activity is not allowed,
        // still starts the interval.
        if (shouldNotify(discount.company)) {
            AppState appState = getAppState();
            if (appState.isForeground) {
                // On API above 20 this flag is always true, so any foreground state opens the
                // screen. On older APIs a foreground activity outside allowedActivities means
                // nothing is shown.
                if (appState.isTopActivity) {
                    Intent activityIntent = new Intent(context, SingleDiscountActivity.class);
                    activityIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", discount.company.id);
                    activityIntent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_IS_FAVORITE", discount.company.favorite);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }
            } else {
                // Runs before building so the "Pushcard" channel is set up before the notification
                // is posted.
                LocationService.createNotificationChannel(context);
                Notification notification = buildNotification(discount);
                // The notification id is the hash of the company id, so a later discount for the
                // same company replaces its earlier notification instead of adding another.
                notificationManager.notify(discount.company.id.hashCode(), notification);
                BadgeCounter.getInstance(context).addItem(discount);
            }
        }
    }

    @Override
    public void cancelAll() {
        // Cancels exactly the int ids BadgeCounter returns. A posted notification whose id is
        // missing from that set stays visible.
        for (int key : BadgeCounter.getInstance(context).getCompanyIds()) {
            notificationManager.cancel(key);
        }
    }

    /**
     * On API above 20 it only looks for a foreground process whose package list contains this app,
     * and leaves isTopActivity at true. On older APIs it reads the top activity of the most recent
     * task and checks its class name against allowedActivities.
     */
    private AppState getAppState() {
        AppState state = new AppState();

        if (Build.VERSION.SDK_INT > 20) {
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : process.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            state.isForeground = true;
                        }
                    }
                }
            }
        } else {
            // Older systems still expose the top activity of the running task
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            // Reads the first task from getRunningTasks(1); an empty list makes get(0) throw.
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                state.isForeground = true;
                state.isTopActivity = isAllowedActivity(componentInfo.getClassName());
            }
        }

        return state;
    }

    /**
     * Exact string match against the canonical names added in the static block.
     */
    private boolean isAllowedActivity(String className) {
        return allowedActivities.contains(className);
    }

    // Allows one notification per company within the configured interval
    private boolean shouldNotify(CompanyDetail company) {
        boolean result = false;
        long value = prefs.getLong(company.id, 0);
        long current = System.currentTimeMillis();
        // A company never seen reads 0, so the difference is the whole current time and passes.
        // Example with a 30 minute interval (1,800,000 ms): stored t, now t+1,000,000 is refused,
        // and now t+1,800,001 passes and stores the new time.
        if (current - value > getInterval()) {
            // apply updates the in-memory preferences at once, so the next shouldNotify call
            // already sees this time even before the disk write ends.
            prefs.edit().putLong(company.id, current).apply();
            result = true;
        }

        return result;
    }

    // Drops timestamps older than twice the notification interval
    private void clearOldEntries() {
        // Example: with a 30 minute interval, entries older than 60 minutes are removed. A company
        // notified 45 minutes ago keeps its entry, although shouldNotify would already let it
        // through again.
        long current = System.currentTimeMillis();
        long interval = getInterval();
        for (String key : prefs.getAll().keySet()) {
            long value = prefs.getLong(key, 0);
            if (current - value > 2 * interval) {
                // Each stale key is removed with its own edit and apply.
                prefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * Called once by every shouldNotify and clearOldEntries call, so a config change takes effect
     * on the next one. The configured string is handed to DurationParser.
     */
    private long getInterval() {
        String ttl;
        try {
            ttl = (String) configManager.getValue(ConfigKeys.getPushTtlKeys());
        } catch (NullPointerException e) {
            e.printStackTrace();
            ttl = "30m";
        }
        return DurationParser.parseDuration(ttl);
    }

    /**
     * isTopActivity starts true because the API above 20 branch never sets it, so any foreground
     * state there counts as allowed.
     */
    private class AppState {
        boolean isForeground = false;
        boolean isTopActivity = true;
    }
}
