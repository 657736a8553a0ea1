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
public class Filter {

    private String name;
    private Boolean enabled;
    private List<Company> activatedCompanies = new ArrayList<>();

    public Filter(JSONObject filterObject) throws JSONException {
        name = filterObject.getString("type");
        enabled = filterObject.has("enabled") ? filterObject.getBoolean("enabled") : null;
        JSONArray posArray = filterObject.optJSONArray("pos");
        if (posArray != null) {
            for (int i = 0; i < posArray.length(); i++) {
                activatedCompanies.add(new Company(posArray.getJSONObject(i)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public List<Company> getActivatedCompanies() {
        return activatedCompanies;
    }
}
