/*
 * POSTs a Customer.Constructor holding the Urban Airship push channel ID to the create-customer
 * URL and returns the Customer from the response wrapper. The channel ID is read when the request
 * runs rather than when it is built, and the request stops before any network call if the ID is
 * not yet available.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import com.urbanairship.UAirship;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Customer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class CreateCustomerRequest extends MockableRequest<Customer> {
    private Context ctx;

    public CreateCustomerRequest(Context ctx) {
        super(Customer.class);

        this.ctx = ctx;

    }

    @Override
    public Customer loadDataFromNetwork() throws Exception {
        Customer.Constructor constructor = new Customer.Constructor();
        constructor.setDevice_token(UAirship.shared().getPushManager().getChannelId());
        // A null channel ID throws a RuntimeException here, before any headers are built or any
        // call is made, so no customer is posted without a device token.
        if (constructor.getDevice_token() == null) {
            throw new RuntimeException("DeviceToken still null");
        }

        HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
        new RequestHeaderBuilder.Builder(headers).addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Customer.class).build();
        HttpEntity<Customer.Constructor> requestEntity = new HttpEntity<>(constructor, headers);
        RestTemplate restTemplate = getRestTemplate();
        final String url = Backend.buildCreateCustomerURL();
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, Customer.Wrapper.class).getBody().getCustomer();
    }
}
