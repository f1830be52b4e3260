/*
 * Sends the email and password as a Customer.Authentication body in a POST to the authenticate URL
 * and returns the Customer from the response wrapper. No Context is held, so the headers come from
 * Backend.buildHTTPHeaders rather than the token-based builder, and RequestHeaderBuilder is called
 * with a null Context.
 */
package de.calrorix.customer.backend.requests;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Customer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class AuthenticateRequest extends MockableRequest<Customer> {
    private String email;
    private String password;
    private String pushToken;

    public AuthenticateRequest(String email, String password, String pushToken) {
        super(Customer.class);

        this.email = email;
        this.password = password;
        this.pushToken = pushToken;

    }

    @Override
    public Customer loadDataFromNetwork() throws Exception {
        final String url = Backend.buildMeAuthenticateURL();
        Customer.Authentication loginData = new Customer.Authentication(email, password);
        HttpHeaders headers = Backend.buildHTTPHeaders();
        new RequestHeaderBuilder.Builder(headers).addHeader(null, RequestHeaderBuilder.NEEDED_TYPE.FULL, Customer.class).build();
        // The body and headers are combined into one entity, so the credentials travel in the POST
        // body rather than in the URL.
        HttpEntity<Customer.Authentication> requestEntity = new HttpEntity<>(loginData, headers);
        RestTemplate restTemplate = getRestTemplate();
        return restTemplate.exchange(url, HttpMethod.POST, requestEntity, Customer.Wrapper.class).getBody().getCustomer();
    }
}
