/*
 * Drives the customer booking wizard end to end under Robolectric, tapping views and sending touch
 * events as a user would. The AppHost rule provides a logged-in customer and a local backend. Each
 * test builds WizardActivity, waits for its step cards through step(), fills them in, and books.
 * It then compares the appointment the wizard opened with the record kept in host.backend.data.
 * freeSlot asks that backend over HTTP for bookable times, so that pickSlot and pickDay can find
 * the matching calendar cells by their position. Every wait goes through AppHost.runUntil, because
 * cards, calendar data and dialogs appear asynchronously.
 */
package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import de.calrorix.customer.activities.AppointmentDetailActivity;
import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.activities.WizardActivity;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.JsonSpiceService;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.requests.MerchantDetailRequest;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.library.calendar.TabDateTimeSelect;
import de.calrorix.wizard.library.views.WizardEditText;
import de.calrorix.wizard.library.views.WizardListView;

/** J20-J23: bookings through the wizard screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingWizardTest {
    /**
     * Each test runs inside this rule, logged in with this token; the first test expects the
     * stored appointment's customer_id to be "c1".
     */
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theMerchantsBookButtonLeadsThroughEveryStepToTheNewAppointment() throws Exception {
        ActivityController<MerchantDetailActivity> detail = Robolectric.buildActivity(MerchantDetailActivity.class,
                IntentFactory.merchantDetailIntent(app, "m1", null)).setup();
        ViewGroup cards = (ViewGroup) detail.get().findViewById(R.id.layout_card_container);
        // The merchant's cards fill in only after its details load, so the test waits up to 10 s
        // for the first card's book button to exist.
        assertTrue(AppHost.runUntil(() -> cards.getChildCount() > 0 && cards.getChildAt(0).findViewById(R.id.btn_book) != null, 10000));
        cards.getChildAt(0).findViewById(R.id.btn_book).performClick();
        // The book button starts the wizard for a result; Robolectric does not launch it, so its
        // intent is captured here and used to build the wizard directly.
        Intent booking = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        detail.pause().stop();
        Activity wizard = Robolectric.buildActivity(WizardActivity.class, booking).setup().get();
        assertEquals("Salon Lindenblatt", ((TextView) wizard.findViewById(R.id.text1)).getText().toString());

        // services: s1 and s2 share a category, s3 goes with either; two at most
        View services = step(wizard, 0);
        services.findViewWithTag("s1").performClick();
        // The sticky button counts the chosen services against the maximum of two.
        assertEquals("1 / 2", text(wizard.findViewById(R.id.sticky_button_textview)));
        // s2 is in s1's category, so its label is disabled, yet the row still takes the click and
        // answers with the not-possible dialog.
        assertFalse(services.findViewWithTag("s2").findViewById(R.id.textview).isEnabled());
        services.findViewWithTag("s2").performClick();
        assertEquals(app.getString(R.string.libwizard_selection_not_possible), shadowOf(latestDialog()).getMessage());
        latestDialog().dismiss();
        services.findViewWithTag("s3").performClick(); // the maximum goes on

        // A slot that is free for both chosen services in next month's range; offset 1 below pages
        // the calendar forward to that month.
        DateTime slot = freeSlot("m1", "s1,s3", 0);
        pickSlot(step(wizard, 1), slot, 1);

        List<WizardEditText> fields = all(step(wizard, 2), WizardEditText.class);
        String[] values = {"Anna", "Berg", "anna.berg@example.org", "12"};
        // The fields are filled in order as first name, last name, email and phone; the phone
        // value is deliberately one the backend refuses.
        for (int i = 0; i < 4; i++) {
            fields.get(i).getEditText().setText(values[i]);
        }
        EditText phone = fields.get(3).getEditText();
        // The done action on the last field submits the contact step.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the stand-in refuses the phone number: the field marked, the dialog, and no retry (the
        // default policy would send it three times more, 2.5 s apart)
        long sent = System.currentTimeMillis();
        assertTrue(AppHost.runUntil(() -> latestDialog().isShowing(), 10000));
        // Under 7 s proves there was no retry, because three more attempts 2.5 s apart would take
        // at least 7.5 s.
        assertTrue(System.currentTimeMillis() - sent < 7000);
        assertEquals(app.getString(R.string.wizard_error_generic), shadowOf(latestDialog()).getMessage());
        // The refused field's label switches to the error colour.
        assertEquals(app.getResources().getColor(R.color.u_error),
                ((TextView) fields.get(3).findViewById(R.id.text2)).getCurrentTextColor());
        latestDialog().dismiss();
        phone.setText("089 1234567");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // the optional upload is passed on; the reminder's free-text entry asks for minutes
        View reminder = step(wizard, 4);
        // The "other" reminder row opens a dialog with a single EditText; the 90 entered there
        // appears later as "90 Minuten vorher" in the stored details.
        reminder.findViewWithTag("other").performClick();
        AlertDialog minutes = latestDialog();
        ((EditText) shadowOf(minutes).getView()).setText("90");
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View summary = step(wizard, 5);
        assertTrue(text(summary.findViewById(R.id.info_layout_text)).endsWith("Bitte komm fünf Minuten vor deinem Termin."));
        View book = wizard.findViewById(R.id.btn_book_now);
        assertEquals(View.VISIBLE, book.getVisibility());
        // NATIVE graphics mode makes this screenshot an actual rendering of the summary.
        AppHost.writeScreen(wizard, new File("target/screens/wizard_summary.png"));
        book.performClick();

        Appointment appointment = openedAppointment(wizard);
        JsonNode stored = stored(appointment.getId());
        assertEquals("c1", stored.get("customer_id").asText());
        assertTrue(new DateTime(stored.get("datetime").asText()).isEqual(slot));
        assertEquals("Damenhaarschnitt, Färben", stored.get("headline").asText());
        // detailValues drops the time entry, so the list holds the services, the name, email,
        // phone, both prices and the reminder.
        assertEquals("[Damenhaarschnitt, Färben, Anna Berg, anna.berg@example.org, 089 1234567, ab 45,00 € + ab 60,00 €, "
                + "90 Minuten vorher]", detailValues(stored));
        // The upload step was skipped, so no attachment info is stored.
        assertEquals(0, stored.get("attachments_info").size());

        // Booking also adds the merchant's profile to the favorites list on disk and leaves
        // messages to fetch.
        assertTrue(((List<?>) Backend.readFromDisk(app, Backend.FAVORITES_LIST)).contains(appointment.getMerchant_profile()));
        assertTrue(Backend.hasMessages(app));
        SharedPreferences kept = app.getSharedPreferences("wizard", Context.MODE_PRIVATE);
        // The contact fields are kept in the "wizard" preferences under customer[...] keys, which
        // is what lets the second test prefill a booking.
        assertEquals("anna.berg@example.org", kept.getString("customer[email]", null));
        assertTrue(wizard.isFinishing());
        // The wizard returns RESULT_OK to the merchant screen that started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void aServiceBookingPrefillsTheCustomerAndEarlierStepsCanBeChangedAgain() throws Exception {
        // Seeds the preferences under the same keys the first test checks, so the contact step
        // opens already filled.
        SharedPreferences.Editor kept = app.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit();
        String[] values = {"Jonas", "Weber", "jonas@example.org", "0221 555123"};
        String[] keys = {"customer[first_name]", "customer[last_name]", "customer[email]", "customer[phone]"};
        for (int i = 0; i < 4; i++) {
            kept.putString(keys[i], values[i]);
        }
        kept.commit();
        // Loads merchant m3 synchronously with a rest template from JsonSpiceService, so its
        // second service can be passed to bookingIntent.
        MerchantDetailRequest request = new MerchantDetailRequest(app, "m3");
        request.setRestTemplate(new JsonSpiceService().createRestTemplate());
        Merchant merchant = request.loadDataFromNetwork();
        Activity wizard = Robolectric.buildActivity(WizardActivity.class,
                IntentFactory.bookingIntent(app, merchant, merchant.getServices().get(1))).setup().get();

        // the service's wizard starts with the time
        DateTime first = freeSlot("m3", "s8", 0);
        // The slot at index 3 of the same month, so it differs from the first one.
        DateTime second = freeSlot("m3", "s8", 3);
        pickSlot(step(wizard, 0), first, 1);
        List<WizardEditText> fields = all(step(wizard, 1), WizardEditText.class);
        for (int i = 0; i < 4; i++) {
            assertEquals(values[i], fields.get(i).getValue());
        }

        // the collapsed time reopens, the later step goes, a new time is sent again
        WizardListView list = (WizardListView) wizard.findViewById(R.id.wizard);
        // Reopening the collapsed date card removes every later card and leaves only this one.
        reopen(step(wizard, 0));
        assertEquals(1, list.getContainer().getChildCount());
        // back to the calendar, a day tapped and OK pressed before a time: the step stays open
        View date = step(wizard, 0);
        // Pages the calendar back a month; the hidden time view shows the step is back to choosing
        // a day.
        date.findViewById(R.id.btn_left).performClick();
        assertTrue(AppHost.runUntil(() -> date.findViewById(R.id.timeview).getVisibility() != View.VISIBLE, 5000));
        pickDay(date, second, 1);
        date.findViewById(R.id.btn_submit).performClick();
        // OK without a time only shows a toast, and the wizard adds no card.
        assertEquals(app.getString(R.string.error_select_date_time), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getContainer().getChildCount());
        pickSlot(step(wizard, 0), second, 0);
        // Submits the prefilled contact step again, unchanged, for the new time.
        all(step(wizard, 1), WizardEditText.class).get(3).getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);

        // the upload that was passed on reopens for a picture from the gallery
        step(wizard, 3);
        reopen(step(wizard, 2));
        assertEquals(3, list.getContainer().getChildCount());
        Uri picture = Uri.parse("content://media/external/images/media/befund.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The wizard reads the chosen picture through the content resolver, so this URI is given
        // the bytes of a 40 by 30 PNG.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        step(wizard, 2).findViewById(R.id.addImageContainer).performClick();
        // The test uses the second item of the chooser dialog as the gallery choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // No gallery runs under Robolectric, so the test hands the picture URI back to the wizard
        // as a successful result.
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture));
        View ok = step(wizard, 2).findViewById(R.id.btn_submit);
        // The OK button turns visible and enabled only after the picture is loaded, which happens
        // asynchronously.
        assertTrue(AppHost.runUntil(() -> ok.getVisibility() == View.VISIBLE && ok.isEnabled(), 10000));
        ok.performClick();

        // The "60" reminder row is stored as "1 Stunde vorher".
        step(wizard, 3).findViewWithTag("60").performClick();
        step(wizard, 4);
        wizard.findViewById(R.id.btn_book_now).performClick();

        JsonNode stored = stored(openedAppointment(wizard).getId());
        assertTrue(new DateTime(stored.get("datetime").asText()).isEqual(second));
        assertEquals("[Klassische Massage, Jonas Weber, jonas@example.org, 0221 555123, 35,00 €, 1 Stunde vorher]",
                detailValues(stored));
        assertEquals("befund.png", stored.get("attachments_info").get(0).get("filename").asText());
        // the next booking gets the customer again, but not this booking's picture
        assertFalse(app.getSharedPreferences("wizard", Context.MODE_PRIVATE).contains("customer_attachments"));
    }

    /** The n-th card of the wizard, once it is there. */
    private static ViewGroup step(Activity wizard, int n) {
        // Cards are appended as the wizard advances, so the test polls until the container has
        // more than n children.
        ViewGroup container = ((WizardListView) wizard.findViewById(R.id.wizard)).getContainer();
        assertTrue("step " + n, AppHost.runUntil(() -> container.getChildCount() > n, 10000));
        return (ViewGroup) container.getChildAt(n);
    }

    /** Taps the first row of a collapsed card, which opens it again. */
    private static void reopen(View step) {
        ((ViewGroup) ((ViewGroup) step.findViewById(R.id.container)).getChildAt(0)).getChildAt(0).performClick();
    }

    /**
     * Picks the slot on the date step as a customer does: the month paged to (offset), the day,
     * the hour and the minute tapped, each when it is enabled.
     */
    private void pickSlot(View step, DateTime slot, int offset) {
        // Only a single right-page click is made, for any positive offset.
        if (offset > 0) {
            step.findViewById(R.id.btn_right).performClick();
        }
        View time = pickDay(step, slot, offset);
        // The grids show local times, so the slot is converted to the default zone first.
        DateTime local = slot.withZone(DateTimeZone.getDefault());
        View hours = time.findViewById(R.id.hour);
        View minutes = time.findViewById(R.id.minute);
        assertTrue(AppHost.runUntil(() -> hours.getWidth() > 0, 5000));
        int hour = local.getHourOfDay();
        int minute = local.getMinuteOfHour() / 5;
        // Hours sit in a 4 by 6 grid, with hour h in column h % 4 and row h / 4; 14:00 is column
        // 2, row 3, tapped at the cell centre.
        tap(hours, (hour % 4 + 0.5f) * hours.getWidth() / 4, (hour / 4 + 0.5f) * hours.getHeight() / 6);
        // Minutes come in 5-minute steps in a 2 by 6 grid; 35 minutes is index 7, which is column
        // 1, row 3.
        tap(minutes, (minute % 2 + 0.5f) * minutes.getWidth() / 2, (minute / 2 + 0.5f) * minutes.getHeight() / 6);
        // the tapped minute stays marked: its cell's circle, above the number
        Bitmap shown = Bitmap.createBitmap(minutes.getWidth(), minutes.getHeight(), Bitmap.Config.ARGB_8888);
        minutes.draw(new Canvas(shown));
        int w = minutes.getWidth() / 2, h = minutes.getHeight() / 6;
        // The pixel is checked above the cell centre by 3/8 of the cell's smaller side; with w =
        // 100 and h = 40 that is 15 px up.
        assertEquals(app.getResources().getColor(R.color.selected_cell_back),
                shown.getPixel(minute % 2 * w + w / 2, minute / 2 * h + h / 2 - Math.min(w, h) * 3 / 8));
    }

    /** Taps the slot's day on the month page shown (offset), and gives the time view that opens. */
    private View pickDay(View step, DateTime slot, int offset) {
        TabDateTimeSelect select = all(step, TabDateTimeSelect.class).get(0);
        ViewGroup pager = (ViewGroup) select.findViewById(R.id.calendar_swipe_view);
        View time = select.findViewById(R.id.timeview);
        DateTime local = slot.withZone(DateTimeZone.getDefault());
        int header = app.getResources().getDimensionPixelSize(R.dimen.month_header_height);
        // This is the cell index in a seven-column grid that begins on Monday, since Joda numbers
        // Monday as 1. For example, if the month starts on a Wednesday (3), the 10th is 2 + 9 =
        // 11, which is column 4, row 1.
        int day = local.withDayOfMonth(1).getDayOfWeek() - 1 + local.getDayOfMonth() - 1;
        // the day is enabled once the stand-in's dates for its month are in
        assertTrue(AppHost.runUntil(() -> {
            // The loop stops as soon as the time view shows, so only one tap lands. Tags are
            // compared with equals, so a page is tapped only if its tag equals the boxed offset.
            for (int i = 0; i < pager.getChildCount() && time.getVisibility() != View.VISIBLE; i++) {
                View month = pager.getChildAt(i).findViewById(R.id.month);
                // A month with zero width is not laid out yet, and a tap on it would miss its
                // cells.
                if (pager.getChildAt(i).getTag().equals(offset) && month.getWidth() > 0) {
                    tap(month, (day % 7 + 0.5f) * (month.getWidth() / 7), header + (day / 7 + 0.5f) * ((month.getHeight() - header) / 6));
                }
            }
            // runUntil keeps repeating the tap until the day is enabled and opens the time view.
            return time.getVisibility() == View.VISIBLE;
        }, 10000));
        return time;
    }

    private static void tap(View v, float x, float y) {
        // A down event and an up event at the same point and time make a single tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The stand-in's n-th free slot for the merchant's services in the month after this one. */
    private DateTime freeSlot(String merchant, String services, int n) throws Exception {
        // The range runs from the first to the last day of next month; if today is in May, that is
        // 1 June to 30 June.
        LocalDate first = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        JsonNode dates = new ObjectMapper().readTree(new URL(host.backend.baseUrl() + "/wizard/" + merchant
                + "/bookable_dates?service_id=" + services + "&start_date=" + first
                + "&end_date=" + first.dayOfMonth().withMaximumValue())).get("bookable_dates");
        // n indexes the bookable_dates array, whose entries are parsed as date-time strings.
        return new DateTime(dates.get(n).asText());
    }

    /** The views of the type in the tree, in order. */
    private static <T> List<T> all(View root, Class<T> type) {
        // The search runs depth-first in tree order, and the children of a matching view are not
        // searched.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The appointment the wizard opened when it ended. */
    private static Appointment openedAppointment(Activity wizard) {
        // Peeking first lets the test wait without consuming the intent; getNextStartedActivity
        // then takes it.
        assertTrue(AppHost.runUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null, 10000));
        Intent detail = shadowOf(wizard).getNextStartedActivity();
        assertEquals(AppointmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        Appointment appointment = (Appointment) detail.getSerializableExtra("extraAppointment");
        assertNotNull(appointment);
        return appointment;
    }

    private JsonNode stored(String id) {
        // Scans the backend's stored appointments for the id and fails the test if none matches.
        for (JsonNode node : host.backend.data.withArray("appointments")) {
            if (id.equals(node.path("id").asText())) {
                return node;
            }
        }
        throw new AssertionError("no appointment " + id);
    }

    /** The appointment's details as the stand-in made them from what it received, but the time. */
    private static String detailValues(JsonNode appointment) {
        List<String> values = new ArrayList<>();
        appointment.get("details").forEach(detail -> values.add(detail.get("value").asText()));
        // Entry 1 is the time, whose text depends on the slot, so it is removed and the slot is
        // compared separately.
        values.remove(1);
        return values.toString();
    }
}
