/*
 * POSTs the given Event to a create-event URL keyed by its merchant profile ID and returns the
 * Event from the response wrapper. Unlike most requests here, no RequestHeaderBuilder entries are
 * added, so only the headers from buildHttpHeadersWithToken are sent.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Event;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class CreateEventRequest extends MockableRequest<Event> {
    private Context ctx;
    private Event newEvent;

    public CreateEventRequest(Context ctx, Event newEvent) {
        super(Event.class);
        this.ctx = ctx;
        this.newEvent = newEvent;
    }

    @Override
    public Event loadDataFromNetwork() throws Exception {
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        HttpEntity<Event> requestEntity = new HttpEntity<>(newEvent, headers);
        // The URL takes its merchant profile ID from the event itself rather than from a separate
        // argument.
        final String url = Backend.buildCreateEventURL(newEvent.getMerchant_profile_id());
        return getRestTemplate().exchange(url, HttpMethod.POST, requestEntity, Event.Wrapper.class).getBody().getEvent();
    }
}
