/*
 * Gives subclasses the device's last known position through the location library and falls back to
 * a default location when no fix exists. onCreate asks the library for an update.
 */
package de.calrorix.customer.activities.fragments;

import android.os.Bundle;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import de.calrorix.customer.Location;
import de.calrorix.customer.helpers.MapHelper;

public class LocationFragment extends SpicedFragment {
    private LocationInfo locationInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationInfo = new LocationInfo(getActivity());
        // Requested up front so a fix may have arrived by the time getLastLocation is called.
        LocationLibrary.forceLocationUpdate(getActivity());
    }

    protected Location getLastLocation() {
        // A fresh snapshot while attached, so a fix that arrived since onCreate is used.
        if (getActivity() != null)
            locationInfo = new LocationInfo(getActivity());
        // When detached, the snapshot from onCreate or from the last attached call is checked.
        if (locationInfo.anyLocationDataReceived()) {
            return new Location(locationInfo.lastLat, locationInfo.lastLong, locationInfo.lastAccuracy, locationInfo.getTimestampAgeInSeconds(), "");
        } else {
            return MapHelper.getDefaultLocation();
        }
    }
}
