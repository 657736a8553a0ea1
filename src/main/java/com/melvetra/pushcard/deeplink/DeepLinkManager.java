/*
 * Keeps one shared instance that passes shown and opened records, and the may-notify check, to the
 * notification lock table of the app database. Each call is keyed by an int type and a string id.
 * getTtl gives type 1 five days and type 2 no expiry.
 */
package com.melvetra.pushcard.deeplink;

import com.melvetra.pushcard.storage.database.AppDatabase;
import com.melvetra.pushcard.storage.database.tables.NotificationLockTable;

public class DeepLinkManager {

    private static final DeepLinkManager instance = new DeepLinkManager();

    public static DeepLinkManager getInstance() {
        return instance;
    }

    public void recordShown(int type, String id) {
        AppDatabase.getInstance().getTable(NotificationLockTable.class).recordShown(type, id);
    }

    public void recordOpened(int type, String id) {
        AppDatabase.getInstance().getTable(NotificationLockTable.class).recordOpened(type, id);
    }

    public boolean canNotify(int type, String id) {
        return AppDatabase.getInstance().getTable(NotificationLockTable.class).canNotify(type, id);
    }

    /**
     * Only types 1 and 2 are accepted; any other value throws IllegalArgumentException, so callers
     * must check or catch it. Long.MAX_VALUE means a type 2 entry never expires.
     */
    public static long getTtl(int type) {
        switch (type) {
            case 1:
                return 5 * 24 * 60 * 60 * 1000L; // 5 days in ms
            case 2:
                return Long.MAX_VALUE;
            default:
                throw new IllegalArgumentException("Notification type " + type + " is not supported");
        }
    }
}
