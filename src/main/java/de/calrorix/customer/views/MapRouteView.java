/*
 * Shows a map that ignores touch, with one pin plus name and address labels, and opens a route to
 * the pin when the labels or the route button are tapped. initMap creates the map lazily, while
 * setPosition stores the pin data. setMarker draws the pin only once both a position and a map
 * exist, and onMapReady calls it again, so initMap and setPosition may be called in either order.
 * In the layout editor nothing is inflated and the view fields stay null.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.calrorix.customer.R;
import de.calrorix.customer.helpers.IntentFactory;

public class MapRouteView extends RelativeLayout implements OnMapReadyCallback {

    private static final int INITIAL_ZOOM = 15;

    private View mRouteButton;
    private FrameLayout mapContainer;
    private ViewGroup addressContainer;

    private MapView mMapView;
    private Marker mMarker;
    private TextView mTvName;
    private TextView mTvAddress;

    private String markerTitle = null;
    private String markerName = null;
    private String markerAddress = null;
    private LatLng markerLatLng = null;

    public MapRouteView(Context context) {
        super(context);
        init();
    }

    public MapRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapRouteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            inflater.inflate(R.layout.view_custom_map_route_view, this, true);

            mapContainer = (FrameLayout) findViewById(R.id.container);
            addressContainer = (ViewGroup) findViewById(R.id.layout1);
            mRouteButton = findViewById(R.id.btn_route);
            addressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    route();
                }
            });
            mRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    route();
                }
            });
            mTvName = (TextView) findViewById(R.id.tv_name);
            mTvAddress = (TextView) findViewById(R.id.tv_address);
        }
    }

    /**
     * Does nothing until setPosition has supplied coordinates; otherwise it starts the activity
     * built by IntentFactory.routeIntent for the pin.
     */
    private void route() {
        if (markerLatLng != null) {
            getContext().startActivity(IntentFactory.routeIntent(getContext(), markerLatLng));
        }
    }

    /**
     * Must be called before the pin can appear; the null check makes repeated calls create only
     * one MapView. onCreate and onResume are called here with no saved state, and this class calls
     * no other lifecycle methods on the map.
     */
    public void initMap() {
        if (mMapView == null) {
            MapsInitializer.initialize(getContext());

            mMapView = new MapView(getContext());
            // consume all touches so the map stays static
            mMapView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            mMapView.onCreate(null);
            mMapView.onResume();
            // onMapReady runs later and retries setMarker, which draws a position that was set
            // before the map was ready.
            mMapView.getMapAsync(this);
            mapContainer.addView(mMapView);
        }
    }

    /**
     * Replaces the stored pin data and redraws at once if the map exists; otherwise drawing waits
     * for initMap and onMapReady.
     */
    public void setPosition(String title, LatLng latLng, String name, String address) {
        markerTitle = title;
        markerLatLng = latLng;
        markerName = name;
        markerAddress = address;
        setMarker();
    }

    private void setMarker() {
        if (markerLatLng != null && mMapView != null) {
            // Only one pin is kept: the previous marker is removed before a new one is added, so
            // repeated setPosition calls move the pin.
            if (mMarker != null) {
                mMarker.remove();
            }

            // Centers the camera 0.001° of latitude (about 111 m) north of the pin. The icon
            // extends upward from its anchor, so this keeps it fully in view.
            final LatLng mapPinFullyVisibleCenterPoint = new LatLng(markerLatLng.latitude + 0.001, markerLatLng.longitude);

            mMarker = mMapView.getMap().addMarker(new MarkerOptions().position(markerLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.selected_merchant_pin)));
            // Anchor 0.6, 0.9 puts the point at 60% of the icon width and 90% of its height,
            // measured from its top left, onto the coordinates.
            mMarker.setAnchor(0.6f, 0.9f);
            mMapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mapPinFullyVisibleCenterPoint, INITIAL_ZOOM));
            mTvAddress.setText(markerAddress);
            mTvName.setText(markerName);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Scroll gestures are turned off in addition to the touch listener that consumes every
        // touch, keeping the camera where setMarker placed it.
        mMapView.getMap().getUiSettings().setScrollGesturesEnabled(false);
        setMarker();
    }

}
