/*
 * Splits a JSON array of contacts into phones, whose type equals TEL's name, and everything else,
 * keeping array order in each list. The no-argument constructor gives an empty list. The getters
 * return the internal lists themselves, so changes made through them show up in equals, hashCode
 * and toString.
 */
package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList {

    private List<Contact> phones;
    private List<Contact> others;

    public ContactList() {
        phones = new ArrayList<>();
        others = new ArrayList<>();
    }

    // Phone contacts are kept apart from all other contact types
    public ContactList(JSONArray jsonArray) throws JSONException {
        this();
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            JSONObject contactObject = jsonArray.getJSONObject(i);
            Contact contact = new Contact(contactObject);
            // The match is case-sensitive against "TEL", so a type such as "tel" goes into others.
            if (contact.type.equals(ContactType.TEL.toString())) {
                phones.add(contact);
            } else {
                others.add(contact);
            }
        }
    }

    public List<Contact> getPhones() {
        return phones;
    }

    public List<Contact> getOthers() {
        return others;
    }

    public boolean isEmpty() {
        return phones.isEmpty() && others.isEmpty();
    }

    /**
     * Equal by their phones and other contacts, in order, as CompanyDetail.equals needs.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ContactList && phones.equals(((ContactList) o).phones)
                && others.equals(((ContactList) o).others));
    }

    @Override
    public int hashCode() {
        // Both lists feed the hash, as in equals, with phones weighted by 31.
        return 31 * phones.hashCode() + others.hashCode();
    }

    @Override
    public String toString() {
        // Phones print before others, and every entry, including the last, ends with ", ". An
        // empty list prints as an empty string.
        StringBuilder sb = new StringBuilder();
        for (Contact p : phones) {
            sb.append(p.type).append(": ").append(p.value).append(", ");
        }
        for (Contact o : others) {
            sb.append(o.type).append(": ").append(o.value).append(", ");
        }
        return sb.toString();
    }
}
