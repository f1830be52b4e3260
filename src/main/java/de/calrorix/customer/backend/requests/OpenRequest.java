/*
 * Fetches a merchant's current open state without a token. Its validity is stamped from the
 * response's Expires header. It is keyed per merchant for caching, with a zero cache duration.
 */
package de.calrorix.customer.backend.requests;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Open;

import org.joda.time.DateTime;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class OpenRequest extends CacheableRequest<Open> {
    private String merchant_id;

    public OpenRequest(String merchant_id) {
        super(Open.class);
        this.merchant_id = merchant_id;
    }

    @Override
    public Open loadDataFromNetwork() throws Exception {
        final String url = Backend.buildOpenURL(merchant_id);

        HttpEntity<Void> requestEntity = new HttpEntity<Void>(Backend.buildHTTPHeaders());

        ResponseEntity<Open.Wrapper> resEntity = getRestTemplate().exchange(url, HttpMethod.GET, requestEntity, Open.Wrapper.class);
        // A missing body throws a NullPointerException here, before the expiry is set.
        Open result = resEntity.getBody().getOpen();
        // The Expires header, in milliseconds since the epoch, becomes the time until which the
        // open state holds.
        result.setUntil(new DateTime(resEntity.getHeaders().getExpires()));
        return result;
    }


    @Override
    public Object createCacheKey() {
        // For example, merchant "42" gives "open.42", one entry per merchant.
        return "open."+merchant_id;
    }

    @Override
    public long createCacheDuration() {
        // Zero milliseconds. Unlike the one-day search cache, no stored result is young enough to
        // fall within this duration.
        return 0;
    }
}
