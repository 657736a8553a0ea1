/*
 * Turns a JSON object keyed by three-letter day names into seven lists of hour strings, indexed 0
 * to 6 in the DAYS order.
 */
package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Working hours per week day, Monday first. A day without hours shows a dash.
 */
public class Schedule {

    /**
     * The array order fixes the index that getHours uses: mon is 0 and sun is 6.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private final List<List<String>> days = new ArrayList<>();

    public Schedule(JSONObject timeObject) throws JSONException {
        for (String day : DAYS) {
            List<String> hours = new ArrayList<>();
            JSONArray hoursArray = timeObject.optJSONArray(day);
            if (hoursArray != null) {
                for (int i = 0; i < hoursArray.length(); i++) {
                    hours.add(hoursArray.getString(i));
                }
            }
            // A day that is missing or has an empty array gets a one-item list holding a dash, so
            // every index holds at least one entry.
            days.add(hours.isEmpty() ? Arrays.asList("—") : hours);
        }
    }

    /**
     * day is 0 for Monday to 6 for Sunday.
     */
    public List<String> getHours(int day) {
        // An index outside 0 to 6 throws IndexOutOfBoundsException.
        return days.get(day);
    }

    @Override
    public boolean equals(Object o) {
        // Two schedules are equal when every day holds the same strings in the same order.
        return this == o || (o instanceof Schedule && days.equals(((Schedule) o).days));
    }

    @Override
    public int hashCode() {
        return days.hashCode();
    }
}
