package com.melvetra.pushcard.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company whose beacons the user is near, as computed by the server from a beacon scan.
 */
public class ComputeResult {

    public CompanyDetail company;
    public FullDiscount.Pos pos;

    public ComputeResult(JSONObject resultObject) throws JSONException {
        JSONObject posObject = resultObject.getJSONObject("pos");
        company = new CompanyDetail(posObject);
        pos = new FullDiscount.Pos(posObject, company);
    }
}
