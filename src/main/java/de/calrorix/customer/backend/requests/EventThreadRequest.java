/*
 * GETs the event threads and returns them from the EventThread.Wrapper reply. It extends
 * SpringAndroidSpiceRequest directly, so RoboSpice runs loadDataFromNetwork in the background and
 * provides the RestTemplate. Only the Context is held, because the URL takes no arguments.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.EventThread;
import de.calrorix.customer.backend.models.Merchant;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class EventThreadRequest extends SpringAndroidSpiceRequest<EventThread.EventThreads> {
    private Context ctx;

    public EventThreadRequest(Context ctx) {
        super(EventThread.EventThreads.class);

        this.ctx = ctx;
    }

    @Override
    public EventThread.EventThreads loadDataFromNetwork() throws Exception {
        final String url = Backend.buildEventThreadURL();
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        // Only Merchant is registered here, with NEEDED_TYPE.SMALL; the event-thread type gets no
        // entry.
        new RequestHeaderBuilder.Builder(headers).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class).build();
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity, EventThread.Wrapper.class).getBody().getEvent_threads();
    }
}
