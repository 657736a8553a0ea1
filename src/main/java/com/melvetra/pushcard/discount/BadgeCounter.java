/*
 * Keeps one process-wide list of discounts and shows its size as a launcher badge count. addItem
 * and clear change the list and then broadcast the new count, tagged with this app's package and
 * the class of its launcher activity. getCompanyIds and hasItems only read the list. No broadcast
 * is sent when no launcher activity for this package is found.
 */
package com.melvetra.pushcard.discount;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.melvetra.pushcard.entities.FullDiscount;

import java.util.ArrayList;
import java.util.List;

public class BadgeCounter {

    private static BadgeCounter instance;

    /**
     * Creates the single instance on the first call and keeps the context given then. Contexts
     * passed on later calls are ignored.
     */
    public static BadgeCounter getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeCounter(context);
        }
        return instance;
    }

    private Context context;
    private List<FullDiscount> items;

    private BadgeCounter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Returns the hashCode of each item's company id in insertion order, not the ids themselves.
     */
    public List<Integer> getCompanyIds() {
        List<Integer> ids = new ArrayList<>();
        for (FullDiscount item : items) {
            ids.add(item.company.id.hashCode());
        }
        return ids;
    }

    public void addItem(FullDiscount item) {
        // Duplicates, as judged by FullDiscount.equals, are skipped and send no broadcast.
        if (!items.contains(item)) {
            items.add(item);
            updateBadge(context, items.size());
        }
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    public void clear() {
        items.clear();
        updateBadge(context, 0);
    }

    private static void updateBadge(Context context, int count) {
        String launcherClassName = findLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Queries activities that handle MAIN with the LAUNCHER category and returns the first one
     * whose package matches this app's package, ignoring case, or null if none does.
     */
    private static String findLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

}
