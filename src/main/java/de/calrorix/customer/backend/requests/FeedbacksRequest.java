/*
 * GETs the requested-feedback list and returns the Feedbacks collection taken from the
 * FeedbackPage reply. Headers start from buildHttpHeadersWithToken and then get Feedback at FULL
 * and Merchant at SMALL through RequestHeaderBuilder. The give and ignore feedback requests use
 * the same pair of entries.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.Merchant;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class FeedbacksRequest extends MockableRequest<Feedback.Feedbacks> {
    private final Context ctx;

    public FeedbacksRequest(Context ctx) {
        super(Feedback.Feedbacks.class);
        this.ctx = ctx;
    }

    @Override
    public Feedback.Feedbacks loadDataFromNetwork() throws Exception {
        String url = Backend.buildRequestedFeedbackURL();
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Feedback.class)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class)
                .build();

        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);
        RestTemplate restTemplate = getRestTemplate();
        // The page object is discarded after getFeedbacks, so callers receive only the collection,
        // not the rest of the page.
        return restTemplate.exchange(url, HttpMethod.GET, requestEntity, Feedback.FeedbackPage.class)
                .getBody().getFeedbacks();
    }
}
