// Stand-in for Google Maps (com.google.android.gms.maps): told when MapView.getMapAsync has a
// GoogleMap ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
