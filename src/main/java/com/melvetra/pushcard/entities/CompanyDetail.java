/*
 * Parses the full company record from JSON, including contacts, photo ids, work schedule and
 * discount. photoBitmaps starts empty and logoBitmap null for other code to fill. Parsing throws
 * JSONException if id, title, is_favorite or city.name is missing. Missing contacts and photos
 * give empty collections, while missing geo, time and discount stay null. equals and hashCode
 * ignore city, logo, discount and the bitmaps.
 */
package com.melvetra.pushcard.entities;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetail {

    public String id;
    public String title;
    public String city;
    public String logoUrl;
    public GeoPoint geoPoint;
    public String address;
    public String legal;
    public ContactList contacts;
    public Discount discount;
    public List<String> photoIds;
    public Schedule workTime;
    public Boolean favorite;
    public List<Bitmap> photoBitmaps = new ArrayList<>();
    public Bitmap logoBitmap;

    public CompanyDetail(JSONObject companyObject) throws JSONException {
        id = companyObject.getString("id");
        title = companyObject.getString("title");
        legal = companyObject.optString("legal");
        logoUrl = companyObject.optString("logo");
        address = companyObject.optString("addr");
        JSONObject geoObject = companyObject.optJSONObject("geo");
        geoPoint = geoObject != null ? new GeoPoint(geoObject) : null;

        JSONArray cArray = companyObject.optJSONArray("contacts");
        // A missing contacts array gives an empty ContactList instead of null, so callers can call
        // isEmpty or getPhones directly.
        contacts = cArray != null ? new ContactList(cArray) : new ContactList();

        JSONArray pArray = companyObject.optJSONArray("photos");
        photoIds = new ArrayList<>();
        // Photo ids keep their array order, and equals compares that order.
        if (pArray != null) {
            for (int i = 0, length = pArray.length(); i < length; i++) {
                String str = pArray.getString(i);
                photoIds.add(str);
            }
        }

        JSONObject workObject = companyObject.optJSONObject("time");
        workTime = workObject != null ? new Schedule(workObject) : null;
        // Unlike Company, is_favorite must be a JSON boolean or a "true"/"false" string here; "1"
        // or an empty string throws.
        favorite = companyObject.getBoolean("is_favorite");

        JSONObject discountObject = companyObject.optJSONObject("discount");
        // Without a discount object the field stays null.
        if(discountObject !=null)
        discount = new Discount(discountObject);
        // city is required here, unlike in Company; a missing city object or name throws
        // JSONException.
        city = companyObject.getJSONObject("city").getString("name");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompanyDetail that = (CompanyDetail) o;

        if (!id.equals(that.id)) return false;
        if (!title.equals(that.title)) return false;
        if (legal != null ? !legal.equals(that.legal) : that.legal != null) return false;
        if (geoPoint != null ? !geoPoint.equals(that.geoPoint) : that.geoPoint != null)
            return false;
        // address comes from optString, so after parsing it is never null and needs no null check.
        if (!address.equals(that.address)) return false;
        if (contacts != null ? !contacts.equals(that.contacts) : that.contacts != null)
            return false;
        if (photoIds != null ? !photoIds.equals(that.photoIds) : that.photoIds != null)
            return false;
        if (workTime != null ? !workTime.equals(that.workTime) : that.workTime != null)
            return false;
        // favorite is set by getBoolean, so after parsing this boxed value is non-null.
        return favorite.equals(that.favorite);

    }

    @Override
    public int hashCode() {
        // Starts from 0 and folds in the same nine fields that equals compares, so equal objects
        // get equal hashes.
        int result = 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (legal != null ? legal.hashCode() : 0);
        result = 31 * result + (geoPoint != null ? geoPoint.hashCode() : 0);
        result = 31 * result + address.hashCode();
        result = 31 * result + (contacts != null ? contacts.hashCode() : 0);
        result = 31 * result + (photoIds != null ? photoIds.hashCode() : 0);
        result = 31 * result + (workTime != null ? workTime.hashCode() : 0);
        result = 31 * result + favorite.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CompanyDetail{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", legal='" + legal + '\'' +
                ", geoPoint=" + geoPoint +
                ", address='" + address + '\'' +
                ", contacts=" + contacts +
                ", photoIds=" + photoIds +
                ", workTime=" + workTime +
                ", isFavorite=" + favorite +
                '}';
    }
}
