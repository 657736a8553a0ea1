/*
 * Keeps one row per notification type and id recording when it was last shown and opened and how
 * many times each happened, and decides from that row whether the notification may be shown again.
 * recordShown and recordOpened each read the current row inside a transaction, bump their own
 * count and time, copy the other fields over, and write the whole row back by replacing on the
 * unique key. canNotify reads the same row without a transaction and compares its times against
 * now. All three reach the database through the AppDatabase singleton, which must have registered
 * this table so its schema exists.
 */
package com.melvetra.pushcard.storage.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvetra.pushcard.deeplink.DeepLinkManager;
import com.melvetra.pushcard.storage.database.AppDatabase;
import com.melvetra.pushcard.storage.database.DatabaseTable;

public class NotificationLockTable extends DatabaseTable {

    @Override
    protected void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored row, so all shown and open history starts over;
        // the drop must come first because the create statement skips an existing table.
        db.execSQL("drop table tableNotificationsLockState");
        db.execSQL(createSql());
    }

    @Override
    protected String createSql() {
        return "create table if not exists tableNotificationsLockState" +
                " (_id integer primary key autoincrement," +
                " notificationType integer not null," +
                " notificationId text not null," +
                " uniqueHash text unique not null," +
                " shownTime integer not null," +
                " openTime integer not null," +
                " shownCount integer not null default 0," +
                " openedCount integer not null default 0)";
    }

    private String buildUniqueHash(int messageType, String messageId) {
        // Joins the type and id as text, e.g. type 2 and id "abc" give "2abc"; this is the value
        // the unique column and every lookup use.
        return messageType + messageId;
    }

    public void recordShown(int messageType, String messageId) {
        String uniqueHash = buildUniqueHash(messageType, messageId);

        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        try {
            // Wrapping read and write in one transaction keeps another call from changing the
            // counts between the query and the replace.
            db.beginTransaction();

            Cursor cursor = null;

            int shownCount = 0;
            int openedCount = 0;

            long openTime = 0;

            try {
                cursor = db.query(
                        "tableNotificationsLockState",
                        new String[]{"shownCount", "openedCount", "openTime"},
                        "uniqueHash=?",
                        new String[]{uniqueHash},
                        null,
                        null,
                        null);
                // With no row yet the counts and open time stay 0, so the first show writes
                // shownCount 1 and openTime 0.
                if (cursor.moveToFirst()) {
                    shownCount = cursor.getInt(0);
                    openedCount = cursor.getInt(1);

                    openTime = cursor.getLong(2);
                }
            } finally {
                if (null != cursor) cursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("notificationType", messageType);
            values.put("notificationId", messageId);
            values.put("uniqueHash", uniqueHash);
            values.put("shownTime", System.currentTimeMillis());
            // The previous open time is carried over so a show does not reset the open-based lock
            // in canNotify.
            values.put("openTime", openTime);
            values.put("shownCount", shownCount + 1);
            values.put("openedCount", openedCount);
            // Since uniqueHash is unique, replace deletes the old row and inserts this one, so
            // every column must be filled here or it would fall back to its default.
            db.insertWithOnConflict(
                    "tableNotificationsLockState",
                    null,
                    values,
                    5 //SQLiteDatabase.CONFLICT_REPLACE
            );

            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful having run, for example after a query exception,
            // this rolls back and nothing is written.
            db.endTransaction();
        }
    }

    /**
     * Mirror of recordShown: keeps shownCount and shownTime, sets openTime to now and adds one to
     * openedCount, creating the row with shownCount 0 if it never was shown.
     */
    public void recordOpened(int messageType, String messageId) {
        String uniqueHash = buildUniqueHash(messageType, messageId);

        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();

            Cursor cursor = null;

            int shownCount = 0;
            int openedCount = 0;

            long shownTime = 0;

            try {
                cursor = db.query(
                        "tableNotificationsLockState",
                        new String[]{"shownCount", "openedCount", "shownTime"},
                        "uniqueHash=?",
                        new String[]{uniqueHash},
                        null,
                        null,
                        null);
                if (cursor.moveToFirst()) {
                    shownCount = cursor.getInt(0);
                    openedCount = cursor.getInt(1);

                    shownTime = cursor.getLong(2);
                }
            } finally {
                if (null != cursor) cursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("notificationType", messageType);
            values.put("notificationId", messageId);
            values.put("uniqueHash", uniqueHash);
            values.put("shownTime", shownTime);
            values.put("openTime", System.currentTimeMillis());
            values.put("shownCount", shownCount);
            values.put("openedCount", openedCount + 1);
            db.insertWithOnConflict(
                    "tableNotificationsLockState",
                    null,
                    values,
                    5 //SQLiteDatabase.CONFLICT_REPLACE
            );

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when no row exists, when opened more than getTtl(messageType) ago, or when never
     * opened and shown over 259200000 ms ago. Type 2 shown three or more times always gives false.
     */
    public boolean canNotify(int messageType, String messageId) {
        boolean canNotify = false;

        String uniqueHash = buildUniqueHash(messageType, messageId);

        SQLiteDatabase db = AppDatabase.getInstance().getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.query(
                    "tableNotificationsLockState",
                    new String[]{"openTime", "shownTime", "openedCount", "shownCount"},
                    "uniqueHash=?",
                    new String[]{uniqueHash},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                long now = System.currentTimeMillis();
                long openTime = cursor.getLong(0);
                long shownTime = cursor.getLong(1);

                long shownPeriod = now - shownTime;
                long openPeriod = now - openTime;

                int openCount = cursor.getInt(2);
                int shownCount = cursor.getInt(3);

                // Once openTime is set the shown time no longer matters; for example a type 1 row
                // opened once is judged only by getTtl, however long ago it was shown. With
                // openTime 0, a row shown four days ago gives shownPeriod 345600000, which exceeds
                // 259200000 and allows it.
                if ((2 == messageType) && (shownCount > 2)) {
                    // stays locked
                } else if (openTime > 0) {
                    // An open period exactly equal to getTtl's value does not lock.
                    long period = DeepLinkManager.getTtl(messageType);
                    if (period < openPeriod) {
                        canNotify = true;
                    }
                } else if (259200000L < shownPeriod) {
                    // more than three days since it was shown
                    canNotify = true;
                }
            } else {
                canNotify = true;
            }
        } finally {
            if (null != cursor) cursor.close();
        }

        return canNotify;
    }

}
