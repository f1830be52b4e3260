/*
 * Loads the full details for a chosen Place on its own thread and passes the resulting
 * GoogleMerchant to the listener on the main thread. It follows the same order as the autocomplete
 * request: build the template, call the backend, then post either success or failure.
 */
package de.calrorix.customer.backend.requests;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.datatype.joda.JodaModule;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.interfaces.ManualRequestListener;

import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class LocationDetailRequest extends Thread {
    private Place place;
    private ManualRequestListener<GoogleMerchant> listener;

    public LocationDetailRequest(Place place, ManualRequestListener<GoogleMerchant> listener) {
        this.place = place;
        this.listener = listener;
    }

    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Exception ex = null;
        RestTemplate restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter mapper = new MappingJackson2HttpMessageConverter();
        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // The added converters go after the template's defaults, so they are consulted only if no
        // default converter can read the response.
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        mapper.getObjectMapper().registerModule(new JodaModule());

        converters.add(mapper);
        converters.add(formHttpMessageConverter);
        converters.add(stringHttpMessageConverter);

        restTemplate.setMessageConverters(converters);
        // This runs outside the try block, so a null place throws on this worker thread, and the
        // listener is never called.
        String url = Backend.buildPlaceDetailURL(place.getPlace_id());
        GoogleMerchant result = null;
        try {
            // If the body is missing, getResult() throws a NullPointerException. It is caught here
            // and reported as a failure, the same as a network error.
            result = restTemplate.getForObject(url, GoogleMerchant.Wrapper.class).getResult();
        } catch (Exception e) {
            ex = e;
        }

        final GoogleMerchant finalResult = result;
        final Exception finalEx = ex;
        // The listener gets either the unwrapped merchant or the caught exception, and in both
        // cases the call happens on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A wrapper whose result is null also lands here, with finalEx null.
                if (finalResult == null) {
                    listener.onRequestFailure(finalEx);
                } else {
                    listener.onRequestSuccess(finalResult);
                }
            }
        });
    }
}
