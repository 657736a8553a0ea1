package com.melvetra.pushcard.entities;

import org.json.JSONObject;

/**
 * The user's notice settings: discountNotify is 1 when discount notices are on, else 0.
 */
public class NoticeSettings {

    public int discountNotify;

    public NoticeSettings(JSONObject settingsObject) {
        discountNotify = settingsObject.optInt("discount_notify");
    }
}
