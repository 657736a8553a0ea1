/*
 * Holds a type and value string pair read from JSON or a Parcel and written back to a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order, type then value, or the two
 * fields swap on the receiving side. Android rebuilds instances through CREATOR.
 */
package com.melvetra.pushcard.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TypedValue implements Parcelable {

    private String type;
    private String value;

    public static final Creator<TypedValue> CREATOR = new Creator<TypedValue>() {
        @Override
        public TypedValue createFromParcel(Parcel source) {
            return new TypedValue(source);
        }

        @Override
        public TypedValue[] newArray(int size) {
            return new TypedValue[size];
        }
    };

    /**
     * Leaves both fields null; equals and hashCode handle null values.
     */
    public TypedValue() {
    }

    protected TypedValue(Parcel in) {
        type = in.readString();
        value = in.readString();
    }

    /**
     * A missing key gives an empty string rather than null, because optString is used.
     */
    public TypedValue(JSONObject object) {
        type = object.optString("type");
        value = object.optString("value");
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only value can change; changing it also changes equals and hashCode, so an instance held in
     * a hash-based collection should not be updated.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypedValue that = (TypedValue) o;

        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return value != null ? value.equals(that.value) : that.value == null;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(value);
    }
}
