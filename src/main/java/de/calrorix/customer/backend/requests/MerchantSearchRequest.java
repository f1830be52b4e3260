/*
 * Runs a paged merchant search without a user token, asking only for the short merchant fields.
 * Results are cached under the search and page number for a day. The whole decorator body is
 * returned as it came.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import com.octo.android.robospice.persistence.DurationInMillis;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.MerchantsSearchDecorator;
import de.calrorix.customer.backend.models.Search;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class MerchantSearchRequest extends CacheableRequest<MerchantsSearchDecorator> {
    /**
     * This is the page size passed to the search URL. It is public and not final, so a change
     * affects every later search.
     */
    public static int MERCHANT_SEARCH_RESULTS = 20;
    private int page;
    private Context ctx;
    private Search search;

    public MerchantSearchRequest(Context ctx, Search search, int page) {
        super(MerchantsSearchDecorator.class);
        this.page = page;
        this.ctx = ctx;
        this.search = search;
    }

    @Override
    public MerchantsSearchDecorator loadDataFromNetwork() throws Exception {
        String url = Backend.buildSearchURL(this.search, this.page,
                MERCHANT_SEARCH_RESULTS);
        // These are the plain headers, without the token that the merchant detail and feedback
        // requests add.
        HttpHeaders headers = Backend.buildHTTPHeaders();

        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class)
                .build();

        HttpEntity<Void> requestEntity = new HttpEntity<Void>(headers);
        ResponseEntity<MerchantsSearchDecorator> resEntity = getRestTemplate().exchange(URI.create(url), HttpMethod.GET, requestEntity, MerchantsSearchDecorator.class);
        return resEntity.getBody();
    }

    @Override
    public Object createCacheKey() {
        // The key depends on Search.toString(). For example, page 2 gives "search.<search
        // text>.2". Two searches whose toString() is equal share a cache entry.
        return "search."+search+"."+page;
    }

    @Override
    public long createCacheDuration() {
        // One day, so repeating the same search and page within that time can be served from the
        // cache.
        return DurationInMillis.ONE_DAY;
    }
}
