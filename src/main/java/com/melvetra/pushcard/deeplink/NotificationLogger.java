/*
 * Keeps at most one remembered notification, made of an id, a position string and an int type, in
 * the default shared preferences. save overwrites it and take reads it once and then erases it.
 * Both methods are static and synchronized on the class, so a save cannot slip between a take's
 * read and its removal.
 */
package com.melvetra.pushcard.deeplink;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvetra.pushcard.PushCardApplication;

public class NotificationLogger {

    /**
     * A missing stored type reads as 0. The write uses commit, so the values are on disk before
     * the call returns.
     */
    public static synchronized void save(String id, String pos, int type) {
        int oldType = PreferenceManager.getDefaultSharedPreferences(PushCardApplication.getInstance()).getInt("NotificationIdsRememberToolObjectType", 0);
        // A stored type 1 entry is not replaced by a type 2 one
        if (type != 2 || oldType != 1) {
            PreferenceManager.getDefaultSharedPreferences(PushCardApplication.getInstance()).edit()
                    .putString("NotificationIdsRememberToolObjectId", id)
                    .putString("NotificationIdsRememberToolObjectPos", pos)
                    .putInt("NotificationIdsRememberToolObjectType", type)
                    .commit();
        }
    }

    /**
     * Returns null and removes nothing when the type is 0 or either string is missing. Otherwise
     * it deletes all three keys before returning, so a second call right after returns null.
     */
    public static synchronized Remembered take() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PushCardApplication.getInstance());
        int type = p.getInt("NotificationIdsRememberToolObjectType", 0);
        if (type == 0) {
            return null;
        }

        String id = p.getString("NotificationIdsRememberToolObjectId", null);
        if (id == null) {
            return null;
        }

        String pos = p.getString("NotificationIdsRememberToolObjectPos", null);
        if (pos == null) {
            return null;
        }

        PreferenceManager.getDefaultSharedPreferences(PushCardApplication.getInstance()).edit()
                .remove("NotificationIdsRememberToolObjectId")
                .remove("NotificationIdsRememberToolObjectPos")
                .remove("NotificationIdsRememberToolObjectType")
                .commit();

        return new Remembered(id, pos, type);
    }

    public static class Remembered {

        public final String id;
        public final String pos;
        public final int type;

        /**
         * Private, so instances come only from take.
         */
        private Remembered(String id, String pos, int type) {
            this.id = id;
            this.pos = pos;
            this.type = type;
        }
    }
}
