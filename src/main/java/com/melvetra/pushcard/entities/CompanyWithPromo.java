package com.melvetra.pushcard.entities;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A company with one of its promos, for the promo card and the nearby promo notice. distance is
 * the distance from the user in metres, when known.
 */
public class CompanyWithPromo {

    public String id;
    public String title;
    public String city;
    public String address;
    public String logoUrl;
    public GeoPoint geo;
    public Promo promo;
    public Double distance;
    public Bitmap logo;

    public CompanyWithPromo(JSONObject companyObject) throws JSONException {
        id = companyObject.getString("id");
        title = companyObject.getString("title");
        city = companyObject.has("city") ? companyObject.getJSONObject("city").getString("name") : null;
        address = companyObject.optString("addr");
        logoUrl = companyObject.optString("logo");
        geo = companyObject.has("geo") ? new GeoPoint(companyObject.getJSONObject("geo")) : null;
        promo = new Promo(companyObject.getJSONObject("promo"));
        distance = companyObject.has("distance") ? companyObject.getDouble("distance") : null;
    }
}
