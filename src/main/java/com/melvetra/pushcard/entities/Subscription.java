package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's subscription: its type (none, share, vip_month, vip_year or demo), whether it gives
 * full access to every discount, and the companies activated one by one.
 */
public class Subscription {

    private String type;
    private Boolean fullAccess;
    private List<Company> activatedCompanies = new ArrayList<>();

    public Subscription(JSONObject subscriptionObject) throws JSONException {
        type = subscriptionObject.getString("type");
        fullAccess = subscriptionObject.has("enabled") ? subscriptionObject.getBoolean("enabled") : null;
        JSONArray posArray = subscriptionObject.optJSONArray("pos");
        if (posArray != null) {
            for (int i = 0; i < posArray.length(); i++) {
                activatedCompanies.add(new Company(posArray.getJSONObject(i)));
            }
        }
    }

    public String getType() {
        return type;
    }

    public Boolean getFullAccess() {
        return fullAccess;
    }

    public List<Company> getActivatedCompanies() {
        return activatedCompanies;
    }
}
