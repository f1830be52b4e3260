/*
 * A string-keyed map that JSON binding treats as a plain object: any() exposes every entry as a
 * top-level property, and set() stores each property that has no field of its own. Implementing
 * Parcelable lets it be written to and read from an Android Parcel.
 */
package de.calrorix.customer.backend.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is a map of dynamic key / value pairs.
 */
public class DynamicPojo<T> extends LinkedHashMap<String, T> implements Parcelable {

    private static final long serialVersionUID = 1062639653483918217L;

    public static final Parcelable.Creator<DynamicPojo> CREATOR = new Parcelable.Creator<DynamicPojo>() {
        @Override
        public DynamicPojo createFromParcel(Parcel in) {
            return new DynamicPojo(in);
        }

        @Override
        public DynamicPojo[] newArray(int size) {
            return new DynamicPojo[size];
        }
    };

    @JsonAnyGetter
    public Map<String, T> any() {
        return this;
    }


    @JsonAnySetter
    public void set(String key, T value) {
        super.put(key, value);
    }


    public DynamicPojo() {
    }


    /**
     * Reads back the map that writeToParcel wrote with writeMap. readHashMap builds a HashMap
     * first, so entries are re-inserted in that map's iteration order.
     */
    public DynamicPojo(Parcel in) {
        super();
        this.putAll(in.readHashMap(DynamicPojo.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(this);
    }
}
