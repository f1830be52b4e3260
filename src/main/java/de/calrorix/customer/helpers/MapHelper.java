/*
 * Supplies fixed fallback map values: one hard-coded coordinate pair, exposed both as a LatLng and
 * as a Location, plus a starting zoom level.
 */
package de.calrorix.customer.helpers;

import com.google.android.gms.maps.model.LatLng;

import de.calrorix.customer.Location;

public class MapHelper {

    /** Default position used when no location is known. */
    private static final LatLng MUNICH = new LatLng(48.154911041259766,11.54183578491211);
    private static final float INITIAL_ZOOM = 15;

    public static Location getDefaultLocation() {
        // Casts both double coordinates to float, so some precision is lost.
        return new Location((float)MUNICH.latitude, (float)MUNICH.longitude, 0, 0L,"");
    }

    public static LatLng getDefaultLatLng() {
        return MUNICH;
    }

    public static float getInitialZoom() { return INITIAL_ZOOM; }

}
