/*
 * Sends a POST to the cancel-appointment URL for one appointment ID and returns the Appointment
 * unwrapped from the response. It extends SpringAndroidSpiceRequest directly, so RoboSpice calls
 * loadDataFromNetwork in the background and provides the RestTemplate.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.helpers.Helpers;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class CancelAppointmentRequest extends SpringAndroidSpiceRequest<Appointment> {
    private String id;
    private Context ctx;

    public CancelAppointmentRequest(Context ctx, String appointmentID) {
        super(Appointment.class);

        this.id = appointmentID;
        this.ctx = ctx;
    }

    @Override
    public Appointment loadDataFromNetwork() throws Exception {

        // The ID and both image sizes go into the URL; the sizes are read from the Context when
        // the request runs, not when it is built. The request carries no body.
        final String url = Backend.buildCancelAppointmentURL(id, Helpers.getImageSize(ctx), Helpers.getAppointmentImageSize(ctx));
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        new RequestHeaderBuilder.Builder(headers).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Appointment.class).build();
        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

        RestTemplate restTemplate = getRestTemplate();
        // Only the URL differs from the accept request; the reply is read the same way, as
        // Appointment.Wrapper.
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, Appointment.Wrapper.class).getBody().getAppointment();
    }
}
