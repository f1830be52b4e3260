/*
 * POSTs one feedback's comment and positive flag to a URL keyed by its ID and returns the Feedback
 * from the response wrapper. Only those two fields are copied into a Feedback.Data body; the rest
 * of the Feedback object is used just for its ID.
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

public class GiveFeedbackRequest extends MockableRequest<Feedback> {
    private final Context ctx;
    private final Feedback feedback;

    public GiveFeedbackRequest(Context ctx, Feedback feedback) {
        super(Feedback.class);
        this.ctx = ctx;
        this.feedback = feedback;
    }

    @Override
    public Feedback loadDataFromNetwork() throws Exception {
        String url = Backend.buildGiveFeedbackURL(feedback.getId());
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        Feedback.Data data = new Feedback.Data();
        data.setComment(feedback.getComment());
        // The boolean is sent as the string "true" or "false", since Data takes it as a String.
        data.setPositive(feedback.isPositive() ? "true" : "false");
        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Feedback.class)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.SMALL, Merchant.class)
                .build();

        HttpEntity<Feedback.Data> requestEntity = new HttpEntity<>(data, headers);
        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, Feedback.Wrapper.class)
                .getBody().getFeedback();
    }
}
