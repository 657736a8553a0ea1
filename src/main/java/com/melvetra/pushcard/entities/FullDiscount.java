package com.melvetra.pushcard.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A company's discount for this user: the company with its discount (levels, code, barcode), the
 * point of sale it was found at, and whether the user is registered, with the name to greet.
 */
public class FullDiscount {

    public CompanyDetail company;
    public Discount discount;
    public Pos pos;
    public boolean registered;
    public String username;
    public String shareUrl;

    public FullDiscount(JSONObject discountObject) throws JSONException {
        JSONObject posObject = discountObject.getJSONObject("pos");
        company = new CompanyDetail(posObject);
        discount = company.discount;
        pos = new Pos(posObject, company);
        registered = discountObject.optBoolean("registered");
        username = discountObject.optString("username");
        shareUrl = discountObject.optString("share_url");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FullDiscount that = (FullDiscount) o;

        return company.equals(that.company) && registered == that.registered;
    }

    @Override
    public int hashCode() {
        return 31 * company.hashCode() + (registered ? 1 : 0);
    }

    /**
     * The point of sale: its id and name, its discount and its distance from the user in metres,
     * when known.
     */
    public static class Pos {

        public String id;
        public String name;
        public Double distance;
        public Discount discount;

        Pos(JSONObject posObject, CompanyDetail company) {
            id = company.id;
            name = company.title;
            discount = company.discount;
            distance = posObject.has("distance") ? posObject.optDouble("distance") : null;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
