// Stand-in for Google Maps (com.google.android.gms.maps): converts between map coordinates and
// pixels of the MapView with a Web-Mercator projection. The camera target sits at the centre of
// the view; the whole world is 256dp * 2^zoom wide.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = worldX(target);
        this.centerY = worldY(target);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        return fromWorld(x, y);
    }

    /** Used by the stand-in MapView to place markers and to pan. */
    Point toScreenLocation(LatLng latLng) {
        long x = Math.round(worldX(latLng) - centerX + width / 2.0);
        long y = Math.round(worldY(latLng) - centerY + height / 2.0);
        return new Point((int) x, (int) y);
    }

    /** The point that is dx, dy pixels away from the centre of the view. */
    LatLng offsetFromCenter(float dx, float dy) {
        return fromWorld(centerX + dx, centerY + dy);
    }

    private double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng latLng) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private LatLng fromWorld(double x, double y) {
        double longitude = x / worldSize * 360 - 180;
        // keep the longitude in [-180, 180) when a point lies past the edge of the world
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
