// Stand-in for Google Maps (com.google.android.gms.maps.model): names the image of a marker.
// It keeps the drawable resource id, which the Marker draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
