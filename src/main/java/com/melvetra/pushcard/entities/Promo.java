/*
 * Parses a promo from JSON into public fields. id and title are required and throw JSONException
 * when absent; every other part is optional and falls back to null, an empty string or an empty
 * list. Nested objects go to Price, TypedValue, ContactList and Company, and promos compare by id,
 * title and top.
 */
package com.melvetra.pushcard.entities;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promo of a company. photoUrls are image ids; bitmaps are filled in as they load. company is
 * the one the promo belongs to.
 */
public class Promo {

    public String id;
    public String title;
    public String description;
    public String terms;
    public String shareUrl;
    public boolean top;
    public Price price;
    /**
     * Holds the photo ids in the order of the JSON array, and stays empty when photos is absent.
     */
    public ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Starts empty, and the constructor never fills it.
     */
    public List<Bitmap> bitmaps = new ArrayList<>();
    public TypedValue bar;
    public ContactList contacts;
    public Company company;

    public Promo(JSONObject promoObject) throws JSONException {
        id = promoObject.getString("id");
        title = promoObject.getString("title");
        // optString without a fallback gives an empty string for a missing description.
        description = promoObject.optString("description");
        // Without terms the terms block is hidden.
        terms = promoObject.optString("terms", null);
        shareUrl = promoObject.optString("share_url");
        top = promoObject.optBoolean("top");
        JSONObject priceObject = promoObject.optJSONObject("price");
        price = priceObject != null ? new Price(priceObject) : null;
        JSONArray photos = promoObject.optJSONArray("photos");
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                photoUrls.add(photos.getString(i));
            }
        }
        JSONObject barObject = promoObject.optJSONObject("bar");
        bar = barObject != null ? new TypedValue(barObject) : null;
        JSONArray contactArray = promoObject.optJSONArray("contacts");
        // An absent contacts array still yields an empty ContactList, so contacts is never null
        // after construction.
        contacts = contactArray != null ? new ContactList(contactArray) : new ContactList();
        JSONObject posObject = promoObject.optJSONObject("pos");
        company = posObject != null ? new Company(posObject) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Promo that = (Promo) o;

        // The constructor reads id and title with getString, which throws rather than leave either
        // unset, so these calls have values to compare.
        return id.equals(that.id) && title.equals(that.title) && top == that.top;
    }

    @Override
    public int hashCode() {
        // Leaves out top, which equals does check; promos that are equal share id and title and so
        // always share a hash code.
        return 31 * id.hashCode() + title.hashCode();
    }
}
