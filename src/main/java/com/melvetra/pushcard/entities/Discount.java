/*
 * Parses a discount from its JSON object: the current level, an optional code, a map of levels and
 * an optional barcode. It then derives value from the current level's entry. getValue and
 * getTimeLeft read that map, with defaults for absent levels.
 */
package com.melvetra.pushcard.entities;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A company's discount: the user's current level, the value and terms of each level, the code to
 * apply and release it, and the barcode. company is the company of a discount list row.
 */
public class Discount {

    public DiscountType level;
    public int value;
    public String code;
    /**
     * EnumMap keeps the levels in enum order and does not accept null keys.
     */
    public Map<DiscountType, Level> levels = new EnumMap<>(DiscountType.class);
    public Company company;
    private TypedValue barcode;

    public Discount() {
    }

    public Discount(JSONObject discountObject) throws JSONException {
        // valueOf throws IllegalArgumentException, not JSONException, for a name that is not a
        // DiscountType constant; the same holds for the level keys below.
        level = discountObject.has("type") ? DiscountType.valueOf(discountObject.getString("type")) : null;
        // The null default keeps a missing code null instead of the empty string.
        code = discountObject.optString("code", null);
        JSONObject levelsObject = discountObject.optJSONObject("levels");
        if (levelsObject != null) {
            Iterator<String> keys = levelsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                levels.put(DiscountType.valueOf(key), new Level(levelsObject.getJSONObject(key)));
            }
        }
        // Must follow the levels loop, because getValue reads the map; computed earlier, it would
        // always be 0. With no "type", or no entry for that type, value is 0; with an entry whose
        // value is 15, it is 15.
        value = getValue(level);
        JSONObject barObject = discountObject.optJSONObject("bar");
        barcode = barObject != null ? new TypedValue(barObject) : null;
    }

    public boolean hasLevels() {
        return !levels.isEmpty();
    }

    /**
     * 0 for a level the company does not give.
     */
    public int getValue(DiscountType type) {
        Level entry = type != null ? levels.get(type) : null;
        return entry != null ? entry.value : 0;
    }

    /**
     * Time left until the level is reached, as a count and one unit such as "21d"; "0s" when due.
     */
    public String getTimeLeft(DiscountType type) {
        Level entry = levels.get(type);
        // An absent level and an absent timeout both give "0s".
        return entry != null && entry.timeout != null ? entry.timeout : "0s";
    }

    public TypedValue getBarcode() {
        return barcode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Discount that = (Discount) o;

        // company is left out: Company.equals compares its discount.
        if (level != that.level || value != that.value) return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        if (barcode != null ? !barcode.equals(that.barcode) : that.barcode != null) return false;
        return levels.equals(that.levels);
    }

    @Override
    public int hashCode() {
        // barcode is left out of the hash although equals compares it; equal objects still hash
        // alike.
        int result = level != null ? level.hashCode() : 0;
        result = 31 * result + value;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + levels.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Discount{level=" + level + ", value=" + value + ", code='" + code + "', levels=" + levels.keySet() + '}';
    }

    public static class Level {

        public int value;
        public String description;
        public String timeout;

        public Level(JSONObject levelObject) throws JSONException {
            value = levelObject.getInt("value");
            description = levelObject.optString("description", null);
            timeout = levelObject.optString("timeout", null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Level that = (Level) o;

            if (value != that.value) return false;
            if (description != null ? !description.equals(that.description) : that.description != null) return false;
            return timeout != null ? timeout.equals(that.timeout) : that.timeout == null;
        }

        @Override
        public int hashCode() {
            // timeout is likewise compared by equals but left out of the hash.
            return 31 * value + (description != null ? description.hashCode() : 0);
        }
    }
}
