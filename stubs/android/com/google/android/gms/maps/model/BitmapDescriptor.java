// Stand-in for Google Maps (com.google.android.gms.maps.model): names the image of a marker.
// The stand-in renderer draws markers as circles, so it only keeps the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
