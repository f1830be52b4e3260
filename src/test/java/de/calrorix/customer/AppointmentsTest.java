/*
 * Robolectric tests of the appointments page of the main activity, the appointment detail activity
 * and the image preview. Each test runs as the customer of a fixed token, changes the backend's
 * JSON through find and at before building activities, then clicks and waits with
 * AppHost.runUntil, because requests run on real threads while the main looper is run by hand. The
 * helpers read the shown structure back: groups joins row ids per group of a card, rows and
 * detailRows flatten rows, and text and icon compare shown strings with what Fontawesome writes
 * into a fresh TextView.
 */
package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.calrorix.customer.activities.AppointmentDetailActivity;
import de.calrorix.customer.activities.ImagePreviewActivity;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.MessagingActivity;
import de.calrorix.customer.activities.fragments.SearchFragment;
import de.calrorix.customer.backend.Cache;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.helpers.DateHelpers;
import de.calrorix.library.ui.views.CardView;
import de.calrorix.library.ui.views.GroupView;

/** J24a-c: the appointments page, the appointment detail and the attachment preview. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saves this token before each test, so every request is made as that customer and the
     * expected ids below come from its data.
     */
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");

    @Test
    public void pageShowsTheCachedListThenTheFreshCardsWithoutDeclined() {
        // One accepted appointment put under the cache key the page reads, so the cached list can
        // be seen before the fresh one.
        Appointment cached = new Appointment();
        cached.setId("old");
        cached.setAccepted(true);
        cached.setDatetime(new DateTime(2020, 5, 4, 10, 0, DateTimeZone.UTC));
        cached.setMerchant_profile(new Merchant());
        Appointment.AppointmentPage page = new Appointment.AppointmentPage();
        page.setAppointments(new Appointment.Appointments());
        page.getAppointments().add(cached);
        Cache.cacheObject(app, "request_app_list", page);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // left again before the cache answers: the answer finds the page gone and builds nothing
        main.loadPage(2);
        // Runs the fragment switch at once, so the page is really shown and then left before the
        // cache answers.
        main.getSupportFragmentManager().executePendingTransactions();
        main.loadPage(0);
        main.getSupportFragmentManager().executePendingTransactions();
        // The condition never holds, so this only runs the looper for 300 ms and lets the cache
        // answer find the page gone.
        AppHost.runUntil(() -> false, 300);
        // the stand-in answers only once the lock is given back
        synchronized (host.backend) {
            // Clicks the view tagged 2; with the lock held only the cached list can appear, so the
            // wait below sees just the old appointment.
            main.getWindow().getDecorView().findViewWithTag(2).performClick();
            assertTrue(AppHost.runUntil(() -> groups(main, R.id.card_accepted_appointments).equals(ids("old")), 5000));
        }
        // fresh: a1 (accepted null) open, a4 and a2 (accepted) on two days, a3 (declined) left out
        assertTrue(AppHost.runUntil(() -> groups(main, R.id.card_accepted_appointments).equals(ids("a4", "a2")), 5000));
        // The open appointment goes to a card of its own, apart from the accepted ones.
        assertEquals(ids("a1"), groups(main, R.id.card_open_appointments));
        assertEquals(View.GONE, main.findViewById(R.id.empty_hint).getVisibility());
        // The open row shows its merchant's name in text1.
        assertEquals("Salon Lindenblatt", ((TextView) rows(main, R.id.card_open_appointments).get(0).findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void appointmentsOfOneMerchantDayShareAGroupAcrossUtcMidnight() {
        // Times of 00:30 and 23:00 on one Berlin day fall on two UTC dates, 00:30 being the
        // evening before in UTC, yet both must land in one group.
        LocalDate day = LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(2);
        at("a4", day.atTime(0, 30));
        at("a2", day.atTime(23, 0));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity) main).loadPage(2);

        // One string "a4 a2" means one group holding both rows, unlike two strings meaning two
        // groups.
        assertTrue(AppHost.runUntil(() -> groups(main, R.id.card_accepted_appointments).equals(ids("a4 a2")), 5000));
        GroupView group = (GroupView) ((CardView) main.findViewById(R.id.card_accepted_appointments)).getContainer().getChildAt(0);
        String header = ((TextView) group.findViewById(R.id.tv_header)).getText().toString();
        // The header is the verbose form of noon on that Berlin day, formatted in Berlin time.
        assertEquals(DateHelpers.formatDateVerbose(new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 12, 0, DateTimeZone.forID("Europe/Berlin")), "Europe/Berlin"), header);
    }

    @Test
    public void onlyDeclinedAppointmentsShowTheEmptyHintWhoseActionOpensSearch() {
        // Every appointment declined leaves the page nothing to list.
        host.backend.data.withArray("appointments").forEach(a -> ((ObjectNode) a).put("accepted", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadPage(2);

        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.empty_hint).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, main.findViewById(R.id.card_open_appointments).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.card_accepted_appointments).getVisibility());
        // The empty hint's action must switch to the search page.
        main.findViewById(R.id.empty_action).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_FRAGMENT_SEARCH) instanceof SearchFragment);
    }

    @Test
    public void detailShowsTheAppointmentAcceptsItAndTheListReloads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadPage(2);
        assertTrue(AppHost.runUntil(() -> groups(main, R.id.card_open_appointments).equals(ids("a1")), 5000));
        rows(main, R.id.card_open_appointments).get(0).performClick();
        // Peeked, not taken, so the started intent stays queued; the same intent later goes back
        // to main with the result.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("a1", ((Appointment) request.getSerializableExtra("extraAppointment")).getId());
        Activity detail = Robolectric.buildActivity(AppointmentDetailActivity.class, request).setup().get();

        assertEquals(icon(Fontawesome.IconValue.fa_exchange), text(detail, R.id.tv_icon));
        assertEquals("Damenhaarschnitt", text(detail, R.id.tv_headline));
        assertTrue(text(detail, R.id.tv_datetime).endsWith("um 10:00 Uhr"));
        // Labels of the detail rows, in their shown order.
        assertEquals(Arrays.asList("Leistung", "Bei", "Preis"), detailLabels(detail));
        assertEquals("Salon Lindenblatt", text(detail, R.id.tv_name));
        assertEquals("Termin annehmen", text(detail, R.id.btn_accept_appointment));

        detail.findViewById(R.id.btn_accept_appointment).performClick();
        // The accept button hides once the backend has answered.
        assertTrue(AppHost.runUntil(() -> detail.findViewById(R.id.btn_accept_appointment).getVisibility() == View.GONE, 5000));
        // The backend data itself now marks the appointment accepted.
        assertTrue(find("a1").get("accepted").asBoolean());
        assertEquals(icon(Fontawesome.IconValue.fa_calendar), text(detail, R.id.tv_icon));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_cancel_appointment).getVisibility());
        // The detail reports result code 1, which is handed to main below.
        assertEquals(1, shadowOf(detail).getResultCode());

        shadowOf(main).receiveResult(request, 1, null);
        // After the result, a1 shows as accepted in a group of its own between a4 and a2.
        assertTrue(AppHost.runUntil(() -> groups(main, R.id.card_accepted_appointments).equals(ids("a4", "a1", "a2")), 5000));
    }

    @Test
    public void detailByIdStartsCalendarCallShareChatAndCancelsAfterConfirm() {
        Activity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                IntentFactory.appointmentDetailIntent(app, "a2", null)).setup().get();
        assertTrue(AppHost.runUntil(() -> "Krankengymnastik".equals(text(detail, R.id.tv_headline)), 5000));
        assertEquals(Arrays.asList("Leistung", "Hinweis", "Anhang"), detailLabels(detail));

        detail.findViewById(R.id.btn_calendar).performClick();
        // getNextStartedActivity takes each started intent off the queue, so each following read
        // sees only the next click's intent.
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        String name = find("m3", "merchant_profiles").get("name").asText();
        // The title joins service name and merchant name with an en dash; the location is the
        // merchant's address.
        assertEquals("Krankengymnastik – " + name, calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(find("m3", "merchant_profiles").get("address").asText(), calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        detail.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + find("m3", "merchant_profiles").get("phone_number").asText(), call.getData().toString());
        detail.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mein Termin bei " + name));
        detail.findViewById(R.id.btn_chat).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m3", ((Merchant) chat.getSerializableExtra("extra_merchant")).getId());

        detail.findViewById(R.id.btn_cancel_appointment).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cancel_appointment_are_you_sure), shadowOf(confirm).getMessage().toString());
        // Confirming the dialog is what sends the cancellation; the wait below holds until the
        // button hides.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> detail.findViewById(R.id.btn_cancel_appointment).getVisibility() == View.GONE, 5000));
        // With true as the default, only a stored value that Jackson reads as false passes.
        assertFalse(find("a2").get("accepted").asBoolean(true));
        assertEquals(1, shadowOf(detail).getResultCode());
    }

    @Test
    public void detailOfAnUnknownIdShowsNotFoundAndStopsTheProgress() {
        Activity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                IntentFactory.appointmentDetailIntent(app, "gone", null)).create().start().resume().get();
        // one task at a time, without idling: a progress view left spinning never lets the looper idle
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time until the error dialog appears or ten seconds of
        // wall time pass.
        for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end; ) {
            looper.runOneTask();
        }
        assertEquals(app.getString(R.string.dialog_http404_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ViewGroup frame = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The frame's third child is the progress view, which must be hidden after the error.
        assertEquals(View.GONE, frame.getChildAt(2).getVisibility()); // the progress view
        // The second child, the bar's shadow, must be fully opaque again.
        assertEquals(1f, frame.getChildAt(1).getAlpha(), 0); // the shadow of the bar, clear while loading
    }

    @Test
    public void attachmentRowOpensThePreviewWithItsNameAndImage() {
        Activity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                IntentFactory.appointmentDetailIntent(app, "a2", null)).setup().get();
        assertTrue(AppHost.runUntil(() -> ((ViewGroup) detail.findViewById(R.id.layout_details_container)).getChildCount() > 0, 5000));

        // The third row is the attachment, as the label order in the test above shows; the row
        // reacts to a touch release at (0, 0).
        detailRows(detail).get(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // a preview left before its image came: the late image changes nothing
        ActivityController<ImagePreviewActivity> left = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
        ImageView leftImage = (ImageView) left.get().findViewById(R.id.imageview_previewimage);
        left.pause().stop().destroy();
        // Waiting until even the left preview's view holds a bitmap means the late answer has been
        // handled before the second preview is built.
        assertTrue(AppHost.runUntil(() -> leftImage.getDrawable() instanceof BitmapDrawable, 5000));
        ActivityController<ImagePreviewActivity> image = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
        // The action bar title is the attachment's file name.
        assertEquals("ueberweisung.png", image.get().getActionBar().getTitle().toString());
        // The action bar must hide by itself once the preview has shown.
        assertTrue(AppHost.runUntil(() -> !image.get().getActionBar().isShowing(), 5000));
        assertTrue(((ImageView) image.get().findViewById(R.id.imageview_previewimage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void icsWithoutAnEventShowsTheCalendarErrorAndStartsNothing() {
        // Calendar text with no event in it, so adding to the calendar has nothing to insert.
        find("a1").put("ics", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n");
        Activity detail = Robolectric.buildActivity(AppointmentDetailActivity.class,
                IntentFactory.appointmentDetailIntent(app, "a1", null)).setup().get();
        assertTrue(AppHost.runUntil(() -> "Damenhaarschnitt".equals(text(detail, R.id.tv_headline)), 5000));

        detail.findViewById(R.id.btn_calendar).performClick();
        // No intent is started; a toast with the calendar error shows instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.error_adding_event_to_calendar), ShadowToast.getTextOfLatestToast());
    }

    // --- helpers

    private void at(String id, LocalDateTime berlin) {
        // Stores the Berlin wall time as an offset date-time string, e.g. 00:30 in summer ends in
        // T00:30+02:00.
        find(id).put("datetime", berlin.atZone(ZoneId.of("Europe/Berlin")).toOffsetDateTime().toString());
    }

    private ObjectNode find(String id) {
        return find(id, "appointments");
    }

    private ObjectNode find(String id, String array) {
        for (com.fasterxml.jackson.databind.JsonNode node : host.backend.data.withArray(array)) {
            if (id.equals(node.path("id").asText())) {
                // The live node is returned, so puts on it change the backend's data for later
                // requests.
                return (ObjectNode) node;
            }
        }
        // An unknown id fails the test with the id as message.
        throw new AssertionError(id);
    }

    private static List<String> ids(String... groups) {
        // Each argument is one group's ids as groups produces them, spaces joining rows of the
        // same group.
        return Arrays.asList(groups);
    }

    /** Per group of the card the ids of its rows, joined by a space. */
    private static List<String> groups(Activity activity, int card) {
        List<String> groups = new ArrayList<>();
        ViewGroup container = ((CardView) activity.findViewById(card)).getContainer();
        for (int g = 0; g < container.getChildCount(); g++) {
            ViewGroup rows = ((GroupView) container.getChildAt(g)).getContainer();
            StringBuilder ids = new StringBuilder();
            for (int r = 0; r < rows.getChildCount(); r++) {
                // Each row's tag is its Appointment; rows without one would fail the cast.
                ids.append(r == 0 ? "" : " ").append(((Appointment) rows.getChildAt(r).getTag()).getId());
            }
            groups.add(ids.toString());
        }
        return groups;
    }

    private static List<View> rows(Activity activity, int card) {
        List<View> rows = new ArrayList<>();
        ViewGroup container = ((CardView) activity.findViewById(card)).getContainer();
        for (int g = 0; g < container.getChildCount(); g++) {
            ViewGroup group = ((GroupView) container.getChildAt(g)).getContainer();
            for (int r = 0; r < group.getChildCount(); r++) {
                rows.add(group.getChildAt(r));
            }
        }
        return rows;
    }

    private static List<View> detailRows(Activity detail) {
        // The rows sit in the container of the first CardView of the details container.
        ViewGroup card = ((CardView) ((ViewGroup) detail.findViewById(R.id.layout_details_container)).getChildAt(0)).getContainer();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < card.getChildCount(); i++) {
            rows.add(card.getChildAt(i));
        }
        return rows;
    }

    private static List<String> detailLabels(Activity detail) {
        List<String> labels = new ArrayList<>();
        for (View row : detailRows(detail)) {
            // Each row's label is its text2.
            labels.add(((TextView) row.findViewById(R.id.text2)).getText().toString());
        }
        return labels;
    }

    private String icon(Fontawesome.IconValue value) {
        TextView view = new TextView(app);
        // Renders the icon into a fresh TextView, so the comparison needs no knowledge of the
        // glyph's text.
        Fontawesome.setIcon(view, value);
        return view.getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Any view shown by id must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
