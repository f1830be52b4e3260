/*
 * Runs the app's request classes directly against the AppHost rule's backend and checks their
 * answers and how each call changes later ones. load gives a request the RestTemplate that
 * JsonSpiceService builds and calls loadDataFromNetwork once on the test thread. No spice service
 * caching or retrying takes part, and HTTP errors surface as exceptions. Most tests first store
 * the seeded customer's token, because the requests that need it read it from the application.
 */
package de.calrorix.customer.backend.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.util.ArrayList;
import java.util.List;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.Location;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.JsonSpiceService;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Event;
import de.calrorix.customer.backend.models.EventThread;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Open;
import de.calrorix.customer.backend.models.Search;

/** The app's backend requests, each with the RestTemplate its spice service gives it. */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost host = new AppHost();

    private static <T> T load(SpringAndroidSpiceRequest<T> request) throws Exception {
        // The request needs a RestTemplate set before loadDataFromNetwork runs; each call gets a
        // new one.
        request.setRestTemplate(new JsonSpiceService().createRestTemplate());
        return request.loadDataFromNetwork();
    }

    private static List<String> names(List<Merchant> merchants) {
        List<String> names = new ArrayList<>();
        for (Merchant merchant : merchants) {
            names.add(merchant.getName());
        }
        return names;
    }

    @Test
    public void searchPagesThroughAPlaceAndSortsByDistanceFromCoordinates() throws Exception {
        // The page size is a static field, so it is saved and restored in finally to keep other
        // tests from seeing the value 2.
        int perPage = MerchantSearchRequest.MERCHANT_SEARCH_RESULTS;
        MerchantSearchRequest.MERCHANT_SEARCH_RESULTS = 2;
        try {
            // A search by place name only, with no location and an empty query.
            Search munich = new Search(null, "München", "", false);
            List<String> first = names(load(new MerchantSearchRequest(app, munich, 1)).getMerchant_profiles());
            List<String> second = names(load(new MerchantSearchRequest(app, munich, 2)).getMerchant_profiles());
            // With 2 per page the three München results split into 2 and 1, the pages do not
            // overlap, and page 3 is empty.
            assertEquals(2, first.size());
            assertEquals(1, second.size());
            assertFalse(first.contains(second.get(0)));
            assertTrue(load(new MerchantSearchRequest(app, munich, 3)).getMerchant_profiles().isEmpty());
        } finally {
            MerchantSearchRequest.MERCHANT_SEARCH_RESULTS = perPage;
        }

        Search nearCologne = new Search(new Location(50.94f, 6.96f, 10, 0, "near_me"), null, "Friseur", true);
        // The result must lead with the nearest merchant, leave out the named one, and rise in
        // distance from the first to the second.
        List<Merchant> found = load(new MerchantSearchRequest(app, nearCologne, 1)).getMerchant_profiles();
        assertEquals("Haarwerk Ehrenfeld", found.get(0).getName());
        assertFalse(names(found).contains("Kosmetikstudio Isarblick"));
        assertTrue(found.get(0).getDistance_from_last_search() < found.get(1).getDistance_from_last_search());
    }

    @Test
    public void inTestingModeEachPageIsRecordedToItsOwnTape() throws Exception {
        Search munich = new Search(null, "München", "", false);
        // The testing flag is static, so finally turns it off again for the other tests.
        MockableRequest.setIsTesting(true);
        try {
            List<String> first = names(load(new MerchantSearchRequest(app, munich, 1)).getMerchant_profiles());
            // Even with the flag set, pages 1 and 2 must give different merchants.
            assertNotEquals(first, names(load(new MerchantSearchRequest(app, munich, 2)).getMerchant_profiles()));
        } finally {
            MockableRequest.setIsTesting(false);
        }
    }

    @Test
    public void merchantDetailCarriesServicesAndOpenHoursStayValidUntilTheirNextChange() throws Exception {
        Backend.saveAuthenticationToken(app, "token-c1");
        Merchant merchant = load(new MerchantDetailRequest(app, "m1"));
        assertEquals("Salon Lindenblatt", merchant.getName());
        // The service's wizard URL is built on Backend.baseURL.
        assertEquals(Backend.baseURL + "/services/s1/wizard", merchant.getServices().get(0).getAppointment_wizard_url());

        // Opening hours are asked for by merchant id alone; they must be valid, hold 7 entries and
        // name their merchant.
        Open open = load(new OpenRequest(merchant.getId()));
        assertTrue(open.isValid());
        assertEquals(7, open.getHours().size());
        assertEquals("m1", open.getMerchant_profile_id());

        // the detail screen also asks with a Google place id: no feedbacks, no error
        assertTrue(load(new MerchantFeedbacksRequest(app, "pl-marienplatz")).isEmpty());
    }

    @Test
    public void acceptThenCancelChangeTheAppointment() throws Exception {
        Backend.saveAuthenticationToken(app, "token-c1");
        Appointment open = null;
        // The loop keeps the last appointment whose accepted field is still null.
        for (Appointment appointment : load(new AppointmentListRequest(app)).getAppointments()) {
            if (appointment.getAccepted() == null) {
                open = appointment;
            }
        }
        assertEquals("accept", open.getActions().get(0).getKey());

        // Accepting sets accepted to true, replaces the offered actions with the single cancel,
        // and returns the merchant profile with the answer.
        Appointment accepted = load(new AcceptAppointmentRequest(app, open.getId()));
        assertEquals(Boolean.TRUE, accepted.getAccepted());
        assertEquals(1, accepted.getActions().size());
        assertEquals("cancel", accepted.getActions().get(0).getKey());
        assertEquals("Salon Lindenblatt", accepted.getMerchant_profile().getName());

        // Cancelling sets accepted to false and leaves no actions.
        Appointment cancelled = load(new CancelAppointmentRequest(app, open.getId()));
        assertEquals(Boolean.FALSE, cancelled.getAccepted());
        assertTrue(cancelled.getActions().isEmpty());
        // a retried cancel answers the same; accepting it now is refused
        assertEquals(Boolean.FALSE, load(new CancelAppointmentRequest(app, open.getId())).getAccepted());
        // The detail request confirms the stored state.
        assertEquals(Boolean.FALSE, load(new AppointmentDetailRequest(app, open.getId())).getAccepted());
        try {
            load(new AcceptAppointmentRequest(app, open.getId()));
            fail();
        } catch (HttpClientErrorException e) {
            // Accepting a cancelled appointment is answered with 422, which arrives as
            // HttpClientErrorException.
            assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, e.getStatusCode());
        }
    }

    @Test
    public void givenAndIgnoredFeedbacksLeaveTheRequestedList() throws Exception {
        Backend.saveAuthenticationToken(app, "token-c1");
        // The seeded customer has 2 requested feedbacks, each offering give and ignore.
        Feedback.Feedbacks requested = load(new FeedbacksRequest(app));
        assertEquals(2, requested.size());
        Feedback first = requested.get(0);
        assertTrue(first.containsAction("give") && first.containsAction("ignore"));

        // The rating and comment are set on the feedback object itself, which GiveFeedbackRequest
        // then sends.
        first.setPositive(true);
        first.setComment("Gerne wieder");
        Feedback given = load(new GiveFeedbackRequest(app, first));
        assertTrue(given.isPositive());
        assertEquals("Gerne wieder", given.getComment());
        // Giving takes the feedback out of the requested list: 2 become 1, and ignoring the second
        // leaves 0.
        assertEquals(1, load(new FeedbacksRequest(app)).size());

        load(new IgnoreFeedbackRequest(app, requested.get(1).getId()));
        assertTrue(load(new FeedbacksRequest(app)).isEmpty());
        // the merchant's own list keeps the given one, without actions
        Feedback kept = load(new MerchantFeedbacksRequest(app, first.getMerchant_profile().getId())).get(0);
        assertFalse(kept.containsAction("give"));
    }

    @Test
    public void aSentMessageLeadsItsThreadAndTheThreadList() throws Exception {
        Backend.saveAuthenticationToken(app, "token-c1");
        // Before sending, the thread list starts with m1, whose last event is unread.
        EventThread.EventThreads threads = load(new EventThreadRequest(app));
        assertEquals("m1", threads.get(0).getMerchant_profile().getId());
        assertFalse(threads.get(0).getLast_event().isRead());

        // A customer message to m3, stamped now so it is the newest event.
        Event message = new Event();
        message.setMerchant_profile_id("m3");
        message.setContent("Hallo, bis Freitag!");
        message.setCreated_at(DateTime.now());
        message.setSent_by_customer(true);
        message.setType_is_message(true);
        load(new CreateEventRequest(app, message));

        // A thread's events come newest first: the new message leads and is later than the one
        // after it.
        Event.Events events = load(new EventRequest(app, "m3"));
        assertEquals("Hallo, bis Freitag!", events.get(0).getContent());
        assertTrue(events.get(0).getSent_by_customer());
        assertTrue(events.get(0).getCreated_at().isAfter(events.get(1).getCreated_at()));
        // Sending moves the m3 thread to the top, with the message as its last event.
        threads = load(new EventThreadRequest(app));
        assertEquals("m3", threads.get(0).getMerchant_profile().getId());
        assertEquals("Hallo, bis Freitag!", threads.get(0).getLast_event().getContent());
    }

    @Test
    public void loginGivesTheCustomersTokenWhichTheTokenRequestsNeed() throws Exception {
        // No token is stored at first, so the token request is refused with 401.
        assertNull(Backend.getAuthenticationToken(app));
        try {
            load(new FeedbacksRequest(app));
            fail();
        } catch (HttpClientErrorException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }
        try {
            // A wrong password is refused with 401 as well.
            load(new AuthenticateRequest("kunde@example.org", "falsch", ""));
            fail();
        } catch (HttpClientErrorException e) {
            assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
        }

        String token = load(new AuthenticateRequest("kunde@example.org", "geheim123", "")).getAuthentication_token();
        assertNotNull(token);
        // Storing the token from the login answer is what lets FeedbacksRequest pass.
        Backend.saveAuthenticationToken(app, token);
        assertEquals(2, load(new FeedbacksRequest(app)).size());
    }
}
