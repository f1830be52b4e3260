/*
 * Displays merchant search results both as map markers and as rows in a paginated parallax list,
 * and keeps the two in step. A location search clears everything and loads page 1. A user camera
 * move on the map triggers activeSearch, whose results are merged with the current list, ordered
 * and capped. Further pages arrive through onNextPageRequested and are appended. Every request's
 * SearchResultListener compares its Search with the shared lastSearch to drop replies to older
 * searches, and branches on the shared searchType. Restoring saved or preloaded results and the
 * first load both wait for the map's loaded callback, and camera changes pass touch,
 * programmatic-move and time checks before they search.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.calrorix.customer.Location;
import de.calrorix.customer.R;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.adapters.MerchantAdapter;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Merchants;
import de.calrorix.customer.backend.models.MerchantsSearchDecorator;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.backend.requests.MerchantSearchRequest;
import de.calrorix.customer.helpers.Helpers;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.helpers.MapHelper;
import de.calrorix.customer.interfaces.TouchListener;
import de.calrorix.customer.views.ActiveSearchOverlayView;
import de.calrorix.customer.views.PaginatedListView;
import de.calrorix.customer.views.ParallaxListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import roboguice.inject.InjectView;

/*
 * Shows merchant search results on a Google Map and in a paginated parallax list.
 *
 * The basic flow of this page is:
 * - User scans around screen by panning or zooming Google Maps
 * - A camera change by the user triggers an 'ActiveSearch' request to the server and the
 * results are displayed in the list view & on the Google Map.
 *
 * - Further list pages are requested through PaginatedListView's pagination callback.
 *
 * - Since results are paginated, the last search is remembered.
 *
 */
public class SearchFragment extends LocationFragment implements PaginatedListView.PaginationCallback, OnMapReadyCallback, TouchListener {
    /**
     * Bundle keys for the result list and its Search; written by onSaveInstanceState and preload,
     * read back in onMapLoaded.
     */
    private static final String STATE_MERCHANTS = "state:merchants";
    private static final String STATE_SEARCH = "state:search";
    /**
     * Cap on merchants kept after an active search merges new and current results; see
     * get60ClosestMerchantsToLastSearch.
     */
    private static final int MAX_ACTIVE_SEARCH_DISPLAY_RESULTS = 60;

    /**
     * Request code for the search form started from the options menu; onActivityResult only
     * handles replies carrying it.
     */
    private static final int REQUEST_SEARCH = 1;
    /**
     * Merchant whose marker was tapped; addMarkers draws its pin differently and clears this field
     * when the merchant is absent from the redrawn set.
     */
    private Merchant selectedMerchant;
    /**
     * Saved state from onViewCreated, kept until onMapLoaded because restoring markers and camera
     * needs a loaded map.
     */
    private Bundle savedInstanceStateToHandleInMapsCallback = null;
    /**
     * Static, so results given to preload before any instance exists reach a later fragment; only
     * preload writes it, and onMapLoaded uses it when saved state holds no merchants.
     */
    private static Bundle preloadBundle = null;

    /**
     * Maps each drawn marker to its merchant so marker taps can find the merchant; rebuilt by
     * addMarkers, extended by appendMarkers and emptied by search.
     */
    private Map<Marker, Merchant> markerMerchant = new HashMap<>();

    /**
     * Static flag set by preload or onViewCreated; once true, later preload calls are ignored.
     */
    private static boolean isLoaded = false;
    /**
     * Most recent search sent; listeners compare their own Search with it by reference to ignore
     * replies to older searches, and next pages reuse it.
     */
    private Search lastSearch = null;
    private MerchantAdapter adapter;

    /**
     * Kind of the latest request, read by SearchResultListener when a reply arrives: ACTIVE merges
     * and caps results, LOCATION adds the page and recenters, LIST appends a further page.
     */
    public enum SearchType {
        ACTIVE,
        LIST,
        LOCATION
    }

