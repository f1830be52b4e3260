/*
 * Fetches place suggestions for a typed text on its own thread, then hands the result to the
 * listener on the Android main thread. The work is all in run(), so the request must be started
 * with start() for the network call to stay off the caller's thread. A Place.Wrapper body counts
 * as success; an exception or an empty body is reported as failure.
 */
package de.calrorix.customer.backend.requests;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.datatype.joda.JodaModule;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.interfaces.ManualRequestListener;

import java.net.URI;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class LocationAutocompleteRequest extends Thread {
    private String text;
    private ManualRequestListener<Place.Wrapper> listener;

    public LocationAutocompleteRequest(String text, ManualRequestListener<Place.Wrapper> listener) {
        this.text = text;
        this.listener = listener;
    }

    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Exception ex = null;
        RestTemplate restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter mapper = new MappingJackson2HttpMessageConverter();
        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        // This is the template's own converter list, so the three converters below are appended
        // after its defaults, and those defaults get the first chance to read the response.
        List<HttpMessageConverter<?>> converters = restTemplate.getMessageConverters();
        // The Joda module lets Jackson read Joda date and time types.
        mapper.getObjectMapper().registerModule(new JodaModule());

        converters.add(mapper);
        converters.add(formHttpMessageConverter);
        converters.add(stringHttpMessageConverter);

        restTemplate.setMessageConverters(converters);
        // Backend builds the full URL from the raw text; URI.create below throws on an invalid
        // URL, and that exception is caught like a network error.
        String url = Backend.buildLocationAutocompleteURL(text);
        Place.Wrapper result = null;
        try {
            ResponseEntity<Place.Wrapper> resEntity = restTemplate.exchange(URI.create(url), HttpMethod.GET, null, Place.Wrapper.class);
            result = resEntity.getBody();
        } catch (Exception e) {
            ex = e;
        }

        final Place.Wrapper finalResult = result;
        final Exception finalEx = ex;
        // Posting to the main looper means both callbacks run on the UI thread, after this
        // thread's work is done.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null result covers two cases: an exception, and a response without a body. In
                // the second case finalEx is still null, so onRequestFailure receives null.
                if (finalResult == null) {
                    listener.onRequestFailure(finalEx);
                } else {
                    listener.onRequestSuccess(finalResult);
                }
            }
        });
    }
}
