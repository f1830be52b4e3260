// Stand-in for Google Maps (com.google.android.gms.maps): a View that shows a GoogleMap. It has
// no tiles: it paints a plain background with each marker's own image (a small solid circle for
// a marker without one), turns a drag into a camera pan (unless scroll gestures are off) and a
// tap on a marker into a marker click.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int BACKGROUND_COLOR = 0xFFE8E4DA;
    private static final int MARKER_COLOR = 0xFFD32F2F;
    private static final float MARKER_RADIUS_DP = 6;
    private static final float TAP_RADIUS_DP = 24;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The map exists and draws from construction on, whereas Google Maps' MapView must have
        // onCreate forwarded before its map shows; the empty lifecycle methods below are never
        // needed here.
        map = new GoogleMap(this);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerPaint.setColor(MARKER_COLOR);
        outlinePaint.setColor(0xFFFFFFFF);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1.5f * density);
        if (getBackground() == null) {
            setBackgroundColor(BACKGROUND_COLOR);
        }
        setWillNotDraw(false);
    }

    /** Hands the map to the callback from the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public GoogleMap getMap() {
        return map;
    }

    // The stand-in has no tiles, threads or caches, so the lifecycle has little to do.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /** Drops map callbacks that have not run yet. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        float radius = MARKER_RADIUS_DP * density;
        for (Marker marker : map.markers) {
            Point point = projection.toScreenLocation(marker.getPosition());
            if (!marker.draw(canvas, getResources(), point)) {
                canvas.drawCircle(point.x, point.y, radius, markerPaint);
                canvas.drawCircle(point.x, point.y, radius, outlinePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging && map.getUiSettings().scrollGesturesEnabled) {
                    map.panBy(lastX - x, lastY - y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (map.getUiSettings().scrollGesturesEnabled) {
                        map.reportCameraChange();
                    }
                } else if (!map.clickMarkerAt(x, y, TAP_RADIUS_DP * density)) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && map.getUiSettings().scrollGesturesEnabled) {
                    map.reportCameraChange();
                }
                return true;
            default:
                // There is no pinch or double-tap zoom, unlike Google Maps: extra pointers fall to
                // the default branch, and moves keep panning by the first pointer's coordinates.
                return super.onTouchEvent(event);
        }
    }
}
