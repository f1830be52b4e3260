/*
 * A serializable value holding one position as float latitude and longitude, with an accuracy, a
 * time and a text label. Only the label can be changed after construction, and toLatLng turns the
 * position into a Maps LatLng.
 */
package de.calrorix.customer;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Container for a single location with a lat,lng setting
 */
public class Location implements Serializable {
    private float lat;
    private float lng;
    private int accuracy;
    private long time;
    private String text;

    public Location(float lat, float lng, int accuracy, long time, String text) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.time = time;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getTime() {
        return time;
    }

    /**
     * The floats are widened to double, so the result keeps only float precision, about seven
     * significant digits.
     */
    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }

}
