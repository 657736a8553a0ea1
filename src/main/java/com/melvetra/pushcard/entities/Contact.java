package com.melvetra.pushcard.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One contact of a company: type is a ContactType name, value the number, address or link.
 */
public class Contact {

    public String type;
    public String value;

    public Contact(JSONObject contactObject) throws JSONException {
        type = contactObject.getString("type");
        value = contactObject.getString("value");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact that = (Contact) o;

        return type.equals(that.type) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + value.hashCode();
    }
}
