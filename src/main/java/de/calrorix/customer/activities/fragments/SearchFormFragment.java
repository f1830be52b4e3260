/*
 * Lets the user build a merchant search and returns it to the calling activity as a Search extra
 * with RESULT_OK. The location is either the current one or a custom one picked in a location
 * activity; the custom fields are shared by argument restore, the picker result, buildSearch and
 * getSearchLocation. While the user types, autocomplete is debounced by posting a runnable on a
 * Handler and cancelling the pending one. Each response listener takes a new requestID, and only
 * the newest one's merchants are drawn into the card, reusing child views. Progress in the search
 * view shows until merchant results arrive.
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
import android.widget.TextView;

import de.calrorix.customer.Location;
import de.calrorix.customer.R;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Merchants;
import de.calrorix.customer.backend.models.MerchantsSearchDecorator;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.backend.requests.MerchantSearchRequest;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.AutocompleteView;
import de.calrorix.customer.views.SearchView;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.views.CardView;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import roboguice.inject.InjectView;

public class SearchFormFragment extends LocationFragment {

    public static final String EXTRA_CURRENT_SEARCH = "currentSearch";
    public static final String RESULT_SEARCH = "result:search";
    private static final String AUTOCOMPLETE_RUNNABLE = "autocompleteRunnable";
    /**
     * Debounce delay: each keystroke postpones the autocomplete request by this many milliseconds.
     */
    private static final int AUTOCOMPLETE_TIMEOUT_MS = 250;
    private static final int REQUEST_SELECT_LOCATION = 1;

    @InjectView(R.id.searchView)
    private SearchView searchView;
    @InjectView(R.id.btn_locate_me)
    private View btnLocateMe;
    @InjectView(R.id.btn_submit)
    private View btnSubmitSearch;
    @InjectView(R.id.tv_location_name)
    private TextView tvLocationName;
    @InjectView(R.id.card_merchants)
    private CardView merchantsCard;
    @InjectView(R.id.btn_select_location)
    private View btnSelectLocation;
    @InjectView(R.id.tv_icon_location)
    private TextView tvIconLocation;
    @InjectView(R.id.btn_up)
    private View btnUp;
    @InjectView(R.id.iv_logo)
    private View btnLogo;

    private Handler handler;
    /**
     * Incremented by every AutocompleteListener constructor; a response is shown only if its
     * listener still holds the latest value.
     */
    private int requestID = 1;
    private boolean placesLoaded = true;
    private boolean merchantsLoaded = true;
    private Runnable currentAutocompleteRunnable = null;

    /**
     * When false, getLastLocation is used and the custom coordinates, text and term are ignored by
     * buildSearch and getSearchLocation.
     */
    private boolean customLocation = false;
    private float customLat;
    private float customLng;
    private String customLocationText;
    private String customLocationTerm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler();

        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnSubmitSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildSearch();
            }
        });

        Fontawesome.setIcon(tvIconLocation, Fontawesome.IconValue.fa_map_marker);

        btnLocateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches back to the current location; customLocationTerm is left unchanged, but
                // it is unused while customLocation is false.
                customLocationText = "";
                customLat = customLng = 0;
                customLocation = false;
                tvLocationName.setText(R.string.current_location);
            }
        });

        searchView.getEditText().setHint(R.string.search_merchant_hint);
        searchView.hideX();

        if(getArguments() != null && getArguments().containsKey(EXTRA_CURRENT_SEARCH)){
            Search currentSearch = (Search) getArguments().getSerializable(EXTRA_CURRENT_SEARCH);
            if(currentSearch != null && currentSearch.getLocation() != null){
                // A restored search counts as custom only if it has a non-blank location term; the
                // coordinates and text are copied either way.
                this.customLocation = StringUtils.isBlank(currentSearch.getLocationSearchterm()) ? false : true;
                this.customLocationText = currentSearch.getLocation().getText();
                this.customLat = currentSearch.getLocation().getLat();
                this.customLng = currentSearch.getLocation().getLng();
                this.customLocationTerm = currentSearch.getLocationSearchterm();

                if(customLocation){
                    this.tvLocationName.setText(customLocationTerm);
                }

                searchView.getEditText().setText(currentSearch.getTerm());
                if(currentSearch.getTerm() != null && !currentSearch.getTerm().isEmpty()){
                    searchView.showX();
                }
            }
        }

        // The watcher is added after the restored term is set, so restoring does not start a
        // delayed request; the initial request is made at the end of this method without a delay.
        searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SearchFormFragment.this.startAutocomplete(s.toString());

                if(s.length() > 0) {
                    searchView.showX();
                } else {
                    searchView.hideX();
                }
            }
        });

        searchView.setSearchListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String term) {
                buildSearch();
            }
        });

        searchView.hideCancel();
        searchView.setCancelClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        merchantsCard.setVisibility(View.GONE);

        btnSelectLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current term is passed to the picker only for a custom location; otherwise
                // null is passed.
                startActivityForResult(IntentFactory.selectLocationIntent(getActivity(), getActionBarColors(), customLocation ? customLocationTerm : null), REQUEST_SELECT_LOCATION);
            }
        });

        startAutocomplete(searchView.getEditText().getText().toString(), false);
    }

    private void buildSearch() {
        Search result;

        if (customLocation) {
            // A custom search is built from the stored coordinates and text and its last argument
            // is false; the current-location branch passes true instead.
            result = new Search(new Location(customLat, customLng, 1, DateTime.now().getMillis(), customLocationText), null, searchView.getEditText().getText().toString(), false);
        } else {
            result = new Search(getLastLocation(), null, searchView.getEditText().getText().toString(), true);
        }

        if (customLocation) {
            result.setLocationSearchterm(customLocationTerm);
        }

        // Hand the result back to the calling activity
        Intent data = new Intent();
        data.putExtra(RESULT_SEARCH, result);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private void startAutocomplete(String text) {
        startAutocomplete(text, true);
    }

    /**
     * Shows progress and marks merchants as not loaded, then replaces any pending runnable.
     * removeCallbacks only stops a runnable that has not run yet. For example, typing "a" then "b"
     * 100 ms apart cancels the first post, so only the "b" search runs, 250 ms after the second
     * keystroke. A request that already started still completes and is filtered by requestID.
     */
    private void startAutocomplete(final String text, boolean waitBeforeAutocomplete) {
        searchView.showProgress();

        // Set progress switches
        merchantsLoaded = false;

        // Cancel old request, if it hasn't started already
        if (currentAutocompleteRunnable != null) {
            handler.removeCallbacks(currentAutocompleteRunnable);
            currentAutocompleteRunnable = null;
        }

        currentAutocompleteRunnable = new Runnable() {

            @Override
            public void run() {
                // The listener is created inside run, so requestID advances when the request
                // actually starts, not when it is scheduled; text is the value captured when the
                // runnable was posted.
                execute(new MerchantSearchRequest(getActivity(), new Search(getSearchLocation(), null, text, true), 1), new AutocompleteListener());
            }
        };

        if(waitBeforeAutocomplete) {
            handler.postDelayed(currentAutocompleteRunnable, AUTOCOMPLETE_TIMEOUT_MS);
        } else {
            handler.post(currentAutocompleteRunnable);
        }
    }

    /**
     * A custom location is rebuilt with an empty text, since only its coordinates matter for
     * autocomplete.
     */
    private de.calrorix.customer.Location getSearchLocation() {
        if (!customLocation) {
            return getLastLocation();
        } else {
            return new de.calrorix.customer.Location(customLat, customLng, 1, DateTime.now().getMillis(), "");
        }
    }

    /**
     * Reuses the card's existing child views by index and creates views only for extra merchants.
     * Surplus children are removed from the end: with 5 views and 3 results, children 0 to 2 are
     * updated and index 3 is removed twice. Every child is cast to AutocompleteView, so the
     * container must hold only those.
     */
    private void setResult(MerchantsSearchDecorator searchDecorator) {
        // Merchants
        merchantsCard.getContainer().removeAllViews();
        merchantsCard.setVisibility(View.VISIBLE);

        Merchants merchants = searchDecorator.getMerchant_profiles();
        View convertView;

        for (int i = 0; i < merchants.size(); i++) {
            Merchant m = merchants.get(i);

            convertView = merchantsCard.getContainer().getChildAt(i);
            if (convertView == null) {
                convertView = new AutocompleteView(getActivity(), m, m.getName());
                convertView.setOnClickListener(merchantClickedListener);

                merchantsCard.getContainer().addView(convertView);
            } else {
                ((AutocompleteView) convertView).setItem(m, m.getName());
            }
        }
        while (merchantsCard.getContainer().getChildCount() > merchants.size()) {
            merchantsCard.getContainer().removeViewAt(merchants.size());
        }

        // A search with zero merchants hides the card again after it was made visible above.
        merchantsCard.setVisibility(merchants.size() == 0 ? View.GONE : View.VISIBLE);

        merchantsLoaded = true;
        hideProgressIfReady();
    }

    /**
     * Progress is hidden only when both flags are true; placesLoaded starts true and is not
     * changed here, so merchantsLoaded decides.
     */
    private synchronized void hideProgressIfReady() {
        if (placesLoaded && merchantsLoaded) {
            searchView.hideProgress();
        }
    }

    private View.OnClickListener merchantClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AutocompleteView autocompleteView = (AutocompleteView) v;
            // Each row's item was set from a Merchant in setResult, so the cast holds for rows
            // built there.
            startActivity(IntentFactory.merchantDetailIntent(getActivity(), ((Merchant) autocompleteView.getItem()).getId(), null));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three picker outcomes: a chosen custom location, a reset, or the current
        // location. Any other result code, such as a cancel, keeps the location unchanged but
        // still restarts autocomplete. Missing coordinate extras default to 0.
        if (requestCode == REQUEST_SELECT_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                customLocation = true;
                customLat = data.getFloatExtra("RESULT_LAT", 0f);
                customLng = data.getFloatExtra("RESULT_LNG", 0f);
                customLocationText = data.getStringExtra("RESULT_LOCATION_TEXT");
                customLocationTerm = data.getStringExtra("RESULT_LOCATION_TERM");

                tvLocationName.setText(customLocationText);
            } else if (resultCode == SelectLocationFragment.RESULT_NOTHING_SELECTED) {
                // Location was reset
                customLocation = false;
                customLng = 0;
                customLat = 0;
                customLocationText = "";
                customLocationTerm = "";

                tvLocationName.setText(R.string.select_location_short);
            } else if (resultCode == SelectLocationFragment.RESULT_CURRENT_LOCATION) {
                // Current location was chosen
                customLocation = false;
                customLng = 0;
                customLat = 0;
                // Sets the text to the "current location" label, but because customLocation is
                // false, buildSearch does not use this text.
                customLocationText = getString(R.string.current_location);
                customLocationTerm = "";

                tvLocationName.setText(R.string.current_location);
            }
            startAutocomplete(searchView.getEditText().getText().toString());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class AutocompleteListener extends ErrorHandlingRequestListener<MerchantsSearchDecorator> {

        private final int myID;

        public AutocompleteListener() {
            super(getActivity());
            // Increments before assigning, so the first listener gets 2 and each later one is one
            // higher.
            requestID++;
            myID = requestID;
        }

        @Override
        public void handleRequestSuccess(MerchantsSearchDecorator merchantsSearchDecorator) {
            // Results are dropped after the fragment is detached, or when a newer listener has
            // been created since this request started.
            if (getActivity() != null && myID == requestID) { // Ignore responses of outdated requests
                setResult(merchantsSearchDecorator);
            }
        }
    }
}
