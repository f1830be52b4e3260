/*
 * Walks the booking wizard the way the app's screen does. It loads a merchant's wizard, fills each
 * input group's submit parameters from userValues, submits the group and takes the next group from
 * the answer. send() merges the server's parameters with the user's values, and run() sends them
 * through WizardRequest with a fresh rest template. userValues keeps its entries across steps, so
 * every later submit whose parameters name an earlier key resends that answer. The final submit
 * creates an appointment, which is checked both in the response and in the backend's stored data.
 */
package de.calrorix.customer.backend.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.backend.JsonSpiceService;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.InputGroup;
import de.calrorix.customer.backend.models.Wizard;
import de.calrorix.library.ui.helpers.DateHelpers;

@RunWith(RobolectricTestRunner.class)
public class WizardRequestTest {
    /**
     * The customer token makes the created appointment belong to customer c1, which is checked
     * against the stored record at the end.
     */
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    private Context app;
    /** What the user entered, by parameter, as WizardFragment collects it. */
    private final Map<String, String> userValues = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        // Set before each test, because run() passes it to every WizardRequest.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aBookingGoesFromTheMerchantsWizardToACreatedAppointment() throws Exception {
        // The first call passes null parameters straight to run(); only send() builds a parameter
        // map.
        Wizard wizard = run("get", host.backend.baseUrl() + "/merchant_profiles/m1/wizard", null);
        InputGroup group = wizard.getNext_input_groups().get(0);
        assertEquals("service_id", group.getId());
        assertEquals(3, group.getInputs().get(0).getService_select().getServices().size());

        // Two of the three offered services are chosen, sent as a comma-joined list of ids.
        userValues.put("service_id", "s1,s3");
        group = submit(group).getNext_input_groups().get(0);
        // The date group fetches its bookable dates with the "get" method.
        assertEquals("get", group.getInputs().get(0).getDatetime_select().getBookable_dates_method());

        // a Tuesday 09:00 at the merchant's, as DateTimeWizardView gives it
        DateTime slot = DateTime.now(DateTimeZone.forID("Europe/Berlin")).plusDays(14)
                .withDayOfWeek(DateTimeConstants.TUESDAY).withTime(9, 0, 0, 0);
        // Joda's withDayOfWeek stays inside the Monday-based ISO week, so the slot lands 9 to 15
        // days ahead. If now plus 14 days is a Monday, the slot moves one day forward; if it is a
        // Sunday, it moves five days back.
        userValues.put("datetime", DateHelpers.formatDateISO8601(slot));
        group = submit(group).getNext_input_groups().get(0);
        // After the date, the "who" group asks for the customer's details.
        assertEquals("who", group.getId());

        userValues.put("customer[first_name]", "Anna");
        userValues.put("customer[last_name]", "Berg");
        userValues.put("customer[email]", "anna.berg(at)example.org");
        userValues.put("customer[phone]", "+49 89 1234567");
        // The same group is submitted with a malformed e-mail address, so fail() is reached only
        // if the server accepts it.
        try {
            submit(group);
            fail("a malformed e-mail address was taken");
        } catch (HttpClientErrorException e) {
            // read as WizardFragment reads it
            assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JodaModule());
            // The error body has the same shape as a normal answer, and the Joda module lets any
            // date fields in it decode.
            Appointment errors = mapper.readValue(e.getResponseBodyAsString(), Wizard.Wrapper.class).getWizard().getAppointment();
            // Only the e-mail parameter may carry an error; the name and phone values were
            // accepted.
            assertEquals(Collections.singleton("customer[email]"), errors.getErrors().keySet());
        }
        // Only this value changes, and the same group is resubmitted with the other customer
        // fields still held in userValues.
        userValues.put("customer[email]", "anna.berg@example.org");
        group = submit(group).getNext_input_groups().get(0);
        assertNotNull(group.getInputs().get(0).getFile_upload());

        // The key is present with a null value, so send() sends null here instead of the server's
        // token for this parameter.
        userValues.put("customer_attachments", null); // nothing uploaded
        group = submit(group).getNext_input_groups().get(0);
        // The reminder group offers four list entries; the value sent below is typed in rather
        // than picked from the list.
        assertEquals(4, group.getInputs().get(0).getSelect().getList().size());

        userValues.put("reminder", "90"); // typed into the free-text entry
        wizard = submit(group);
        assertTrue(wizard.getNext_input_groups().isEmpty()); // the summary

        // The last submit uses the wizard's own method, URL and parameters, not those of an input
        // group.
        wizard = send(wizard.getSubmit_method(), wizard.getSubmit_url(), wizard.getSubmit_parameters());
        assertTrue(wizard.isAppointment_created());
        Appointment appointment = wizard.getAppointment();
        // isEqual compares instants, so the check holds even if the server returns the time in
        // another zone.
        assertTrue(appointment.getDatetime().isEqual(slot));
        assertEquals("Salon Lindenblatt", appointment.getMerchant_profile().getName());
        assertNull(appointment.getAccepted());
        // The ICS end is the slot plus 150 minutes, written as Berlin wall time with a TZID. The
        // slot is already in that zone, so toString yields the same digits.
        assertTrue(appointment.getIcs().contains("DTEND;TZID=Europe/Berlin:" + slot.plusMinutes(150).toString("yyyyMMdd'T'HHmmss")));
        // The newest appointment is the last entry of the backend's appointments array.
        JsonNode stored = host.backend.data.withArray("appointments").get(host.backend.data.withArray("appointments").size() - 1);
        assertEquals(appointment.getId(), stored.get("id").asText());
        assertEquals("c1", stored.get("customer_id").asText());
    }

    private Wizard submit(InputGroup group) throws Exception {
        return send(group.getSubmit_method(), group.getSubmit_url(), group.getSubmit_parameters());
    }

    /** The parameters as WizardFragment builds them: the server's token, else the user's value. */
    private Wizard send(String method, String url, Map<String, String> submitParameters) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String key : submitParameters.keySet()) {
            // completed_parameters always keeps the server's value. Any other key takes the user's
            // value whenever userValues contains it, even a null value. For example, service_id is
            // sent as "s1,s3" once it has been entered.
            boolean own = !key.equals("completed_parameters") && userValues.containsKey(key);
            params.put(key, own ? userValues.get(key) : submitParameters.get(key));
        }
        return run(method, url, params);
    }

    private Wizard run(String method, String url, Map<String, String> params) throws Exception {
        WizardRequest request = new WizardRequest(app, method, url, params);
        request.setRestTemplate(new JsonSpiceService().createRestTemplate());
        return request.loadDataFromNetwork();
    }
}
