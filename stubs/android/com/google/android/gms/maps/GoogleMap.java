// Stand-in for Google Maps (com.google.android.gms.maps): the map model behind a MapView. It
// keeps the markers, the camera (target and zoom) and the listeners; camera moves apply at once
// and are reported to the OnCameraChangeListener. The MapView draws it and feeds it taps/drags.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean laidOut;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::removeMarker);
        if (marker.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions needs a position");
        }
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        mapView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        mapView.invalidate();
        reportCameraChange();
    }

    /** The stand-in does not animate: the camera jumps to its end position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        float density = mapView.getResources().getDisplayMetrics().density;
        return new Projection(target, zoom, mapView.getWidth(), mapView.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Changes nothing: the stand-in draws no my-location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The callback runs once, as soon as the MapView has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        reportLoadedIfReady();
    }

    // ---- used by MapView ----

    void onLaidOut() {
        laidOut = true;
        reportLoadedIfReady();
    }

    /** Moves the camera centre by dx, dy pixels without reporting it (a drag in progress). */
    void panBy(float dx, float dy) {
        target = getProjection().offsetFromCenter(dx, dy);
        mapView.invalidate();
    }

    void reportCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(new CameraPosition(target, zoom));
        }
    }

    /**
     * A tap at x, y: the topmost marker within radius pixels is clicked. When no listener
     * consumes the click the camera centres on the marker. Returns whether a marker was hit.
     */
    boolean clickMarkerAt(float x, float y, float radius) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            android.graphics.Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= radius) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return true;
            }
        }
        return false;
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        mapView.invalidate();
    }

    private void reportLoadedIfReady() {
        if (laidOut && mapLoadedCallback != null) {
            final OnMapLoadedCallback callback = mapLoadedCallback;
            mapLoadedCallback = null;
            mapView.handler.post(callback::onMapLoaded);
        }
    }
}
