package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's push message: its data and the notification part with its body text.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String body) {
        this.data = data;
        this.notification = body == null ? null : new Notification(body);
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        /** The body text. */
        public String getBody() {
            return body;
        }
    }
}
