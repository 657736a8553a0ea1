/*
 * Pushes the signed-in user's stored profile fields to Mixpanel People, keyed by the token from
 * CommonUtils.getToken. updateProfile identifies both the event stream and the People profile,
 * starts push handling and writes the full field set. The setter methods identify the profile
 * again before each write, so they also work when updateProfile has not run in this process.
 */
package com.melvetra.pushcard.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUserProfile {
    /**
     * Calling this again overwrites every listed field and sets Favorites and Offers back to 0.0.
     */
    public static void updateProfile(Context context) {
        MixpanelAPI mixpanel = AnalyticsTracker.getMixpanel(context);
        String userId = CommonUtils.getToken(context);
        mixpanel.identify(userId);
        mixpanel.getPeople().identify(userId);
        mixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
        SharedPreferences sharedPreferences = CommonUtils.getPreferences(context);
        Map<String, Object> properties = new HashMap<>();
        properties.put("Registered", sharedPreferences.getString("com.melvetra.pushcard.preferences.REGISTERED_DATE", ""));
        properties.put("$name", "");
        // String.replace removes every "+7" in the number, not only a leading one: "+7123" becomes
        // "123".
        properties.put("$phone", sharedPreferences.getString("com.melvetra.pushcard.preferences.TELEPHONE_NUMBER", "").replace("+7", ""));
        properties.put("Date of birth", sharedPreferences.getString("com.melvetra.pushcard.preferences.BIRTH", ""));
        properties.put("Gender", sharedPreferences.getString("com.melvetra.pushcard.preferences.GENDER", "undefined"));
        properties.put("$first_name", sharedPreferences.getString("com.melvetra.pushcard.preferences.USERNAME", ""));
        properties.put("$last_name", sharedPreferences.getString("com.melvetra.pushcard.preferences.SURNAME", ""));
        properties.put("Notification", sharedPreferences.getInt("com.melvetra.pushcard.preferences.DISCOUNT_NOTIFY", 1) == 1 ? "on" : "off");
        mixpanel.getPeople().setMap(properties);
        mixpanel.getPeople().set("Favorites", 0.0);
        mixpanel.getPeople().set("Offers", 0.0);
    }

    public static void setProfileProperties(Context context, Map<String, Object> map) {
        MixpanelAPI mixpanel = AnalyticsTracker.getMixpanel(context);
        String userId = CommonUtils.getToken(context);
        // Identify comes before the write so the values go to the profile for the current token.
        mixpanel.getPeople().identify(userId);
        mixpanel.getPeople().setMap(map);
    }

    public static void setProfileProperty(Context context, String name, Object value) {
        MixpanelAPI mixpanel = AnalyticsTracker.getMixpanel(context);
        String userId = CommonUtils.getToken(context);
        mixpanel.getPeople().identify(userId);
        mixpanel.getPeople().set(name, value);
    }

    public static void setProfileIntProperty(Context context, String name, int value) {
        MixpanelAPI mixpanel = AnalyticsTracker.getMixpanel(context);
        String userId = CommonUtils.getToken(context);
        mixpanel.getPeople().identify(userId);
        mixpanel.getPeople().set(name, value);
    }
}
