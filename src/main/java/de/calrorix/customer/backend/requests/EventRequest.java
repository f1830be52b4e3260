/*
 * GETs the event page for one merchant ID and returns its Events collection rather than the page
 * itself. No RequestHeaderBuilder entries are added, so only the headers from
 * buildHttpHeadersWithToken go with the request.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Event;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

public class EventRequest extends MockableRequest<Event.Events> {
    private Context ctx;
    private String merchantID;

    public EventRequest(Context ctx, String merchantID) {
        super(Event.Events.class);

        this.ctx = ctx;
        this.merchantID = merchantID;
    }

    @Override
    public Event.Events loadDataFromNetwork() throws Exception {
        final String url = Backend.buildEventURL(merchantID);
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        // The reply is read as Event.EventPage and only getEvents is returned, so the rest of the
        // page is dropped.
        return getRestTemplate().exchange(url, HttpMethod.GET, requestEntity, Event.EventPage.class).getBody().getEvents();
    }
}
