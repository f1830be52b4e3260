/*
 * Drives the customer app's search page, its search form and the place picker under Robolectric
 * against the backend held by the AppHost rule. Each test seeds or reads that backend's merchant
 * data, opens the search page from the main activity's drawer, and then inspects the list adapter,
 * the map's markers and the intents the screens start. Before each test the device's last known
 * GPS location is set, and SearchFragment's static preload state and FragmentHelper's saved states
 * are reset by reflection, so every test runs a first search of its own. Activities started for a
 * result are brought up with follow, which records their caller in callers, and returnResult hands
 * their result back through that record.
 */
package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.activities.SearchActivity;
import de.calrorix.customer.activities.SelectLocationActivity;
import de.calrorix.customer.activities.fragments.SearchFormFragment;
import de.calrorix.customer.activities.fragments.SearchFragment;
import de.calrorix.customer.activities.fragments.SelectLocationFragment;
import de.calrorix.customer.adapters.MerchantAdapter;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Merchants;
import de.calrorix.customer.backend.models.Search;
import de.calrorix.customer.backend.requests.MerchantSearchRequest;
import de.calrorix.customer.helpers.FragmentHelper;
import de.calrorix.customer.views.ParallaxListView;
import de.calrorix.customer.views.SearchView;

/** The search page (J12), its form (J13), the place picker (J14) and the device location (J30). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /** The device, 170 m south of Salon Lindenblatt (m1) in München. */
    static final double LAT = 48.1575, LNG = 11.585;

    /**
     * host.backend is the object whose JSON data addMerchants extends and whose monitor the tests
     * hold to keep its answers back while they act.
     */
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    /**
     * Set by openSearchPage or directly by a test; page is the SearchFragment found in it by its
     * tag.
     */
    MainActivity main;
    SearchFragment page;
    /**
     * Keyed by an activity that follow built; the value holds {activity that started it, intent it
     * started}, which returnResult needs. A fresh map per test instance.
     */
    final Map<Activity, Object[]> callers = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        // Set first, so the device location is already known when the app first asks for it.
        setDeviceLocation(LAT, LNG);
        // as in a fresh process, but without the dashboard's preload (J11): the search tab runs
        // its own first search
        setStatic("isLoaded", true);
        // With isLoaded true and no bundle, the search page has nothing preloaded and starts its
        // own request.
        setStatic("preloadBundle", null);
        // savedStates is a static map, so fragment states saved in an earlier test would otherwise
        // be restored into this one.
        Field states = FragmentHelper.class.getDeclaredField("savedStates");
        states.setAccessible(true);
        ((Map<?, ?>) states.get(null)).clear();
    }

    @After
    public void stopBackend() {
        // Back to the page size of 20 that the paging test counts with, after a test that raised
        // it to 50.
        MerchantSearchRequest.MERCHANT_SEARCH_RESULTS = 20;
    }

    /**
     * One extra merchant x0 sits 0.002° south of the device, about 0.22 km, behind m1 at 0.17 km.
     * With the six seeded merchants that makes 7 rows and 7 markers.
     */
    @Test
    public void listsAndMapsTheMerchantsAroundTheDevice() throws Exception {
        addMerchants(1, LAT - 0.002, 0);
        openSearchPage(7);

        // J30: the device location reached the receiver and the search
        assertEquals((float) LAT, RuntimeEnvironment.getApplication()
                .getSharedPreferences("location", Context.MODE_PRIVATE).getFloat("lat", 0), 0);
        // The sticky Location event on the EventBus carries the "near me" text, since the search
        // used the device location.
        assertEquals(main.getString(R.string.near_me), EventBus.getDefault().getStickyEvent(Location.class).getText());
        List<Merchant> merchants = merchants();
        assertEquals("m1", merchants.get(0).getId());
        assertEquals("x0", merchants.get(1).getId());
        // Child 1, not 0: the list is wrapped in a HeaderViewListAdapter, so its first child is
        // the header and child 1 is m1's row.
        View row = list().getChildAt(1);
        assertEquals("Salon Lindenblatt", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // Built with the same format and default locale as the row, so the decimal separator
        // matches whatever locale the test runs in.
        assertEquals(String.format("%.1f km", merchants.get(0).getDistance_from_last_search()),
                ((TextView) row.findViewById(R.id.text4)).getText().toString());
        assertEquals(0.17, merchants.get(0).getDistance_from_last_search(), 0.01);
        assertEquals(7, markers().size());
        // The map's centre is found by converting the view's middle pixel back to a position; it
        // must equal the device location within 1e-4°.
        LatLng centre = map().getProjection().fromScreenLocation(new Point(mapView().getWidth() / 2, mapView().getHeight() / 2));
        assertEquals(LAT, centre.latitude, 1e-4);
        assertEquals(LNG, centre.longitude, 1e-4);

        // a marker tap puts its merchant on top
        Point pin = onScreen(new LatLng(LAT - 0.002, LNG));
        touch(mapView(), pin.x, pin.y, pin.x, pin.y);
        assertEquals("x0", merchants().get(0).getId());
        assertEquals(7, markers().size());

        // a row opens the merchant's detail
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("x0", detail.getStringExtra("extraMerchantID"));
    }

    /**
     * 25 merchants are added north of the device, 0.0005° apart, giving 31 with the six seeded
     * ones. At 20 per page, page 1 has 20, page 2 the other 11 (20 + 11 = 31) and page 3 none.
     */
    @Test
    public void pullingPastTheEndLoadsPagesUntilAnEmptyOne() throws Exception {
        addMerchants(25, LAT + 0.01, 0.0005);
        openSearchPage(20);

        pullPastTheEnd();
        assertTrue(AppHost.runUntil(() -> merchants().size() == 31, 10000));
        assertEquals(31, markers().size());
        // The list springs back to scroll 0 after the load. The next pull must start from rest, or
        // its drag would not reach past the end again.
        assertTrue(AppHost.runUntil(() -> list().getScrollY() == 0, 3000));

        // page 3 is empty: the list stays, without the empty-search toast
        pullPastTheEnd();
        assertTrue(AppHost.runUntil(() -> list().getScrollY() == 0, 10000));
        assertEquals(31, merchants().size());
        // The page-3 load must leave the 31 rows in place and raise no toast, unlike an empty
        // first search.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aMapMoveMergesTheSixtyClosestAndNearbySearchesAgain() throws Exception {
        // Pages of 50. With 70 merchants added 0.0002° apart from the device northwards plus the
        // six seeded, the first answer holds the 50 closest.
        MerchantSearchRequest.MERCHANT_SEARCH_RESULTS = 50;
        addMerchants(70, LAT, 0.0002);
        openSearchPage(50);

        AppHost.runUntil(() -> false, 1100); // camera moves by the user count after a second
        View overlay = page.getView().findViewById(R.id.parallax);
        // Dragging 340 px downward on the parallax view moves the map, which the app treats as a
        // new search point.
        touch(overlay, 160, 60, 160, 400);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 60, 10000));
        List<Merchant> merged = merchants();
        // The merged list must be sorted by distance from the new point, never decreasing from one
        // row to the next.
        for (int i = 1; i < merged.size(); i++) {
            assertTrue(merged.get(i - 1).getDistance_from_last_search() <= merged.get(i).getDistance_from_last_search());
        }
        assertEquals(60, markers().size());
        // of both answers (71 merchants) the 60 closest to the new point stay: x60, only in the
        // new answer, is in; x0, furthest south, is out
        assertTrue(merged.contains(merchantWithId("x60")));
        assertFalse(merged.contains(merchantWithId("x0")));

        // Searching nearby goes back to the device location, so again 50 rows, x0 among them: it
        // lies at the device's own latitude.
        shadowOf(main).clickMenuItem(R.id.action_search_nearby);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 50 && merchants().contains(merchantWithId("x0")), 10000));
    }

    @Test
    public void theSearchFormsResultIsRunAndAnEmptyOneToasts() throws Exception {
        openSearchPage(6);
        // Copied before the empty search replaces the adapter's data; it is preloaded further
        // down.
        Merchants first = new Merchants();
        first.addAll(merchants());
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), form.getComponent().getClassName());
        Search current = (Search) form.getSerializableExtra(SearchFormFragment.EXTRA_CURRENT_SEARCH);
        assertEquals((float) LAT, current.getLocation().getLat(), 0);

        // Same location, but a term no seeded merchant matches, so the answer is empty.
        Search nothing = new Search(current.getLocation(), null, "Zahnarzt", true);
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra(SearchFormFragment.RESULT_SEARCH, nothing));
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(main.getString(R.string.toast_search_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, merchants().size());

        shadowOf(main).clickMenuItem(R.id.action_search);
        form = shadowOf(main).getNextStartedActivity();
        // An OK result without a RESULT_SEARCH extra leads to the unknown-error dialog rather than
        // a search.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.dialog_unknown_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the empty page left and opened again shows the dashboard's preloaded results
        setStatic("isLoaded", false);
        SearchFragment.preload(first, current);
        main.loadPage(0);
        main.getSupportFragmentManager().executePendingTransactions();
        main.loadPage(1);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 6, 10000));
    }

    @Test
    public void searchNearbyTakesTheDevicesNewestFix() throws Exception {
        openSearchPage(6);
        // The new location is read when the menu item is tapped: m5 then comes first, while from
        // the München location m1 did.
        setDeviceLocation(53.55, 10.0); // the device is now in Hamburg
        shadowOf(main).clickMenuItem(R.id.action_search_nearby);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 6 && merchants().get(0).getId().equals("m5"), 10000));
    }

    @Test
    public void aMapMoveBeforeTheFirstAnswerIsListed() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While this monitor is held, the backend answers nothing. The map drag therefore happens
        // before the first answer, and the list must still end up with the six merchants once it
        // is released.
        synchronized (host.backend) {
            main.loadPage(1);
            main.getSupportFragmentManager().executePendingTransactions();
            page = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_FRAGMENT_SEARCH);
            AppHost.runUntil(() -> false, 1100); // the map has loaded; moves by the user count after a second
            touch(page.getView().findViewById(R.id.parallax), 160, 60, 160, 400);
        }
        assertTrue(AppHost.runUntil(() -> merchants().size() == 6, 10000));
    }

    /**
     * The form first shows the six merchants around the device in its merchants card.
     */
    @Test
    public void theFormAutocompletesTheNewestTextAndItsSearchIsRun() throws Exception {
        openSearchPage(6);
        Activity form = openForm();
        assertTrue(AppHost.runUntil(() -> rows(form, R.id.card_merchants).size() == 6, 10000));

        // "Friseur" is sent, then "Physio", while the stand-in holds both answers (it serves one
        // request at a time, locked on itself): only the newest answer may show, whichever comes first
        EditText text = ((SearchView) form.findViewById(R.id.searchView)).getEditText();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        synchronized (host.backend) {
            text.setText("Friseur");
            looper.idleFor(Duration.ofMillis(300));
            text.setText("Physio");
            looper.idleFor(Duration.ofMillis(300));
            // The sleep, still holding the lock, lets both requests reach the backend and wait
            // there.
            Thread.sleep(300);
        }
        // After the release both answers can arrive; the main looper then runs one task at a time,
        // and after each task the rows are checked so a three-row list never shows, not even
        // briefly.
        Thread.sleep(1500);
        while (!looper.isIdle()) {
            looper.runOneTask();
            assertNotEquals(3, rows(form, R.id.card_merchants).size()); // the hairdressers
        }
        assertTrue(AppHost.runUntil(() -> rows(form, R.id.card_merchants).equals(List.of("Physiopraxis Sendling")), 10000));

        ((ViewGroup) form.findViewById(R.id.card_merchants).findViewById(R.id.container)).getChildAt(0).performClick();
        assertEquals("m3", shadowOf(form).getNextStartedActivity().getStringExtra("extraMerchantID"));

        // Submitting finishes the form; returnResult then delivers its result to the search page,
        // which runs the form's term and ends with m3 alone.
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(form.isFinishing());
        returnResult(form);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 1, 10000));
        assertEquals("m3", merchants().get(0).getId());
    }

    /**
     * Picks Hamburg in the picker, searches there, and then returns to the device location through
     * the form's and the picker's "locate me" buttons.
     */
    @Test
    public void aPickedPlaceIsSearchedAndLocateMeGoesBackToTheDevice() throws Exception {
        openSearchPage(6);
        Activity form = openForm();
        form.findViewById(R.id.btn_select_location).performClick();
        Activity picker = follow(form);

        ((SearchView) picker.findViewById(R.id.searchView)).getEditText().setText("Hamburg");
        // "Hamburg" gives two autocomplete rows, the first reading "Hamburg, Deutschland".
        assertTrue(AppHost.runUntil(() -> rows(picker, R.id.card_autocomplete).size() == 2, 10000));
        assertEquals("Hamburg, Deutschland", rows(picker, R.id.card_autocomplete).get(0));
        ((ViewGroup) picker.findViewById(R.id.card_autocomplete).findViewById(R.id.container)).getChildAt(0).performClick();
        assertTrue(AppHost.runUntil(picker::isFinishing, 10000));
        // Picking a row finishes the picker with that place's coordinates in the result.
        assertEquals(53.5510846f, shadowOf(picker).getResultIntent().getFloatExtra(SelectLocationFragment.RESULT_LAT, 0), 0);

        returnResult(picker);
        // Back in the form, the label shows the short place name and the merchants card reorders
        // around Hamburg.
        assertEquals("Hamburg", ((TextView) form.findViewById(R.id.tv_location_name)).getText().toString());
        assertTrue(AppHost.runUntil(() -> rows(form, R.id.card_merchants).indexOf("Nagelstudio Alster") == 0, 10000));
        form.findViewById(R.id.btn_submit).performClick();
        Search hamburg = (Search) shadowOf(form).getResultIntent().getSerializableExtra(SearchFormFragment.RESULT_SEARCH);
        // The submitted search keeps the picker's full place text as its location term.
        assertEquals("Hamburg, Deutschland", hamburg.getLocationSearchterm());
        returnResult(form);
        assertTrue(AppHost.runUntil(() -> merchants().size() == 6 && merchants().get(0).getId().equals("m5"), 10000));

        // the form's "locate me", and the picker's, take the device location again
        Activity again = openForm();
        TextView where = (TextView) again.findViewById(R.id.tv_location_name);
        // A new form starts from the last search, so it still shows the Hamburg place.
        assertEquals("Hamburg, Deutschland", where.getText().toString());
        again.findViewById(R.id.btn_locate_me).performClick();
        assertEquals(again.getString(R.string.current_location), where.getText().toString());
        again.findViewById(R.id.btn_select_location).performClick();
        Activity picker2 = follow(again);
        picker2.findViewById(R.id.btn_locate_me).performClick();
        // The picker's "locate me" answers with the result code RESULT_CURRENT_LOCATION instead of
        // a place.
        assertEquals(SelectLocationFragment.RESULT_CURRENT_LOCATION, shadowOf(picker2).getResultCode());
        returnResult(picker2);
        assertEquals(again.getString(R.string.current_location), where.getText().toString());
        again.findViewById(R.id.btn_submit).performClick();
        Search near = (Search) shadowOf(again).getResultIntent().getSerializableExtra(SearchFormFragment.RESULT_SEARCH);
        assertEquals((float) LAT, near.getLocation().getLat(), 0);
        returnResult(again);
        // The device's München location is searched again, so m1 comes first.
        assertTrue(AppHost.runUntil(() -> merchants().size() == 6 && merchants().get(0).getId().equals("m1"), 10000));
    }

    @Test
    public void submittingThePickersTextTakesItsFirstPlace() {
        // Built without a caller, so its result is read from the shadow and never delivered.
        Activity picker = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ((SearchView) picker.findViewById(R.id.searchView)).getEditText().setText("Hamburg");
        assertTrue(AppHost.runUntil(() -> rows(picker, R.id.card_autocomplete).size() == 2, 10000));
        // Submitting typed text, without tapping a row, takes the first autocomplete row as the
        // place.
        picker.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppHost.runUntil(picker::isFinishing, 10000));
        assertEquals("Hamburg, Deutschland", shadowOf(picker).getResultIntent().getStringExtra(SelectLocationFragment.RESULT_LOCATION_TERM));
    }

    // ---- helpers, also used by the search form's tests ----

    static void setDeviceLocation(double lat, double lng) {
        // Sets the GPS provider's last known location on Robolectric's LocationManager shadow,
        // accuracy 10 m and stamped with the current time.
        Application app = RuntimeEnvironment.getApplication();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static void setStatic(String name, Object value) throws Exception {
        // A static field, so the receiver is null; a wrong name fails the test with
        // NoSuchFieldException.
        Field field = SearchFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Merchants x0.. north of lat in München, step degrees apart. */
    void addMerchants(int count, double lat, double step) {
        // Each new merchant is a deep copy of profile index 1 with a new id, name and latitude and
        // the device's longitude. Copies are appended, so index 1 stays the seeded profile. For
        // count 3 and step 0.01: x0 at lat, x1 at lat + 0.01, x2 at lat + 0.02.
        ArrayNode all = host.backend.data.withArray("merchant_profiles");
        for (int i = 0; i < count; i++) {
            ObjectNode copy = ((ObjectNode) all.get(1)).deepCopy();
            copy.put("id", "x" + i).put("name", "Studio " + i).put("latitude", lat + i * step).put("longitude", LNG);
            all.add(copy);
        }
    }

    /** The drawer's "search" button, then waits for the first page. */
    void openSearchPage(int expected) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.layout_drawer_container)).getChildAt(1).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        page = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_FRAGMENT_SEARCH);
        // Fails unless the list reaches exactly the expected size within 10 s.
        assertTrue(AppHost.runUntil(() -> merchants().size() == expected, 10000));
    }

    /** The search page's menu "search" and the form it starts. */
    Activity openForm() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_search);
        return follow(main);
    }

    /** Brings up the activity that this one started, remembering whom to answer. */
    Activity follow(Activity from) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each started intent can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the started intent and taken through setup, so the new activity reads its
        // extras as on a device.
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        callers.put(next, new Object[] {from, intent});
        return next;
    }

    /** Hands a finished activity's result to the one that started it for a result. */
    void returnResult(Activity finished) {
        // Only for activities built by follow; any other activity has no entry, and the lookup
        // gives null.
        Object[] caller = callers.get(finished);
        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The texts of an autocomplete card's rows. */
    static List<String> rows(Activity activity, int card) {
        List<String> texts = new ArrayList<>();
        View container = activity.findViewById(card).findViewById(R.id.container);
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            texts.add(((TextView) ((ViewGroup) container).getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        // A card that is not VISIBLE yields an empty list even when it still holds children, so a
        // hidden card compares equal to List.of().
        return activity.findViewById(card).getVisibility() == View.VISIBLE ? texts : List.of();
    }

    ParallaxListView list() {
        return (ParallaxListView) page.getView().findViewById(R.id.list);
    }

    List<Merchant> merchants() {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list().getAdapter();
        // Before the first answer the list has no adapter, and this returns an empty list rather
        // than failing.
        return adapter == null ? List.of() : ((MerchantAdapter) adapter.getWrappedAdapter()).getData();
    }

    static Merchant merchantWithId(String id) {
        Merchant merchant = new Merchant();
        merchant.setId(id);
        return merchant;
    }

    MapView mapView() {
        return (MapView) page.getView().findViewById(R.id.mapview);
    }

    GoogleMap map() {
        return mapView().getMap();
    }

    @SuppressWarnings("unchecked")
    List<Marker> markers() throws Exception {
        // The markers are read from the map object's private "markers" field by reflection.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        return (List<Marker>) field.get(map());
    }

    Point onScreen(LatLng position) throws Exception {
        // toScreenLocation is called through reflection, with the map's current projection as the
        // receiver.
        Method method = Projection.class.getDeclaredMethod("toScreenLocation", LatLng.class);
        method.setAccessible(true);
        return (Point) method.invoke(map().getProjection(), position);
    }

    /** A finger down at x0,y0, moved in steps to x1,y1 and lifted there. */
    static void touch(View view, float x0, float y0, float x1, float y1) {
        // Every event shares one down time. Moves follow every 20 ms in ten equal steps and the up
        // comes at +300 ms; for y 60 to 400 each step is 34 px. If start equals end, no move is
        // sent and the gesture is a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Jumps to the list's end and drags it further up, slowly. */
    void pullPastTheEnd() {
        // Selecting the position equal to the data count jumps to the last row, since the header
        // shifts positions by one.
        list().setSelection(merchants().size());
        AppHost.runUntil(() -> false, 50);
        // A 100 px upward drag from the end pulls the list past its last row.
        touch(list(), 160, 300, 160, 200);
        // Waits up to 2 s for the list to be scrolled past its end; the result is not checked.
        AppHost.runUntil(() -> list().getScrollY() > 0, 2000);
    }
}