    private SearchType searchType = SearchType.LOCATION;
    //enables active searches once the map has loaded
    private boolean isActiveSearchEnabled = false;
    //true while the camera is being moved programmatically
    private boolean doingCameraAdjustment = false;
    //used to detect zoom changes between camera movements
    private float previousZoomLevel = -1;
    //set when a zoom change is detected; an active search is then fired immediately
    private boolean isZooming = false;

    /**
     * True only after the map's loaded callback; reset in onCreate. Until then camera changes
     * never search and addMarkersZoomToSearchPoint bypasses the map.
     */
    private boolean isMapSetUp = false;

    //true while the initial page is loading
    private boolean loadingInitialPage = false;

    //delays used to throttle active searches
    private long ignoreSearchRequestDelay = 1000;
    /**
     * Both delays are in milliseconds and checked in onCameraChange. lastActiveSearchTime is set
     * only in onCreateView, so camera changes in the first second after the view is created are
     * dropped; lastCameraAdjustment stamps the last programmatic move or zoom change.
     */
    private long ignoreCameraAdjustmentDelay = 1000;
    private long lastActiveSearchTime = 0;
    private long lastCameraAdjustment = 0;

    /**
     * Set by the overlay's touch callbacks; camera changes reported while it is true never search.
     */
    private boolean userIsTouchingScreen = false;

    @InjectView(R.id.list)
    private ParallaxListView mListView;

    @InjectView(R.id.mapview)
    private MapView mapView;

    private GoogleMap mMap;

    @InjectView(R.id.parallax)
    private ActiveSearchOverlayView activeSearchOverlayView;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public SearchFragment() {

    }

