/*
 * Parses a company summary from a JSON object and orders companies for display. The constructor
 * requires id, title and is_favorite, and reads city, mark, address, logo, geo and discount only
 * when present. equals and hashCode use id, title, logo, location, discount and favorite, and
 * leave out city, mark, address, distance and the bitmap. DistanceComparator ranks companies
 * against a given Location.
 */
package com.melvetra.pushcard.entities;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.Comparator;

import com.melvetra.pushcard.utils.DistanceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Company {

    public String companyId;
    public String title;
    public String city;
    public String markName;
    public String address;
    public String logoUrl;
    public GeoPoint geoPoint;
    public Discount discount;
    public double distance;
    public boolean favorite;
    public Bitmap logoBitmap;

    /**
     * getString throws JSONException when id, title or is_favorite is missing. A missing addr or
     * logo gives an empty string, not null, because optString is used.
     */
    public Company(JSONObject companyObject) throws JSONException {
        companyId = companyObject.getString("id");
        title = companyObject.getString("title");
        city = companyObject.has("city") ? companyObject.getJSONObject("city").getString("name") : null;
        markName = companyObject.has("mark") ? companyObject.getJSONObject("mark").getString("name") : null;
        address = companyObject.optString("addr");
        logoUrl = companyObject.optString("logo");
        geoPoint = companyObject.has("geo") ? new GeoPoint(companyObject.getJSONObject("geo")) : null;
        JSONObject discountObject = companyObject.optJSONObject("discount");
        discount = discountObject != null ? new Discount(discountObject) : null;
        // "is_favorite" may come as "", "1" or a boolean
        if(!companyObject.getString("is_favorite").equals("")){
            // An empty value skips this block and leaves favorite false. The string "1" sets true
            // without going through getBoolean.
            if(companyObject.getString("is_favorite").equals("1")){
                favorite = true;
            } else {
                // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case,
                // and throws JSONException otherwise. For example, "0" makes the whole constructor
                // fail.
                favorite = companyObject.getBoolean("is_favorite");
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Company company = (Company) o;

        // Uses the same six fields as hashCode, which keeps equal companies at equal hashes.
        if (favorite != company.favorite) return false;
        if (!companyId.equals(company.companyId)) return false;
        if (!title.equals(company.title)) return false;
        if (logoUrl != null ? !logoUrl.equals(company.logoUrl) : company.logoUrl != null)
            return false;
        if (geoPoint != null ? !geoPoint.equals(company.geoPoint) : company.geoPoint != null)
            return false;
        return discount != null ? discount.equals(company.discount) : company.discount == null;
    }

    @Override
    public int hashCode() {
        int result = companyId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + (logoUrl != null ? logoUrl.hashCode() : 0);
        result = 31 * result + (geoPoint != null ? geoPoint.hashCode() : 0);
        result = 31 * result + (discount != null ? discount.hashCode() : 0);
        result = 31 * result + (favorite ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Company{" +
                "id='" + companyId + '\'' +
                ", title='" + title + '\'' +
                ", logo='" + logoUrl + '\'' +
                ", geoPoint=" + geoPoint +
                ", discount=" + discount +
                ", isFavorite=" + favorite +
                '}';
    }

    // Companies with a discount first, then with a location, then by distance and title
    public static class DistanceComparator implements Comparator {

        private Location location;

        /**
         * Every distance computed by this comparator is measured from this location.
         */
        public DistanceComparator(Location location) {
            this.location = location;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Raw Comparator: an argument that is not a Company throws ClassCastException.
            return compareByDistance((Company) lhs, (Company) rhs);
        }

        /**
         * Example: two companies both with a discount and a location at 300 m and 1200 m give -1,
         * so the nearer one sorts first. Equal distances fall back to title order.
         */
        public int compareByDistance(Company l, Company r) {
            if (l.discount == null && r.discount != null) {
                return 1;
            }

            if (l.discount != null && r.discount == null) {
                return -1;
            }

            if (l.geoPoint == null && r.geoPoint != null) {
                return 1;
            }

            if (l.geoPoint != null && r.geoPoint == null) {
                return -1;
            }

            // Reached only when both geoPoints are set or both are null; either way both are
            // passed to DistanceUtils as they are.
            double ldistance = DistanceUtils.distanceTo(location, l.geoPoint);
            double rdistance = DistanceUtils.distanceTo(location, r.geoPoint);

            if (ldistance < rdistance) {
                return -1;
            }

            if (ldistance > rdistance) {
                return 1;
            }

            // Case-sensitive lexicographic order, so "Zeta" sorts before "alpha".
            return l.title.compareTo(r.title);
        }
    }
}
