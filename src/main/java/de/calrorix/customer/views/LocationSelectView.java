/*
 * Offers an address field whose typed text is sent, after a short pause, as an autocomplete
 * request, and shows the returned predictions as clickable rows in the container below it. Tapping
 * a row starts a detail request. Its result fills the field, clears the rows and reports latitude,
 * longitude and formatted address to the registered listener. The field selectedPlace works as a
 * switch: while it holds a result, text changes start no new search. A static counter shared by
 * both request listeners lets only the most recently started request of either kind apply its
 * result.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.backend.requests.LocationAutocompleteRequest;
import de.calrorix.customer.backend.requests.LocationDetailRequest;
import de.calrorix.customer.interfaces.ManualRequestListener;
import de.calrorix.library.ui.dividable.DividableLinearLayout;

public class LocationSelectView extends RelativeLayout {

    /**
     * Receives the coordinates and formatted address of a place once its detail request succeeds;
     * nothing is reported when a request fails.
     */
    public static interface OnLocationSelectedListener {
        void onLocationSelected(float latitude, float longitude, String address);
    }

    private static final int AUTOCOMPLETE_TIMEOUT_MS = 250;
    /**
     * Static, so one counter is shared by every instance of this view and by both listener types;
     * each listener takes the next value when created, which means starting a detail request also
     * discards autocomplete results still in flight.
     */
    private static int requestID = 1;

    private DividableLinearLayout container;
    private EditText input;
    private Runnable currentAutocompleteRunnable = null;
    /**
     * Bound to the looper of the thread that builds the view, so the delayed request runnables run
     * there.
     */
    private Handler handler = new Handler();
    private GoogleMerchant selectedPlace = null;
    private OnLocationSelectedListener locationSelectedListener = null;

    public LocationSelectView(Context context) {
        super(context);
        init();
    }

    public LocationSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LocationSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.view_select_location, this, true);

        input = (EditText) findViewById(R.id.edit_text);
        input.addTextChangedListener(autocompleteTextWatcher);
        input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection turns search on typing back on and offers suggestions for
                // the current text at once, even when it already holds a chosen address.
                selectedPlace = null;
                startAutocomplete(input.getText().toString());
            }
        });

        container = (DividableLinearLayout) findViewById(R.id.container);
    }

    public OnLocationSelectedListener getLocationSelectedListener() {
        return locationSelectedListener;
    }

    public void setLocationSelectedListener(OnLocationSelectedListener locationSelectedListener) {
        this.locationSelectedListener = locationSelectedListener;
    }

    /**
     * Debounces searches by cancelling any request still waiting and posting a new one 250 ms
     * later, so typing "Ber" quickly sends one request for "Ber" rather than three.
     */
    private void startAutocomplete(final String text) {
        if (currentAutocompleteRunnable != null) {
            handler.removeCallbacks(currentAutocompleteRunnable);
            currentAutocompleteRunnable = null;
        }

        currentAutocompleteRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is created only when the request actually starts, so it takes its
                // ID at that moment and not when typing began.
                new LocationAutocompleteRequest(text, new LocationSelectView.AutocompleteListener()).start();
            }
        };

        handler.postDelayed(currentAutocompleteRunnable, AUTOCOMPLETE_TIMEOUT_MS);
    }

    private TextWatcher autocompleteTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Skipped while a place is selected, which keeps the setText in the detail listener
            // from starting a new search.
            if (selectedPlace == null) {
                startAutocomplete(editable.toString());
            }
        }
    };

    private View.OnClickListener autocompleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each row carries the Place it was built from; its details are fetched before
            // anything is reported.
            final Place place = (Place) ((AutocompleteView) view).getItem();
            new LocationDetailRequest(place, new LocationSelectView.PlaceDetailListener()).start();
        }
    };

    private class AutocompleteListener implements ManualRequestListener<Place.Wrapper> {

        private int myID = -1;

        public AutocompleteListener() {
            myID = ++requestID;
        }

        @Override
        public void onRequestSuccess(Place.Wrapper result) {

            // A later request of either kind has advanced requestID, so stale predictions are
            // dropped instead of replacing newer rows.
            if (myID == requestID) {
                container.removeAllViews();

                for (Place place : result.getPredictions()) {
                    AutocompleteView autocompleteView = new AutocompleteView(getContext(), place, place.getDescription());

                    autocompleteView.setOnClickListener(autocompleteClickListener);

                    container.addView(autocompleteView);
                }
            }

        }

        @Override
        public void onRequestFailure(Exception e) {

        }
    }

    private class PlaceDetailListener implements ManualRequestListener<GoogleMerchant> {

        private int myID = -1;

        public PlaceDetailListener() {
            myID = ++requestID;
        }

        @Override
        public void onRequestSuccess(GoogleMerchant result) {
            if (myID == requestID) {
                // Set before setText so that the resulting afterTextChanged sees a selection and
                // does not search again.
                selectedPlace = result;
                input.setText(result.getFormatted_address());
                container.removeAllViews();

                if (LocationSelectView.this.locationSelectedListener != null) {
                    LocationSelectView.this.locationSelectedListener.onLocationSelected(
                        result.getGeometry().getLocation().getLat(),
                        result.getGeometry().getLocation().getLng(),
                        result.getFormatted_address()
                    );
                }

            }
        }

        @Override
        public void onRequestFailure(Exception e) {

        }
    }
}
