/*
 * Computes the straight-line distance in metres from the device, or from a given Location, to a
 * GeoPoint and writes it as localised text into a TextView. The view is hidden when that text is
 * empty. The showDistance overloads go through getDistanceText, which converts with toLocation,
 * measures with distanceTo and renders with formatDistance. The GeoPoint-only path uses the
 * freshest last-known fix. Zero stands for an unknown distance throughout, so a true 0 m is shown
 * as unknown.
 */
package com.melvetra.pushcard.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.GeoPoint;

public class DistanceUtils {

    /**
     * Any distance at or below this is treated as unavailable by formatDistance.
     */
    private static final double INVALID_VALUE = 0;
    /**
     * An empty result makes showDistance hide its view.
     */
    private static final String UNKNOWN_DISTANCE_STRING = "";

    public static void showDistance(Context ctx, GeoPoint geopoint, TextView place) {
        String text = getDistanceText(ctx, geopoint);
        if (TextUtils.isEmpty(text)) {
            place.setVisibility(View.GONE);
        } else {
            place.setVisibility(View.VISIBLE);
            place.setText(text);
        }
    }

    public static void showDistance(Context context, Location location, GeoPoint geoPoint, TextView tvDistance) {
        showDistance(context, location, geoPoint, tvDistance, false);
    }

    /**
     * With stubIfNoLocation true, an unknown distance yields empty text and the view is hidden.
     * With false, the stub string resource is shown instead.
     */
    public static void showDistance(Context context, Location location, GeoPoint geoPoint, TextView tvDistance, boolean stubIfNoLocation) {
        String text = getDistanceText(context, location, geoPoint, stubIfNoLocation);
        if (TextUtils.isEmpty(text)) {
            tvDistance.setVisibility(View.GONE);
        } else {
            tvDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(text);
        }
    }

    public static void showDistance(Context ctx, double distance, TextView place) {
        String text = formatDistance(ctx, distance);
        if (TextUtils.isEmpty(text)) {
            place.setVisibility(View.GONE);
        } else {
            place.setVisibility(View.VISIBLE);
            place.setText(text);
        }
    }

    public static String getDistanceText(Context ctx, GeoPoint geopoint) {
        Location currentlocation = getLastKnownLocation(ctx);
        double distance = distanceTo(currentlocation, toLocation(geopoint));
        return formatDistance(ctx, distance);
    }

    public static String getDistanceText(Context context, Location currentlocation, GeoPoint geopoint, boolean stubIfNoLocation) {
        double distance = distanceTo(currentlocation, toLocation(geopoint));
        return formatDistance(context, distance, stubIfNoLocation);
    }

    /**
     * Either argument being null gives 0, i.e. unknown, rather than an exception.
     */
    public static double distanceTo(Location currentlocation, GeoPoint pointTo) {
        if (currentlocation == null) {
            return INVALID_VALUE;
        }
        if (pointTo == null) return INVALID_VALUE;
        return currentlocation.distanceTo(toLocation(pointTo));
    }

    public static double distanceTo(Location currentLocation, Location locationTo) {
        if (currentLocation == null) {
            return INVALID_VALUE;
        }
        if (locationTo == null) return INVALID_VALUE;
        return currentLocation.distanceTo(locationTo);
    }

    public static String formatDistance(Context context, double distance, boolean stubIfNoLocation) {
        // Location counts as off when the secure allowed-providers setting is empty, and as
        // unavailable when coarse location permission is not granted. Either case, or a
        // non-positive distance, takes the unknown branch.
        boolean disabledGps = TextUtils.isEmpty(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        boolean deniedPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (deniedPermission || disabledGps || distance <= INVALID_VALUE) {
            if (stubIfNoLocation) return UNKNOWN_DISTANCE_STRING;
            return context.getString(R.string.distance_km_mask_stub);
        }

        // Three ranges: from 10 km up, whole km truncated (12,345 m gives 12). Below 1 km, whole
        // metres (850.7 gives 850). In between, fractional km passed to the mask (2,500 gives
        // 2.5).
        if (distance >= 10000) {
            int distanceKm = (int) (distance / 1000);
            return context.getString(R.string.distance_km_round_mask, distanceKm);
        } else if (distance < 1000) {
            return context.getString(R.string.distance_m_mask, (int) distance);
        } else {
            distance = distance / 1000;
            return context.getString(R.string.distance_km_mask, distance);
        }
    }

    public static String formatDistance(Context ctx, double distance) {
        return formatDistance(ctx, distance, false);
    }

    /**
     * Returns the fix with the latest timestamp among the GPS, network and passive providers. A
     * missing fix counts as time 0, and ties prefer GPS, then network. A SecurityException from
     * missing permission gives null.
     */
    public static Location getLastKnownLocation(Context ctx) {
        try {
            LocationManager mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNET = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location locationPasive = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (locationGPS == null && locationNET == null && locationPasive == null) {
                return null;
            }
            long GPSLocationTime = locationGPS == null ? 0 : locationGPS.getTime();
            long NetLocationTime = locationNET == null ? 0 : locationNET.getTime();
            long pasiveTime = locationPasive == null ? 0 : locationPasive.getTime();
            if (GPSLocationTime >= NetLocationTime && GPSLocationTime >= pasiveTime) {
                return locationGPS;
            } else if (NetLocationTime >= GPSLocationTime && NetLocationTime >= pasiveTime) {
                return locationNET;
            } else if (pasiveTime >= GPSLocationTime && pasiveTime >= NetLocationTime) {
                return locationPasive;
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }

    public static Location toLocation(GeoPoint geopoint) {
        if (geopoint == null) return null;

        // Only the coordinates are set, so time, accuracy and other fields keep their defaults.
        Location location = new Location("Runtime");
        location.setLatitude(Double.valueOf(geopoint.latitude));
        location.setLongitude(Double.valueOf(geopoint.longitude));
        return location;
    }
}
