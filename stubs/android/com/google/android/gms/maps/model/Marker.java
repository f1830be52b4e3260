// Stand-in for Google Maps (com.google.android.gms.maps.model): one pin on a GoogleMap. Equality
// is identity, so markers work as map keys.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Consumer<Marker> onRemove;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    /** Called by the stand-in GoogleMap; onRemove takes the marker off that map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    /** Called by the stand-in MapView: draws the marker's image anchored at point; false when it has none. */
    public boolean draw(Canvas canvas, Resources resources, Point point) {
        if (icon == null) {
            return false;
        }
        Drawable image = resources.getDrawable(icon.resourceId, null);
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        int left = Math.round(point.x - anchorU * width);
        int top = Math.round(point.y - anchorV * height);
        image.setBounds(left, top, left + width, top + height);
        image.draw(canvas);
        return true;
    }

    public void remove() {
        onRemove.accept(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }
}
