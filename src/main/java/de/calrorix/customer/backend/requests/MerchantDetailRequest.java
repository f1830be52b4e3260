/*
 * Fetches one merchant profile by ID through the authenticated backend. It asks for every field of
 * the merchant and its services, sized for this device's images and logos. The merchant is
 * unwrapped from the response envelope.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Service;
import de.calrorix.customer.helpers.Helpers;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class MerchantDetailRequest extends MockableRequest<Merchant> {
    private String merchantID;
    private Context ctx;

    public MerchantDetailRequest(Context ctx, String merchantID) {
        super(Merchant.class);
        this.merchantID = merchantID;
        this.ctx = ctx;
    }

    @Override
    public Merchant loadDataFromNetwork() throws Exception {
        // Image and logo sizes go into the URL and are also sent again as attribute_options by the
        // Merchant header below.
        final String url = Backend.buildMerchantDetailURL(merchantID, Helpers.getImageSize(ctx), Helpers.getLogoSize(ctx));
        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        // build() adds the filter headers to this same headers object, so the returned value can
        // be ignored. It has to run before the HttpEntity is created.
        new RequestHeaderBuilder.Builder(headers)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Merchant.class)
                .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Service.class)
                .build();

        HttpEntity<Void> requestEntity = new HttpEntity<Void>(headers);

        ResponseEntity<Merchant.Wrapper> resEntity = getRestTemplate().exchange(url, HttpMethod.GET, requestEntity, Merchant.Wrapper.class);
        // If the body is missing, this throws a NullPointerException, which reaches the caller of
        // loadDataFromNetwork.
        return resEntity.getBody().getMerchant_profile();
    }
}
