/*
 * Performs one bookable-date HTTP call on its own thread and reports back on the Android main
 * thread through a ManualRequestListener. run builds a new RestTemplate with extra converters,
 * then branches on the method string. POST and PUT send the value map as the body, while GET and
 * DELETE put it into the query string. In both branches a non-null BookableDate.Page has
 * createDayAfterDayHashMap called on it before it is handed to the listener as success; otherwise
 * the listener gets a failure.
 */
package de.calrorix.customer.backend.requests;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.datatype.joda.JodaModule;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.BookableDate;
import de.calrorix.customer.interfaces.ManualRequestListener;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The work runs on a new thread only when this is started; calling run directly would do the
 * network call on the caller's thread.
 */
public class BookableDateRequest extends Thread {
    private String url;
    private Map<String, String> values;
    private ManualRequestListener<BookableDate.Page> listener;
    /**
     * The method is compared case-insensitively: "get" and "delete" choose the query-string
     * branch, "post" chooses POST, and any other value, null included, is sent as PUT.
     */
    private String method;

    public BookableDateRequest(String method, String url, Map<String, String> values, ManualRequestListener<BookableDate.Page> listener) {
        this.url = url;
        this.method = method;
        this.values = values;
        this.listener = listener;
    }

    @Override
    public void run() {

        // Both branches post the listener call through this handler, so the listener always runs
        // on the main looper, never on this worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        BookableDate.Page result = null;
        Exception thrownException = null;

        RestTemplate restTemplate = new RestTemplate();

        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();

        List<HttpMessageConverter<?>> listHttpMessageConverters = restTemplate.getMessageConverters();

        // The Joda module lets this JSON converter's ObjectMapper map Joda date-time types in the
        // page.
        jsonConverter.getObjectMapper().registerModule(new JodaModule());
        listHttpMessageConverters.add(jsonConverter);
        listHttpMessageConverters.add(formHttpMessageConverter);
        listHttpMessageConverters.add(stringHttpMessageConverter);
        restTemplate.setMessageConverters(listHttpMessageConverters);

        if (!"get".equalsIgnoreCase(method) && !"delete".equalsIgnoreCase(method)) {

            // The value map becomes the request body, and its encoding depends on which converter
            // in the list accepts a Map.
            HttpEntity<Map<String, String>> requestEntity = new HttpEntity<Map<String, String>>(values, Backend.buildHTTPHeaders());

            try {
                result = restTemplate.exchange(
                        url,
                        "post".equalsIgnoreCase(method) ? HttpMethod.POST : HttpMethod.PUT,
                        requestEntity,
                        BookableDate.Page.class
                ).getBody();
            } catch (Exception e) {
                thrownException = e;
            }
            if (result != null) result.createDayAfterDayHashMap();

            final BookableDate.Page finalResult = result;
            final Exception finalThrownException = thrownException;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null result counts as failure even when nothing was thrown, for example
                    // with an empty body, and then the listener receives a null exception.
                    if (finalResult == null) {
                        listener.onRequestFailure(finalThrownException);
                    } else {
                        listener.onRequestSuccess(finalResult);
                    }
                }
            });
        } else {
            HttpEntity<Void> requestEntity = new HttpEntity<Void>(Backend.buildHTTPHeaders());
            String nameValuePairs = "";
            boolean isFirst = true;

            // Keys and values are appended URL-encoded, in map order. For example, {a=1, b=2}
            // gives "?a=1&b=2". A null map adds nothing, but an empty map still adds a lone "?".
            if (values != null) {
                for (String key : values.keySet()) {
                    if (!isFirst) {
                        nameValuePairs += "&";
                    }
                    nameValuePairs += Uri.encode(key) + "=" + Uri.encode(values.get(key));
                    isFirst = false;
                }

                nameValuePairs = "?" + nameValuePairs;
            }

            String finalUrl = url + nameValuePairs;

            // The finished string is passed as a URI because its keys and values are already
            // encoded by Uri.encode, and a String URL would be expanded and encoded again by the
            // template. A malformed string makes URI.create throw inside this try, so it is
            // reported as a failure.
            try {
                result = restTemplate.exchange(
                        URI.create(finalUrl),
                        method.equalsIgnoreCase("get") ? HttpMethod.GET : HttpMethod.DELETE,
                        requestEntity,
                        BookableDate.Page.class
                ).getBody();
            } catch (Exception e) {
                thrownException = e;
            }
            if (result != null) result.createDayAfterDayHashMap();
            final BookableDate.Page finalResult = result;
            final Exception finalThrownException = thrownException;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalResult == null) {
                        listener.onRequestFailure(finalThrownException);
                    } else {
                        listener.onRequestSuccess(finalResult);
                    }
                }
            });
        }
    }
}
