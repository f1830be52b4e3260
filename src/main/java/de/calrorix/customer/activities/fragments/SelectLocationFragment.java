/*
 * Lets the user pick a place and returns it to the hosting activity as a result. Typing in the
 * search view schedules debounced autocomplete requests, and only the newest response fills the
 * card with one row per prediction; the first prediction is kept for a plain submit. Tapping a row
 * or submitting fetches that place's details and finishes with RESULT_OK, carrying coordinates,
 * name and the prediction text. The up, logo and locate-me buttons finish at once with the custom
 * result codes. All callbacks run on the main thread through the handler and the request
 * listeners.
 */
package de.calrorix.customer.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.backend.requests.GoogleMerchantRequest;
import de.calrorix.customer.views.AutocompleteView;
import de.calrorix.customer.views.PlaceAutocompleteRequest;
import de.calrorix.customer.views.SearchView;
import de.calrorix.library.ui.views.CardView;

import java.util.List;

import roboguice.inject.InjectView;

public class SelectLocationFragment extends LocationFragment {

    /**
     * Custom result codes that differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell "no choice" and "use current location" apart from a picked place.
     */
    public static final int RESULT_NOTHING_SELECTED = 2;
    public static final int RESULT_CURRENT_LOCATION = 3;
    /**
     * Intent extra keys for a RESULT_OK result; RESULT_LAT and RESULT_LNG are absent when the
     * detail response has no geometry or location.
     */
    public static final String RESULT_LAT = "RESULT_LAT";
    public static final String RESULT_LNG = "RESULT_LNG";
    public static final String RESULT_LOCATION_TEXT = "RESULT_LOCATION_TEXT";
    public static final String RESULT_LOCATION_TERM = "RESULT_LOCATION_TERM";
    /**
     * Argument key for text to prefill in the search field.
     */
    public static final String EXTRA_CURRENT_LOCATION = "currentLocation";

    @InjectView(R.id.searchView)
    private SearchView searchView;

    @InjectView(R.id.btn_up)
    private View btnUp;

    @InjectView(R.id.iv_logo)
    private View btnLogo;

    @InjectView(R.id.btn_locate_me)
    private View btnLocateMe;

    @InjectView(R.id.btn_submit)
    private View btnSubmitSearch;

    @InjectView(R.id.card_autocomplete)
    private CardView locationCard;

    /**
     * Debounce delay: a keystroke within 250 ms of the previous one cancels the pending request,
     * so typing "ab" quickly sends one request for "ab" and none for "a".
     */
    private static final int AUTOCOMPLETE_TIMEOUT_MS = 250;
    /**
     * Static counter shared by all instances. Each PlaceAutocompleteListener takes the next value
     * when it is created, which happens when the request actually runs, so the highest value marks
     * the newest request.
     */
    private static int placeRequestID = 0;

