/*
 * Stores a server point's latitude and longitude exactly as text, with value equality and a
 * "lat,lon" string form.
 */
package com.melvetra.pushcard.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates as sent by the server, kept as strings and parsed as doubles where used.
 */
public class GeoPoint {

    public String latitude;
    public String longitude;

    public GeoPoint(JSONObject geoObject) throws JSONException {
        latitude = geoObject.getString("lat");
        longitude = geoObject.getString("lon");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPoint that = (GeoPoint) o;

        // Compares the text, so "55.70" and "55.7" count as different points.
        return latitude.equals(that.latitude) && longitude.equals(that.longitude);
    }

    @Override
    public int hashCode() {
        return 31 * latitude.hashCode() + longitude.hashCode();
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
