/*
 * Registers device state as analytics super properties and passes events straight to the Mixpanel
 * client. Each method fetches the client again through getMixpanel instead of holding it in a
 * field, so every call uses the instance for the given context. startTimedEvent and
 * trackTimedEventWithProps work as a pair through the same event name. reportDeviceState reads
 * Bluetooth, location and stored preference values into one JSON object and registers it in a
 * single call at the end.
 */
package com.melvetra.pushcard.analytics;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.melvetra.pushcard.profile.ProfileServiceImpl;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Package-private so AnalyticsUserProfile and other classes in this package share the same
     * client lookup and token.
     */
    static MixpanelAPI getMixpanel(Context context) {
        return MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    public static void flush(Context context) {
        AnalyticsTracker.getMixpanel(context).flush();
    }

    public static void trackEventWithProps(Context context, String event, Map<String, Object> map) {
        AnalyticsTracker.getMixpanel(context).trackMap(event, map);
    }

    public static void trackEvent(Context context, String event) {
        AnalyticsTracker.getMixpanel(context).track(event);
    }

    public static void startTimedEvent(Context context, String event) {
        AnalyticsTracker.getMixpanel(context).timeEvent(event);
    }

    /**
     * Sends the same call as trackEventWithProps; the duration comes from the Mixpanel client,
     * which pairs this event with an earlier startTimedEvent of the same name.
     */
    public static void trackTimedEventWithProps(Context context, String event, Map<String, Object> map) {
        AnalyticsTracker.getMixpanel(context).trackMap(event, map);
    }

    /**
     * Every value is sent as a super property, so it is attached to all events tracked after this
     * call, not to any single event.
     */
    public static void reportDeviceState(Context context) {
        MixpanelAPI mixpanel = AnalyticsTracker.getMixpanel(context);
        JSONObject properties = new JSONObject();
        try {
            boolean bluetoothEnabled;
            BluetoothAdapter bluetoothAdapter;
            int geoEnabled = 0;
            try {
                // getDefaultAdapter returns null on devices without Bluetooth, so the
                // NullPointerException from isEnabled reports Bluetooth as "off".
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothEnabled = bluetoothAdapter.isEnabled();
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
                bluetoothEnabled = false;
            }
            properties.put("Bluetooth", bluetoothEnabled ? "on" : "off");
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService("location");
                int sdkInt = Build.VERSION.SDK_INT;
                geoEnabled = 0;
                // From API 23 the coarse location permission must be granted (0 is
                // PERMISSION_GRANTED) and GPS enabled; below 23 only the GPS provider is checked.
                // A missing LocationManager leaves geoEnabled at 0, which reports "off".
                if (sdkInt >= 23) {
                    if (context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0 && locationManager.isProviderEnabled("gps")) {
                        geoEnabled = 1;
                    }
                } else {
                    geoEnabled = locationManager.isProviderEnabled("gps") ? 1 : 0;
                }
            } catch (NullPointerException nullPointerException) {
                nullPointerException.printStackTrace();
            }
            properties.put("Geo", geoEnabled != 0 ? "on" : "off");
            SharedPreferences sharedPreferences = CommonUtils.getPreferences(context);
            int notifyMode = sharedPreferences.getInt("com.melvetra.pushcard.preferences.DISCOUNT_NOTIFY", 1);
            int notificationEnabled = 0;
            // Only mode 1, which is also the default when the key is absent, reports "on"; every
            // other stored mode reports "off".
            if (notifyMode == 1) {
                notificationEnabled = 1;
            }
            properties.put("Notification", notificationEnabled != 0 ? "on" : "off");
            properties.put("Registered", sharedPreferences.getBoolean("com.melvetra.pushcard.preferences.IS_USER_SIGNED", false));
            properties.put("Gender", sharedPreferences.getString("com.melvetra.pushcard.preferences.GENDER", "undefined"));
            properties.put("Age", ProfileServiceImpl.getAge(context));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // Registered outside the try block, so if a put throws JSONException, the properties added
        // before it are still registered.
        mixpanel.registerSuperProperties(properties);
    }
}