    /**
     * True once any instance created its view or preload ran.
     */
    public static boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; isMapSetUp is reset since a new map must
        // report loaded again.
        setHasOptionsMenu(true);
        isMapSetUp = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Entries belong to markers of an earlier view's map, so they are dropped.
        markerMerchant.clear(); // clear markers on camera view

        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // Starts the search delay: onCameraChange ignores camera moves until 1000 ms after this.
        lastActiveSearchTime = System.currentTimeMillis();
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateColor();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateColor();
        }
    }

    @Override
    public void updateColor() {
        // Fades the shared chrome to the search section colors and blanks the action bar title;
        // also run whenever the fragment becomes visible again.
        fadeToColor(getResources().getColor(R.color.section_search), getResources().getColor(R.color.section_search_accent));

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null)
                actionBar.setTitle("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-empty results are saved; an empty list leaves no STATE_MERCHANTS key, so
        // onMapLoaded falls back to preloadBundle or a fresh load.
        if (adapter != null && !adapter.getData().isEmpty()) {
            outState.putSerializable(STATE_MERCHANTS, adapter.getData());
            outState.putSerializable(STATE_SEARCH, lastSearch);
        }
    }

    /*
    * preloads SearchFragment with initial data and bundles for map
    * */
    public static void preload(Merchants merchants, Search search) {
        // Only the first call takes effect, and none after a view was created; the bundle has the
        // same keys as saved state so onMapLoaded treats both alike.
        if (!isLoaded) {
            isLoaded = true;
            Bundle outState = new Bundle();
            outState.putSerializable(STATE_MERCHANTS, merchants);
            outState.putSerializable(STATE_SEARCH, search);
            preloadBundle = outState;
        }
    }

    @Override
    public void onResume() {
        // MapView needs each lifecycle call forwarded; mapView is null when map initialization
        // failed.
        if (mapView != null)
            mapView.onResume();

        super.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null)
            mapView.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void loadInitialPage() {
        // The flag makes the first LOCATION reply show the list in its initial position; the
        // search uses the last known location.
        loadingInitialPage = true;
        search(new Search(getLastLocation(), null, "", true), true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isLoaded = true;

        activeSearchOverlayView.setTouchListener(this);

        // On a non-success result the Play Services error dialog is shown if one exists, and
        // mapView is nulled so every map path guarded by mapView != null is skipped.
        int result = MapsInitializer.initialize(getActivity());

        if (result != ConnectionResult.SUCCESS) { //failed to load GooglePlayServices
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());

            if (status != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                        this.getActivity(), 1122);
                if (dialog != null)
                    dialog.show();
            }

            mapView = null;
        } else {
            // onMapReady then configures the map; restoring markers waits for the later loaded
            // callback.
            mapView.getMapAsync(this);
            mapView.onCreate(null);
        }

        mListView.setPaginationCallback(this);
        mListView.setParallaxView(activeSearchOverlayView);
        mListView.setOnItemClickListener(merchantClickedListener);
        // The adapter is created here but attached to the list only by CameraAnimationCallback or
        // the first active-search reply.
        adapter = new MerchantAdapter(getActivity());

        savedInstanceStateToHandleInMapsCallback = savedInstanceState;
    }

    /**
     * Sets doingCameraAdjustment so the resulting camera change counts as programmatic and does
     * not search. Only the animate branch passes a CameraAnimationCallback, so only it attaches
     * the adapter when the move ends. Nothing happens when centerPoint, mapView or mMap is null.
     */
    private void adjustCameraPositionToLatLng(LatLng centerPoint, boolean animate, boolean listViewShowInitial) {
        if (centerPoint != null && mapView != null && mMap != null) {
            doingCameraAdjustment = true;
            if (animate) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(centerPoint), new CameraAnimationCallback(listViewShowInitial));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(centerPoint));
            }
        }
    }

    /**
     * Records the tapped merchant and asks the adapter to move it to the top of the list.
     */
    private void selectMerchant(Merchant merchant) {
        selectedMerchant = merchant;
        adapter.setTopOfList(merchant);
    }


    /**
     * Once the map has loaded, replaces markers and recenters, attaching the adapter only if a
     * camera animation starts. Before that, the callback's onFinish runs directly so the list
     * still gets its adapter.
     */
    private void addMarkersZoomToSearchPoint(LatLng searchPoint, Merchants merchants, boolean animate, boolean listViewShowInitial) {

        if (isMapSetUp) {

            if (merchants != null) {
                addMarkers(merchants);
            }

            if (searchPoint != null) {
                adjustCameraPositionToLatLng(searchPoint, animate, listViewShowInitial);
            }
        } else {
            // Without a loaded map no camera move ends, so the list is shown at once.
            new CameraAnimationCallback(listViewShowInitial).onFinish();
        }
    }

    /**
     * Redraws all markers after clearing the map and markerMerchant. Merchants with latitude or
     * longitude exactly 0 get no marker. The selected merchant, matched by id ignoring case, gets
     * the selected icon at anchor (.6, .9), others the normal pin at (.6, .7), and its entry is
     * remapped to the selectedMerchant object. With no match the selection is cleared.
     */
    private void addMarkers(Merchants merchants) {

        boolean selectedMerchantFound = false;

        if (mapView != null && mapView.getMap() != null) {
            mapView.getMap().clear();

            if (markerMerchant != null)
                markerMerchant.clear();

            Marker selectedMarker = null;

            for (Merchant m : merchants) {

                if (m.getLatitude() != 0 && m.getLongitude() != 0) {

                    Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(m.getPosLatLng())
                                    .title(m.getName())
                    );

                    if (selectedMerchant != null && m.getId().equalsIgnoreCase(selectedMerchant.getId())) {
                        selectedMarker = marker;
                        selectedMerchantFound = true;
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.merchant_pin));
                        marker.setAnchor(.6f, .7f); //bottom of pin
                    }

                    markerMerchant.put(marker, m);
                }

            }

            if(selectedMarker != null) {
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_merchant_pin));
                selectedMarker.setAnchor(.6f, .9f); //bottom of pin
                markerMerchant.put(selectedMarker, selectedMerchant);
            }

            if (!selectedMerchantFound) {
                selectedMerchant = null;
            }
        }

    }

    /**
     * Adds markers for a further list page without clearing the map or markerMerchant, and keeps
     * the selection even when it is absent; otherwise matches addMarkers.
     */
    private void appendMarkers(Merchants merchants) {
        if (mapView != null && mapView.getMap() != null) {

            Marker selectedMarker = null;

            for (Merchant m : merchants) {

                if (m.getLatitude() != 0 && m.getLongitude() != 0) {

                    Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(m.getPosLatLng())
                                    .title(m.getName())
                    );

                    if (selectedMerchant != null && m.getId().equalsIgnoreCase(selectedMerchant.getId())) {
                        selectedMarker = marker;
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.merchant_pin));
                        marker.setAnchor(.6f, .7f); //bottom of pin
                    }

                    markerMerchant.put(marker, m);
                }

            }

            if(selectedMarker != null) {
                selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_merchant_pin));
                selectedMarker.setAnchor(.6f, .9f); //bottom of pin
                markerMerchant.put(selectedMarker, selectedMerchant);
            }
        }
    }

    /**
     * Starts a fresh location search: removes markers, clears the map, selection and adapter,
     * resets pagination and sets the list to initial or full-parallax view, then requests page 1.
     * Setting lastSearch before the request makes replies to any earlier search stale.
     */
    private void search(Search search, boolean listViewShowInitial) {
        if (activeSearchOverlayView != null) {
            activeSearchOverlayView.hideIcon();
        }

        searchType = SearchType.LOCATION;

        if (markerMerchant != null) {
            for (Marker m : markerMerchant.keySet()) {
                m.remove();
            }
            markerMerchant.clear();
        }

        if (mMap != null) {
            mMap.clear();
        }

        selectedMerchant = null;
        adapter.set(new Merchants());
        mListView.reset();

        if (listViewShowInitial) {
            mListView.showInitial();
        } else {
            mListView.showParallaxFull();
        }

        lastSearch = search;

        execute(new MerchantSearchRequest(getActivity(), lastSearch, 1),
                new SearchResultListener(getActivity(), lastSearch, mListView));
    }

    /**
     * Search triggered by a user camera move at searchLatLng. Clearing loadingInitialPage stops a
     * pending first load from later showing the list initially. List and markers stay; the reply
     * merges with them.
     */
    private void activeSearch(LatLng searchLatLng) {

        searchType = SearchType.ACTIVE;
        loadingInitialPage = false;

        activeSearchOverlayView.showAndAnimateLoadingIcon();
        mListView.showParallaxFull();

        // Coordinates are narrowed to float for Location.
        Location activeSearchLocation = new Location((float) searchLatLng.latitude, (float) searchLatLng.longitude, 0, System.currentTimeMillis(), "");

        lastSearch = new Search(activeSearchLocation, null, "", false);

        execute(new MerchantSearchRequest(getActivity(), lastSearch, 1),
                new SearchResultListener(getActivity(), lastSearch, mListView));
    }

    /**
     * Opens merchant details for the row's tagged Merchant; with no tag the intent gets a null id.
     */
    private AdapterView.OnItemClickListener merchantClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
            String id = null;
            if (view != null && view.getTag() != null) {
                id = ((Merchant) view.getTag()).getId();
            }

            startActivity(IntentFactory.merchantDetailIntent(getActivity(), id, SearchFragment.this));
        }
    };


    /**
     * Handles replies to page requests for one Search. A non-empty reply counts only while its
     * Search is still lastSearch by reference; searchType is read at arrival, so it reflects the
     * latest of search, activeSearch or onNextPageRequested.
     */
    private class SearchResultListener extends ErrorHandlingRequestListener<MerchantsSearchDecorator> {

        private Search search;

        @Nullable
        private PaginatedListView paginatedListView;

        public SearchResultListener(Activity ctx, Search search, @Nullable PaginatedListView paginatedListView) {
            super(ctx);
            this.search = search;
            this.paginatedListView = paginatedListView;
        }

        @Override
        public void handleRequestSuccess(MerchantsSearchDecorator result) {
            if (paginatedListView != null) {
                // Reports to the list whether this page brought any merchants; null and empty
                // replies report false.
                paginatedListView.scrollFinished(result != null && result.getMerchant_profiles().size() != 0);
            }

            if (result != null && result.getMerchant_profiles().size() != 0) {

                //a newer search has replaced this one
                if (lastSearch != search){
                    hideProgress();
                } else {

                    // Distances from the search location are set on both the new and the listed
                    // merchants before any ordering, so all carry distances from the same point.
                    if (search != null && search.getLocation() != null) {
                        for (Merchant m : result.getMerchant_profiles()) {
                            float distance = Helpers.calculateDistanceBetween(m.getLatitude(), m.getLongitude(),
                                    lastSearch.getLocation().toLatLng().latitude, lastSearch.getLocation().toLatLng().longitude);
                            m.setDistance_from_last_search(distance);
                        }

                        for (Merchant m : adapter.getData()) {
                            float distance = Helpers.calculateDistanceBetween(m.getLatitude(), m.getLongitude(),
                                    lastSearch.getLocation().toLatLng().latitude, lastSearch.getLocation().toLatLng().longitude);
                            m.setDistance_from_last_search(distance);
                        }
                    }

                    if (searchType == SearchType.ACTIVE || searchType == SearchType.LOCATION) {

                        if (searchType == SearchType.ACTIVE) {

                            // The set drops merchants equal under Merchant's equals and hashCode,
                            // so overlapping results appear once. E.g. 50 listed and 30 new with
                            // none shared give 80, sorted and cut to the first 60; with 10 shared,
                            // 70 before the cut.
                            HashSet<Merchant> set = new HashSet<>();
                            set.addAll(result.getMerchant_profiles());
                            set.addAll(adapter.getData());

                            Merchants sortedMerchants = get60ClosestMerchantsToLastSearch(set);

                            adapter.set(sortedMerchants);
                            // Before the first camera move has ended the list has no adapter yet.
                            if (mListView.getAdapter() == null)
                                mListView.setAdapter(adapter);
                            // Markers are redrawn from the capped list, so merchants cut by the
                            // cap lose their pins.
                            addMarkers(sortedMerchants);

                            if (selectedMerchant != null) {
                                adapter.setTopOfList(selectedMerchant);
                            }

                            activeSearchOverlayView.hideAndStopLoadingIcon();
                            hideProgress();

                        } else {
                            // LOCATION replies add the page to the list, then replace markers with
                            // this page and animate to the search point; loadingInitialPage
                            // selects the initial list position for the first load, full parallax
                            // otherwise.
                            adapter.add(result.getMerchant_profiles());
                            activeSearchOverlayView.showIcon();

                            if (loadingInitialPage) {
                                loadingInitialPage = false;
                                addMarkersZoomToSearchPoint(search.getLocation().toLatLng(), result.getMerchant_profiles(), true, true);
                                activeSearchOverlayView.hideAndStopLoadingIcon();
                            } else {
                                addMarkersZoomToSearchPoint(search.getLocation().toLatLng(), result.getMerchant_profiles(), true, false);
                                activeSearchOverlayView.hideAndStopLoadingIcon();
                            }
                        }
                    } else {
                        // LIST replies append the page and its markers.
                        adapter.add(result.getMerchant_profiles());
                        appendMarkers(result.getMerchant_profiles());
                        activeSearchOverlayView.hideAndStopLoadingIcon();
                        hideProgress();
                    }
                }
            } else {
                // Empty replies, stale or not, only reset progress and icon; the toast appears
                // only while the list is still empty.
                hideProgress();
                activeSearchOverlayView.showIcon();

                if (adapter.getCount() == 0) {
                    Toast.makeText(getActivity(), R.string.toast_search_empty, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public boolean handleRequestFailure(SpiceException ex) {
            // After the base handling, pagination is released and loading indicators stopped
            // whatever the search type.
            super.handleRequestFailure(ex);
            if (paginatedListView != null) {
                paginatedListView.scrollFinished(false);
            }
            activeSearchOverlayView.hideAndStopLoadingIcon();
            hideProgress();

            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Opens the search form prefilled with lastSearch; the result arrives in onActivityResult
        // under REQUEST_SEARCH.
        if (id == R.id.action_search) {
            startActivityForResult(IntentFactory.searchFormIntent(getActivity(), lastSearch), REQUEST_SEARCH);
        }

        if (id == R.id.action_search_nearby) {
            // Nearby search from the last location, with the list in full parallax view.
            search(new Search(getLastLocation(), null, "", true), false);
            showProgress();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNextPageRequested(int requestedPage, @Nonnull PaginatedListView callbackListView) {
        // Further pages reuse lastSearch; the reply is then appended as LIST.
        searchType = SearchType.LIST;
        execute(new MerchantSearchRequest(getActivity(), lastSearch, requestedPage),
                new SearchResultListener(getActivity(), lastSearch, callbackListView));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            // The form returns its Search under this extra; a missing one shows an error dialog
            // instead of searching.
            Search search = (Search) data.getSerializableExtra("result:search");
            if (search == null) {
                DialogFactory.buildUnknownErrorDialog(getActivity()).show();
            } else {
                search(search, false);
                showProgress();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {

        // Back first collapses the list to full parallax view and is consumed; only when it
        // already is does the base handling run.
        if (mListView != null && !mListView.isParallaxFull()) {
            mListView.showParallaxFull();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Hides progress, attaches the adapter and positions the list once a camera animation ends or
     * is cancelled.
     */
    private class CameraAnimationCallback implements GoogleMap.CancelableCallback {

        private boolean listViewShowInitial = false;

        public CameraAnimationCallback(boolean listViewShowInitial) {
            this.listViewShowInitial = listViewShowInitial;
        }

        @Override
        public void onFinish() {
            hideProgress();

            if (listViewShowInitial) {
                // The list view gets the adapter when the camera move ends, or at once without a
                // loaded map. A finished or cancelled animation takes the same path.
                mListView.setAdapter(adapter);
                mListView.showInitial();
            } else {
                mListView.setAdapter(adapter);
                mListView.showParallaxFull();
            }
        }

        @Override
        public void onCancel() {
            hideProgress();

            if (listViewShowInitial) {
                mListView.setAdapter(adapter);
                mListView.showInitial();
            } else {
                mListView.setAdapter(adapter);
                mListView.showParallaxFull();
            }
        }
    }

/*
Google Map Implementation
 */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // Shows the user's location layer but hides its button and the rotate, tilt, indoor,
        // compass and toolbar controls.
        mMap.setMyLocationEnabled(true);

        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // This first move happens before the map has loaded, so onCameraChange only resets
        // doingCameraAdjustment for it.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHelper.getDefaultLatLng(), MapHelper.getInitialZoom()));

        mMap.setOnCameraChangeListener(new GoogleMapsCameraChangeListener());

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers not in markerMerchant keep the map's default tap behavior.
                if (!markerMerchant.keySet().contains(marker)) {
                    return false;
                }

                // After selecting, all markers are redrawn from the current merchants so the
                // selected pin icon moves; returning true consumes the tap.
                selectMerchant(markerMerchant.get(marker));
                Merchants merchants = new Merchants();
                merchants.addAll(markerMerchant.values());
                markerMerchant.clear();
                addMarkers(merchants);
                return true;
            }
        });


        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // From here camera changes may search. Saved state with merchants is restored
                // first, then the preload bundle; otherwise the first page is loaded.
                isMapSetUp = true;
                activeSearchOverlayView.showIcon();
                isActiveSearchEnabled = true;

                if ((savedInstanceStateToHandleInMapsCallback != null && savedInstanceStateToHandleInMapsCallback.containsKey(STATE_MERCHANTS)) || (preloadBundle != null && preloadBundle.containsKey(STATE_MERCHANTS))) {
                    // Saved instance state with merchants takes precedence over the static
                    // preloadBundle.
                    Bundle bundle = savedInstanceStateToHandleInMapsCallback != null && savedInstanceStateToHandleInMapsCallback.containsKey(STATE_MERCHANTS) ? savedInstanceStateToHandleInMapsCallback : preloadBundle;

                    if (bundle == null) {
                        loadInitialPage();
                    } else {
                        // Restored merchants are drawn and the camera animates to the saved search
                        // point, showing the list initially; without a saved location no animation
                        // starts.
                        adapter.set((List<Merchant>) bundle.getSerializable(STATE_MERCHANTS));
                        adapter.notifyDataSetChanged();
                        lastSearch = (Search) bundle.getSerializable(STATE_SEARCH);

                        LatLng searchLatLng = null;

                        if (lastSearch != null && lastSearch.getLocation() != null) {
                            searchLatLng = lastSearch.getLocation().toLatLng();
                        }

                        addMarkersZoomToSearchPoint(searchLatLng, adapter.getData(), true, true);
                    }
                } else {
                    loadInitialPage();
                }
            }
        });
    }

    /**
     * Copies the set into a list, sorts it by Merchant's natural ordering and keeps the first 60
     * entries; 60 or fewer stay whole.
     */
    private Merchants get60ClosestMerchantsToLastSearch(HashSet<Merchant> set) {

        Merchants merchants = new Merchants();

        List<Merchant> sortedList = new ArrayList<>(set);

        Collections.sort(sortedList);

        if (sortedList.size() > MAX_ACTIVE_SEARCH_DISPLAY_RESULTS) {
            sortedList = sortedList.subList(0, MAX_ACTIVE_SEARCH_DISPLAY_RESULTS);
        }

        merchants.addAll(sortedList);

        return merchants;
    }

    /**
     * Touch callbacks from the overlay; only down and up change state.
     */
    @Override
    public void touchDownDetected(MotionEvent ev) {
        userIsTouchingScreen = true;
    }

    @Override
    public void movementDetected(MotionEvent ev) {

    }

    @Override
    public void touchUpDetected(MotionEvent ev) {
        userIsTouchingScreen = false;
    }

/*
Google Maps Camera Change Listener
 */

    private class GoogleMapsCameraChangeListener implements GoogleMap.OnCameraChangeListener {

        public GoogleMapsCameraChangeListener() {

        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            // Camera changes while touching, or with no map view, are ignored.
            if (!userIsTouchingScreen && mapView != null) {

                // Before the map loads, the initial move and any programmatic flag are discarded.
                if (!isMapSetUp) {
                    doingCameraAdjustment = false;
                } else if (doingCameraAdjustment) { //true only if isMapSetUp is true
                    previousZoomLevel = cameraPosition.zoom;
                    doingCameraAdjustment = false;
                    lastCameraAdjustment = System.currentTimeMillis();
                } else {

                    // Nothing searches until 1000 ms after the view was created.
                    if (lastActiveSearchTime + ignoreSearchRequestDelay <= System.currentTimeMillis()) {

                        // Any zoom change searches at once.
                        if (previousZoomLevel != cameraPosition.zoom) {
                            isZooming = true;
                            lastCameraAdjustment = System.currentTimeMillis();
                        }

                        previousZoomLevel = cameraPosition.zoom;

                        // A pan at unchanged zoom searches only if more than 1000 ms have passed
                        // since the last programmatic move or zoom. E.g. an animation ends at 5000
                        // ms: a pan reported at 5600 is dropped, one at 6200 searches. The search
                        // point is the overlay's position projected onto the map.
                        if (isActiveSearchEnabled && (isZooming || lastCameraAdjustment + ignoreCameraAdjustmentDelay < System.currentTimeMillis())) {
                            activeSearch(activeSearchOverlayView.getPositionAsLatLng(mapView.getMap().getProjection()));
                        }

                        isZooming = false;
                    }
                }
            }

        }
    }
}
