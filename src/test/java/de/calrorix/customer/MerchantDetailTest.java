package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.activities.WizardActivity;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.FeedbackButtonView;
import de.calrorix.customer.views.ServiceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantDetailTest {
    /**
     * Index 0 is Monday, matching both today() and the order of a merchant's "week" array.
     */
    private static final String[] DAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The detail screen for the intent, once its content has animated in and the map is up. */
    private Activity open(Intent intent) {
        // setup() runs create, start and resume. Content and map still arrive later, hence the
        // wait of up to 10 s.
        Activity activity = Robolectric.buildActivity(MerchantDetailActivity.class, intent).setup().get();
        ViewGroup map = (ViewGroup) activity.findViewById(R.id.map_route).findViewById(R.id.container);
        assertTrue(AppHost.runUntil(() -> map.getChildCount() > 0, 10000));
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View card(Activity activity) {
        // The card is replaced when it toggles between small and big, so callers fetch it again
        // after each toggle.
        return ((ViewGroup) activity.findViewById(R.id.layout_card_container)).getChildAt(0);
    }

    /** Monday = 0, as the open hours are listed. */
    private static int today() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 and taking mod 7 maps Monday
        // (2) to 0, Saturday (7) to 5 and Sunday (1) to 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private Intent next(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so consecutive calls
        // return the intents in the order the clicks started them.
        return shadowOf(activity).getNextStartedActivity();
    }

    private JsonNode stored(String array, String id) {
        for (JsonNode node : host.backend.data.withArray(array)) {
            if (id.equals(node.path("id").asText())) {
                return node;
            }
        }
        return null;
    }

    @Test
    public void showsTheMerchantWithHoursCardsServicesAndMap() throws Exception {
        // the stand-in serves no images: this one fails to load, but its header view is made
        ((ObjectNode) stored("merchant_profiles", "m1")).putArray("images").add("//127.0.0.1:9/m1.png");
        // No merchant id is needed beyond "m1". The extra argument is passed as null.
        Activity activity = open(IntentFactory.merchantDetailIntent(app, "m1", null));
        AppHost.writeScreen(activity, new File("target/screens/merchant_detail.png"));
        assertEquals("Salon Lindenblatt", activity.getActionBar().getTitle());
        // Even though the image cannot load, its ImageView is still the first child of the
        // parallax header.
        assertTrue(((ViewGroup) activity.findViewById(R.id.parallax)).getChildAt(0) instanceof ImageView);

        View small = card(activity);
        assertEquals("Salon Lindenblatt", text(small, R.id.tv_merchant_name));
        // Whether the merchant is open depends on the real clock, so either label is accepted.
        assertTrue(List.of("Geöffnet", "Geschlossen").contains(text(small, R.id.tv_merchant_open_state)));
        JsonNode hours = stored("merchant_profiles", "m1").get("week").get(today());
        // Today's entry in "week" is a list of ranges. An empty list reads "geschlossen";
        // otherwise the first range gets spaces around its dash, e.g. 09:00-18:00 becomes 09:00 -
        // 18:00.
        String expected = hours.size() == 0 ? "geschlossen" : hours.get(0).asText().replace("-", " - ");
        assertEquals(DAYS[today()], text(small, R.id.tv_merchant_opening_times_days));
        assertEquals(expected, text(small, R.id.tv_merchant_opening_times_hours));

        // "More" swaps the small card for the big one, which card() then returns.
        small.findViewById(R.id.btn_more).performClick();
        View big = card(activity);
        assertEquals("Leopoldstraße 42, 80802 München", text(big, R.id.tv_merchant_address));
        assertEquals("Haarschnitte, Farbe und Styling in Schwabing.", text(big, R.id.tv_merchant_description));
        // days with the same hours are joined
        assertEquals("Mo\nDi - Mi\nDo\nFr\nSa\nSo", text(big, R.id.tv_merchant_opening_times_days));
        // Line for line this matches the days above. Di - Mi share one line because both are 09:00
        // - 18:00.
        assertEquals("geschlossen\n09:00 - 18:00\n09:00 - 20:00\n09:00 - 18:00\n09:00 - 14:00\ngeschlossen",
                text(big, R.id.tv_merchant_opening_times_hours));
        AppHost.runUntil(() -> false, 1000); // a scene change waits for the running transition
        // A second "more" collapses the card again. The wait holds until the card in place has no
        // address field, i.e. the small card is back.
        big.findViewById(R.id.btn_more).performClick();
        assertTrue(AppHost.runUntil(() -> card(activity).findViewById(R.id.tv_merchant_address) == null, 2000));

        // services grouped by category; a row expands and books just that service
        ViewGroup services = (ViewGroup) activity.findViewById(R.id.layout_service_container).findViewById(R.id.container);
        // One group per service category, each with a header and its own container of ServiceView
        // rows.
        assertEquals(2, services.getChildCount());
        assertEquals("Haarschnitt", text(services.getChildAt(0), R.id.tv_header));
        assertEquals("Farbe", text(services.getChildAt(1), R.id.tv_header));
        ServiceView first = (ServiceView) ((ViewGroup) services.getChildAt(0).findViewById(R.id.container)).getChildAt(0);
        // A service row starts collapsed, with its description hidden until the row is tapped.
        assertEquals(View.GONE, first.findViewById(R.id.tv_description).getVisibility());
        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_description).getVisibility());
        // The row's own book button starts the wizard for result, with the merchant and a wizard
        // URL pointing at that one service, s1.
        first.getBookButton().performClick();
        ShadowActivity.IntentForResult booking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WizardActivity.class.getName(), booking.intent.getComponent().getClassName());
        assertEquals("m1", ((Merchant) booking.intent.getSerializableExtra("extra:merchant")).getId());
        assertTrue(booking.intent.getStringExtra("extra:wizard:url").endsWith("/services/s1/wizard"));

        // the card's book button books the merchant; once it scrolls away the sticky one shows
        small.findViewById(R.id.btn_book).performClick();
        booking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("m1", ((Merchant) booking.intent.getSerializableExtra("extra:merchant")).getId());
        // Booking from the card books the merchant as a whole, so the service-specific URL extra
        // is absent.
        assertFalse(booking.intent.hasExtra("extra:wizard:url"));
        View sticky = activity.findViewById(R.id.btn_book_now);
        assertEquals(View.GONE, sticky.getVisibility());
        // Scrolling far down takes the card's book button out of view, and the sticky book-now
        // button appears.
        activity.findViewById(R.id.parallax_view).scrollTo(0, 10000);
        assertEquals(View.VISIBLE, sticky.getVisibility());

        View map = activity.findViewById(R.id.map_route);
        assertEquals("Salon Lindenblatt", text(map, R.id.tv_name));
        assertEquals("Leopoldstraße 42, 80802 München", text(map, R.id.tv_address));
        map.findViewById(R.id.btn_route).performClick();
        // The route button builds a maps URL from the merchant's coordinates as destination.
        assertEquals("http://maps.google.com/maps?daddr=48.159,11.5856", next(activity).getDataString());
    }

    @Test
    public void cardButtonsStartWebsiteCallRouteAndShare() {
        // Each button starts one intent. next() consumes them in click order.
        Activity activity = open(IntentFactory.merchantDetailIntent(app, "m1", null));
        View small = card(activity);
        small.findViewById(R.id.btn_merchant_web_site).performClick();
        assertEquals("https://www.example.org/m1", next(activity).getDataString());
        small.findViewById(R.id.btn_merchant_call).performClick();
        Intent call = next(activity);
        // ACTION_DIAL only fills in the dialler, it places no call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:089 1234560", call.getData().toString());
        small.findViewById(R.id.btn_merchant_navigate).performClick();
        assertEquals("http://maps.google.com/maps?daddr=48.159,11.5856", next(activity).getDataString());
        small.findViewById(R.id.btn_merchant_share).performClick();
        // The shared text carries name, address and a profile link, which is checked by
        // containment only.
        String shared = next(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Salon Lindenblatt") && shared.contains("Leopoldstraße 42")
                && shared.contains("https://www.example.org/profile/m1"));
    }

    @Test
    public void menuAddsAndRemovesTheFavouriteAndABookingShowsIt() {
        Activity activity = open(IntentFactory.merchantDetailIntent(app, "m1", null));
        // The options menu as the activity built it. Visibility changes show up on the same Menu
        // object.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_favorite).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        // contains relies on Merchant equality to match the helper's bare m1 against the saved
        // entry.
        assertTrue(((List<?>) Backend.readFromDisk(app, "favorites")).contains(merchant("m1")));
        assertTrue(menu.findItem(R.id.action_unfavorite).isVisible());
        assertFalse(menu.findItem(R.id.action_favorite).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_unfavorite);
        assertTrue(((List<?>) Backend.readFromDisk(app, "favorites")).isEmpty());
        assertTrue(menu.findItem(R.id.action_favorite).isVisible());

        // the wizard stores the merchant as a favourite when it books (N10)
        card(activity).findViewById(R.id.btn_book).performClick();
        Intent booking = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The test writes the favourite itself, in place of the wizard. Delivering RESULT_OK
        // afterwards makes the screen recheck the store and switch the menu to "unfavourite".
        Backend.addToFavorites(app, merchant("m1"));
        shadowOf(activity).receiveResult(booking, Activity.RESULT_OK, null);
        assertTrue(menu.findItem(R.id.action_unfavorite).isVisible());
    }

    private static Merchant merchant(String id) {
        // Only the id and a name equal to it are set.
        Merchant merchant = new Merchant();
        merchant.setId(id);
        merchant.setName(id);
        return merchant;
    }

    private AlertDialog feedbackPrompt(String merchantId) {
        open(IntentFactory.merchantDetailIntent(app, merchantId, null));
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void requestedFeedbackIsAskedForAndGiven() {
        AlertDialog prompt = feedbackPrompt("m2");
        ((FeedbackButtonView) prompt.findViewById(R.id.v_feedbackbuttons)).selectPositiveButton();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> "given".equals(stored("feedbacks", "f1").path("state").asText()), 5000));
        assertTrue(stored("feedbacks", "f1").path("positive").asBoolean());
        assertTrue(AppHost.runUntil(() -> app.getString(R.string.dialog_feedback_sent_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void requestedFeedbackCanBeIgnored() {
        feedbackPrompt("m3").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.runUntil(() -> "ignored".equals(stored("feedbacks", "f2").path("state").asText()), 5000));
    }

    @Test
    public void aMerchantWithoutRequestedFeedbackDoesNotAsk() {
        open(IntentFactory.merchantDetailIntent(app, "m1", null));
        // Half a second is allowed for a dialog that must never appear, since m1 has no open
        // feedback request.
        AppHost.runUntil(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void googlePlaceShowsItsWeekOpenAndCallsInsteadOfBooking() throws Exception {
        Activity activity = open(IntentFactory.googleMerchantDetailIntent(app, "pl-cafe-viktualien", null));
        AppHost.writeScreen(activity, new File("target/screens/merchant_detail_google.png"));
        assertEquals("Café am Viktualienmarkt", activity.getActionBar().getTitle());
        View big = card(activity);
        assertEquals("Frauenstraße 4, 80469 München, Deutschland", text(big, R.id.tv_merchant_address));
        // Monday to Thursday share 08:00 - 18:00 and are joined into one line, as for backend
        // merchants.
        assertEquals("Mo - Do\nFr\nSa\nSo", text(big, R.id.tv_merchant_opening_times_days));
        assertEquals("08:00 - 18:00\n08:00 - 22:00\n09:00 - 16:00\nGeschlossen",
                text(big, R.id.tv_merchant_opening_times_hours));
        // A place cannot be booked, so the book button reads "Anrufen" and dials instead.
        assertEquals("Anrufen", text(big, R.id.btn_book));

        // The place screen opens with the big card, so this click collapses it to the small card,
        // which shows only today.
        big.findViewById(R.id.btn_more).performClick();
        // Monday first, matching today().
        String[] hours = {"08:00 - 18:00", "08:00 - 18:00", "08:00 - 18:00", "08:00 - 18:00", "08:00 - 22:00",
                "09:00 - 16:00", "Geschlossen"};
        assertEquals(DAYS[today()], text(card(activity), R.id.tv_merchant_opening_times_days));
        assertEquals(hours[today()], text(card(activity), R.id.tv_merchant_opening_times_hours));
        card(activity).findViewById(R.id.btn_book).performClick();
        Intent call = next(activity);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:089 9876540", call.getData().toString());

        // a place id that Places does not know shows what a backend 404 shows; the progress
        // spinner behind the dialog turns for good, so frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        // Only the dialog matters here, so the controller is not kept.
        Robolectric.buildActivity(MerchantDetailActivity.class,
                IntentFactory.googleMerchantDetailIntent(app, "pl-unknown", null)).setup();
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // The title must be the same one a backend 404 shows.
        assertEquals(app.getString(R.string.dialog_http404_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void openHoursNoLongerValidAreFetchedAgain() throws Exception {
        // between app and stand-in: the first open hours come back already expired
        int[] opens = {0};
        // Port 0 lets the system pick a free loopback port, read back later through getAddress().
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            HttpURLConnection real = (HttpURLConnection) new URL(host.backend.baseUrl() + exchange.getRequestURI()).openConnection();
            exchange.getRequestHeaders().forEach((name, values) -> real.setRequestProperty(name, values.get(0)));
            byte[] body;
            try (InputStream in = real.getInputStream()) {
                body = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", real.getContentType());
            boolean open = exchange.getRequestURI().getPath().endsWith("/open");
            if (open) {
                exchange.getResponseHeaders().set("Expires", opens[0]++ == 0 ? "Thu, 01 Jan 2015 00:00:00 GMT" : real.getHeaderField("Expires"));
            }
            exchange.sendResponseHeaders(real.getResponseCode(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            // commit() writes synchronously, so loadEnvironment already reads the proxy's URL as
            // the backend.
            app.getSharedPreferences("debugging", Context.MODE_PRIVATE).edit().putString("backend_url",
                    "http://127.0.0.1:" + proxy.getAddress().getPort()).commit();
            Backend.loadEnvironment(app);
            Activity activity = open(IntentFactory.merchantDetailIntent(app, "m1", null));
            // Exactly two /open responses: the expired first one and the refetch that replaced it.
            assertEquals(2, opens[0]);
            assertEquals(DAYS[today()], text(card(activity), R.id.tv_merchant_opening_times_days));
        } finally {
            // Runs even when an assertion fails, so the proxy never outlives the test.
            proxy.stop(0);
        }
    }
}
