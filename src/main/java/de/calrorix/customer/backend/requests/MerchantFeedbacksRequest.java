/*
 * Loads the feedback list for one merchant profile, using the same token-authenticated header
 * setup as the merchant detail request. The response comes back as a FeedbackPage, and only its
 * feedback collection is returned.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.Merchant;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class MerchantFeedbacksRequest extends MockableRequest<Feedback.Feedbacks> {
    private final Context ctx;
    private final String merchant_profile_id;

    public MerchantFeedbacksRequest(Context ctx, String merchant_profile_id) {
        super(Feedback.Feedbacks.class);
        this.ctx = ctx;
        this.merchant_profile_id = merchant_profile_id;
    }

    @Override
    public Feedback.Feedbacks loadDataFromNetwork() throws Exception {
        String url = Backend.buildRequestMerchantFeedbackURL(this.merchant_profile_id);
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        // FULL on Feedback asks for every field. SMALL on Merchant asks only for its fields marked
        // @SmallRequest, which keeps the merchant data inside each feedback short.
        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Feedback.class)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class)
                .build();

        HttpEntity<Void> requestEntity = new HttpEntity<Void>(headers);

        // The response type is the page wrapper, not the returned Feedbacks type, so the body is
        // unwrapped on the next line. A missing body throws a NullPointerException there.
        ResponseEntity<Feedback.FeedbackPage> resEntity = getRestTemplate().exchange(url, HttpMethod.GET, requestEntity, Feedback.FeedbackPage.class);
        return resEntity.getBody().getFeedbacks();
    }
}
