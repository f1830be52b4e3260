// Stand-in for littlefluffylocationlibrary (com.littlefluffytoys.littlefluffylocationlibrary): a
// snapshot of the latest location fix, sent as a Serializable broadcast extra or read directly.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public float lastLat;
    public float lastLong;
    /** Accuracy in metres. */
    public int lastAccuracy;
    /** Time of the fix, milliseconds since the epoch. */
    public long lastLocationUpdateTimestamp;
    private boolean anyData;

    /** Filled from the device's last known location, if there is one. */
    public LocationInfo(Context context) {
        this(LocationLibrary.lastKnownLocation(context));
    }

    LocationInfo(Location location) {
        if (location != null) {
            lastLat = (float) location.getLatitude();
            lastLong = (float) location.getLongitude();
            lastAccuracy = Math.round(location.getAccuracy());
            lastLocationUpdateTimestamp = location.getTime();
            anyData = true;
        }
    }

    public boolean anyLocationDataReceived() {
        return anyData;
    }

    public long getTimestampAgeInSeconds() {
        return (System.currentTimeMillis() - lastLocationUpdateTimestamp) / 1000;
    }
}
