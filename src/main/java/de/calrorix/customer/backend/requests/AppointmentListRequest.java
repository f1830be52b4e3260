/*
 * Loads the appointment list with a GET as one AppointmentPage and returns the page body as it
 * arrives, with no wrapper to unpack. As a CacheableRequest it also supplies a cache key and a
 * cache duration, which whatever runs the request can read alongside loadDataFromNetwork.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.helpers.Helpers;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

    public class AppointmentListRequest extends CacheableRequest<Appointment.AppointmentPage> {
        private Context ctx;

        @Override
        public Object createCacheKey() {
            return "request_app_list";
        }

        @Override
        public long createCacheDuration() {
            return 0;
        }

        public AppointmentListRequest(Context ctx) {
            super(Appointment.AppointmentPage.class);

            this.ctx = ctx;
        }

        @Override
        public Appointment.AppointmentPage loadDataFromNetwork() throws Exception {
            final String url = Backend.buildAppointmentListURL(Helpers.getImageSize(ctx), Helpers.getAppointmentImageSize(ctx));
            HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
            // Appointments are registered as FULL but their merchants only as SMALL, whereas the
            // detail request registers both as FULL.
            new RequestHeaderBuilder.Builder(headers).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Appointment.class).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class).build();
            HttpEntity<Void> requestEntity = new HttpEntity<>(headers);

            RestTemplate restTemplate = getRestTemplate();
            return restTemplate.exchange(url, HttpMethod.GET, requestEntity, Appointment.AppointmentPage.class).getBody();
        }
    }
