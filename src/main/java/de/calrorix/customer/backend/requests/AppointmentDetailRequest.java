/*
 * Fetches one appointment by ID with a GET and returns it unwrapped from Appointment.Wrapper. The
 * steps run in order: build the URL, build headers from the Context, extend them through
 * RequestHeaderBuilder, then exchange through the RestTemplate from getRestTemplate.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class AppointmentDetailRequest extends MockableRequest<Appointment> {
    private Context ctx;
    private String id;

    public AppointmentDetailRequest(Context ctx, String id) {
        super(Appointment.class);

        this.ctx = ctx;
        this.id = id;
    }

    @Override
    public Appointment loadDataFromNetwork() throws Exception {
        // Unlike the accept and cancel requests, only the ID goes into this URL, with no image
        // sizes.
        final String url = Backend.buildAppointmentDetailURL(id);
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        // Appointment and Merchant are both registered with NEEDED_TYPE.FULL on one builder, so
        // this request carries both entries in its headers.
        new RequestHeaderBuilder.Builder(headers).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Appointment.class).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Merchant.class).build();
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity, Appointment.Wrapper.class).getBody().getAppointment();
    }
}