    private Handler handler;
    private Runnable currentAutocompleteRunnable = null;
    /**
     * First prediction of the latest shown response, or null when there is none; search() relies
     * on it.
     */
    private Place firstResult = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created on the main thread, so posted autocomplete runnables run on the main thread too.
        handler = new Handler();

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(RESULT_NOTHING_SELECTED);
                getActivity().finish();
            }
        });

        btnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(RESULT_NOTHING_SELECTED);
                getActivity().finish();
            }
        });

        btnSubmitSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        searchView.setSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                search();
            }
        });

        btnLocateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(RESULT_CURRENT_LOCATION);
                getActivity().finish();
            }
        });

        searchView.getEditText().setHint(R.string.search_place_hint);
        searchView.hideX();

        // Prefilling happens before the TextWatcher is attached, so this setText schedules no
        // delayed request; the immediate call at the end of this method covers the prefilled text.
        if (getArguments() != null && getArguments().containsKey(EXTRA_CURRENT_LOCATION)) {
            String currentLocation = getArguments().getString(EXTRA_CURRENT_LOCATION);
            if (currentLocation != null) {
                searchView.getEditText().setText(currentLocation);
                if (currentLocation != null && !currentLocation.isEmpty()) {
                    searchView.showX();
                }
            }
        }

        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                startAutocomplete(s.toString());

                if (s.length() > 0)
                    searchView.showX();
                else
                    searchView.hideX();
            }
        });

        // Runs the first autocomplete without delay, for the prefilled text or an empty string.
        startAutocomplete(searchView.getEditText().getText().toString(), false);
    }

    private void search() {
        // When no prediction is held, submitting returns the current-location result. Otherwise
        // the first prediction is picked, as a tap on its row does.
        if (firstResult == null) {
            getActivity().setResult(RESULT_CURRENT_LOCATION);
            getActivity().finish();
        } else {
            execute(new GoogleMerchantRequest(firstResult.getPlace_id()), new PlaceDetailListener(firstResult.getDescription()));
        }
    }

    private void startAutocomplete(final String text) {
        startAutocomplete(text, true);
    }

    /**
     * Replaces any scheduled but not yet run request with one for text, and wait picks a debounced
     * or an immediate post. Requests already running are not cancelled; their responses are
     * dropped by the ID check in PlaceAutocompleteListener instead.
     */
    private void startAutocomplete(final String text, boolean wait) {
        // The spinner is hidden again only in setResult, when the newest response arrives.
        searchView.showProgress();

        if (currentAutocompleteRunnable != null) {
            handler.removeCallbacks(currentAutocompleteRunnable);
            currentAutocompleteRunnable = null;
        }

        currentAutocompleteRunnable = new Runnable() {
            @Override
            public void run() {
                execute(new PlaceAutocompleteRequest(text, "geocode"), new PlaceAutocompleteListener());
            }
        };

        if (wait) {
            handler.postDelayed(currentAutocompleteRunnable, AUTOCOMPLETE_TIMEOUT_MS);
        } else {
            handler.post(currentAutocompleteRunnable);
        }
    }

    /**
     * Rebuilds the prediction list from the response, with one AutocompleteView per prediction,
     * each using placeClickedListener. The card is hidden when the list is empty.
     */
    private void setResult(Place.Wrapper result) {
        locationCard.getContainer().removeAllViews();

        List<Place> places = result.getPredictions();
        if (!places.isEmpty())
            firstResult = places.get(0);
        else
            firstResult = null;

        // Row i shows prediction i, so the first row always matches firstResult.
        for (int i=0; i<places.size(); i++) {
            Place p = places.get(i);
            View convertView = locationCard.getContainer().getChildAt(i);
            if (convertView == null) {
                convertView = new AutocompleteView(getActivity(), p, p.getDescription());
                locationCard.getContainer().addView(convertView);
            } else {
                ((AutocompleteView) convertView).setItem(p, p.getDescription());
            }
            convertView.setOnClickListener(placeClickedListener);
        }

        if (locationCard.getContainer().getChildCount() > places.size()) {
            for (int i=places.size(); i<locationCard.getContainer().getChildCount(); i++) {
                locationCard.getContainer().removeViewAt(i);
            }
        }

        searchView.hideProgress();
        // GONE rather than INVISIBLE, so an empty card takes no layout space.
        locationCard.setVisibility(places.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by all rows. A row's item is the Place it was built with: its place_id drives the
     * detail request, and its description becomes RESULT_LOCATION_TERM.
     */
    private View.OnClickListener placeClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Place place = (Place) ((AutocompleteView) v).getItem();
            execute(new GoogleMerchantRequest(place.getPlace_id()), new PlaceDetailListener(place.getDescription()));
        }
    };

    private class PlaceAutocompleteListener extends ErrorHandlingRequestListener<Place.Wrapper> {

        /**
         * Taken from the shared counter at construction. For example, if requests 4 and 5 are in
         * flight and 4 answers last, 4 != 5, so its list is ignored.
         */
        private final int myID = ++placeRequestID;

        public PlaceAutocompleteListener() {
            super(SelectLocationFragment.this.getActivity());
        }

        @Override
        public void handleRequestSuccess(Place.Wrapper result) {
            // only the most recent autocomplete request updates the list
            if (myID == SelectLocationFragment.placeRequestID)
                SelectLocationFragment.this.setResult(result);
        }

    }

    /**
     * Finishes the activity with RESULT_OK once place details arrive; autocompleteText is the
     * prediction's description and is passed back unchanged.
     */
    private class PlaceDetailListener extends ErrorHandlingRequestListener<GoogleMerchant> {

        private String autocompleteText;

        public PlaceDetailListener(String autocompleteText) {
            super(SelectLocationFragment.this.getActivity());
            this.autocompleteText = autocompleteText;
        }

        @Override
        public void handleRequestSuccess(final GoogleMerchant googleMerchant) {
            Intent result = new Intent();
            // A null response still finishes with RESULT_OK, but with an Intent that has no
            // extras.
            if (googleMerchant != null) {
                if (googleMerchant.getGeometry() != null && googleMerchant.getGeometry().getLocation() != null) {
                    result.putExtra(RESULT_LAT, googleMerchant.getGeometry().getLocation().getLat());
                    result.putExtra(RESULT_LNG, googleMerchant.getGeometry().getLocation().getLng());
                }
                // Both the detail's name and the chosen prediction text are returned, as display
                // text and as search term.
                result.putExtra(RESULT_LOCATION_TEXT, googleMerchant.getName());
                result.putExtra(RESULT_LOCATION_TERM, autocompleteText);
            }

            SelectLocationFragment.this.getActivity().setResult(Activity.RESULT_OK, result);
            SelectLocationFragment.this.getActivity().finish();
        }
    }
}
