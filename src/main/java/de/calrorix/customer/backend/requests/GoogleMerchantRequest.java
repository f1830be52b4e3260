/*
 * Fetches place details for one place ID and returns the result from GoogleMerchant.Wrapper.
 * Unlike the other requests it adds no custom headers and calls getForObject with the URL alone.
 */
package de.calrorix.customer.backend.requests;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.GoogleMerchant;

public class GoogleMerchantRequest extends MockableRequest<GoogleMerchant>{
    private String placeID;

    public GoogleMerchantRequest(String placeID) {
        super(GoogleMerchant.class);
        this.placeID = placeID;
    }

    @Override
    public GoogleMerchant loadDataFromNetwork() throws Exception {
        final String url = Backend.buildPlaceDetailURL(placeID);
        return getRestTemplate().getForObject(url, GoogleMerchant.Wrapper.class).getResult();
    }
}
