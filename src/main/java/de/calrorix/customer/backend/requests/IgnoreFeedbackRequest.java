/*
 * POSTs to the ignore-feedback URL for one feedback ID with no body and returns the reply as a
 * plain String instead of mapping it to a model. Its headers get the same Feedback FULL and
 * Merchant SMALL entries as the other feedback requests.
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

public class IgnoreFeedbackRequest extends MockableRequest<String> {
    private final Context ctx;
    private final String feedback_id;

    public IgnoreFeedbackRequest(Context ctx, String feedback_id) {
        super(String.class);
        this.ctx = ctx;
        this.feedback_id = feedback_id;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        String url = Backend.buildIgnoreFeedbackURL(feedback_id);
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Feedback.class)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class)
                .build();

        HttpEntity<Void> requestEntity = new HttpEntity<>(headers);
        RestTemplate restTemplate = getRestTemplate();
        // Reading the body as String.class returns the reply unparsed, so callers decide what it
        // means.
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class)
                .getBody();
    }
}
