/*
 * Builds the user's profile from a JSON object, reading every key leniently so that a missing key
 * never throws.
 */
package com.melvetra.pushcard.entities;

import org.json.JSONObject;

/**
 * The user's profile: registration state and personal data. birthDate is "YYYY-MM-DD".
 */
public class Profile {

    /**
     * The three flags come from optBoolean, so a missing key reads as false.
     */
    public boolean registered;
    public boolean activated;
    public boolean hasSteps;
    public String name;
    public String surname;
    public String birthDate;
    public String gender;
    public String tel;

    public Profile(JSONObject profileObject) {
        registered = profileObject.optBoolean("registered");
        activated = profileObject.optBoolean("activated");
        hasSteps = profileObject.optBoolean("has_steps");
        // These string fields fall back to null, not to an empty string, when their key is absent.
        name = profileObject.optString("name", null);
        surname = profileObject.optString("surname", null);
        birthDate = profileObject.optString("birth", null);
        gender = profileObject.optString("gender", null);
        tel = profileObject.optString("tel", null);
    }
}
