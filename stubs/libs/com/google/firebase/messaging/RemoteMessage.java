package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's push message: its data and the notification part with its title.
 * Names are the ones its callers use.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title) {
        this.data = data;
        this.notification = title == null ? null : new Notification(title);
    }

    /** The data payload. */
    public Map<String, String> a() {
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        /** The title. */
        public String a() {
            return title;
        }
    }
}
