package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A nearby company with the first promos of its offer wall row. Equal by company id, so a
 * reloaded row replaces the old one.
 */
public class LocationWithPromo extends Company {

    private final Promos promos;

    public LocationWithPromo(JSONObject companyObject) throws JSONException {
        super(companyObject);
        promos = new Promos(companyObject.getJSONObject("promo"), this);
    }

    public Promos getPromo() {
        return promos;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LocationWithPromo && companyId.equals(((LocationWithPromo) o).companyId));
    }

    @Override
    public int hashCode() {
        return companyId.hashCode();
    }

    /**
     * count is how many promos the company has in all; the list holds those loaded so far.
     */
    public static class Promos {

        public int count;
        private final List<Promo> list = new ArrayList<>();

        Promos(JSONObject promoObject, Company company) throws JSONException {
            count = promoObject.getInt("count");
            JSONArray promoArray = promoObject.getJSONArray("list");
            for (int i = 0; i < promoArray.length(); i++) {
                Promo promo = new Promo(promoArray.getJSONObject(i));
                promo.company = company;
                list.add(promo);
            }
        }

        public List<Promo> getList() {
            return list;
        }
    }
}
