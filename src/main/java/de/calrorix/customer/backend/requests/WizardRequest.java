/*
 * Loads or submits one wizard step over HTTP through the Spring RestTemplate that RoboSpice
 * supplies, returning the Wizard unwrapped from a Wizard.Wrapper body. A method of "get" (any
 * case) sends a GET whose query string is built from the values map. Any other method sends a
 * form-encoded POST of the same values, with extra headers added for Appointment and Merchant.
 * Both paths drop the customer_payment entry from the caller's map, and both send service_id and
 * customer_attachments as JSON arrays of strings. Both paths start from the token headers that
 * Backend builds.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.WrongRequestRetryPolicy;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Wizard;
import de.calrorix.customer.helpers.Helpers;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class WizardRequest extends SpringAndroidSpiceRequest<Wizard> {
    private Map<String, String> values;
    private String wizardURL;
    private Context ctx;
    private String method;

    /**
     * values may be null only for a GET, since the POST branch reads the map without a null check;
     * method is compared to "get" ignoring case, and any other value, including "post" or "put",
     * takes the POST path.
     */
    public WizardRequest(Context ctx, String method, String wizardURL, Map<String, String> values) {
        super(Wizard.class);
        this.wizardURL = wizardURL;
        this.method = method;
        this.ctx = ctx;
        this.values = values;

        setRetryPolicy(new WrongRequestRetryPolicy());
    }

    @Override
    public Wizard loadDataFromNetwork() throws Exception {
        Wizard result;
        if("get".equalsIgnoreCase(method)) {
            HttpEntity<Void> entity = new HttpEntity<Void>(Backend.buildHttpHeadersWithToken(ctx));

            // Most keys become a key={key} template that the exchange call fills from the map,
            // while the two id keys get their JSON array written straight into the URL; for
            // example {service_id:"3,5", date:"x"} gives ?service_id=["3","5"]&date={date}.
            String params = "";
            if(values != null) {
                // The entry is removed from the caller's own map, so it is also gone after this
                // request returns.
                if (values.containsKey("customer_payment")) {
                    values.remove("customer_payment");
                }
                boolean first = true;
                for (String key : values.keySet()) {
                    if (!first) params += "&";
                    // A value with no comma is still wrapped in a one-element array, so "7" is
                    // sent as ["7"] and the server always receives a list for these keys.
                    if (key.equalsIgnoreCase("service_id") || key.equalsIgnoreCase("customer_attachments")) {
                        if (Helpers.isCommaSeperatedList(values.get(key))) {
                            List<String> ids = Helpers.parseCommaSeperatedList(values.get(key));
                            JSONArray idArray = new JSONArray(ids);
                            params += key + "=" + idArray.toString();
                        } else {
                            JSONArray idArray = new JSONArray();
                            idArray.put(values.get(key));
                            params += key + "=" + idArray.toString();
                        }
                    } else if (key.equalsIgnoreCase("completed_parameters")) {
                        params += key + "={" + key + "}";
                    } else {
                        params += key + "={" + key + "}";
                    }
                    first = false;
                }
                // The "?" is added even when the map is empty, so an empty map yields the URL
                // followed by a bare "?".
                params = "?" + params;
            }

            String urlWithParam = wizardURL + params;
            ResponseEntity<Wizard.Wrapper> response;
            // The values are passed as URI variables: each {key} placeholder above, and any in
            // wizardURL, is filled from the map and encoded, so "&", "=" or braces stay in the value.
            if(values != null)  response = getRestTemplate().exchange(urlWithParam, HttpMethod.GET, entity, Wizard.Wrapper.class, values);
            else response = getRestTemplate().exchange(urlWithParam, HttpMethod.GET, entity, Wizard.Wrapper.class);

            // The response JSON is expected to hold the wizard inside a wrapper object, which
            // getWizard unpacks.
            result = response.getBody().getWizard();
        } else {
            HttpHeaders headers = Backend.buildHttpHeadersWithToken(ctx);
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            // LinkedMultiValueMap keeps the order in which keys are added, and each key here gets
            // exactly one value.
            MultiValueMap<String, String> vars = new LinkedMultiValueMap<String, String>();
            if (values.containsKey("customer_payment")) {
                values.remove("customer_payment");
            }
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase("service_id") || key.equalsIgnoreCase("customer_attachments")) {
                    if (Helpers.isCommaSeperatedList(values.get(key))) {
                        List<String> ids = Helpers.parseCommaSeperatedList(values.get(key));
                        JSONArray idArray = new JSONArray(ids);
                        vars.add(key, idArray.toString());
                    } else {
                        JSONArray idArray = new JSONArray();
                        idArray.put(values.get(key));
                        vars.add(key, idArray.toString());
                    }
                } else {
                    // Unlike the GET path, the other values are sent as they are, with no template
                    // step.
                    vars.add(key, values.get(key));
                }
            }
            // The value that build() returns is not kept, so only changes made to the headers
            // object passed in can reach the request.
            new RequestHeaderBuilder.Builder(headers)
                                    .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Appointment.class)
                                    .addHeader(ctx, RequestHeaderBuilder.NEEDED_TYPE.FULL, Merchant.class)
                                    .build();

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(vars, headers);
            // No URI variables are passed here, so wizardURL is used as given and the values
            // travel only in the form body.
            ResponseEntity<Wizard.Wrapper> response = getRestTemplate().exchange(wizardURL, HttpMethod.POST, entity, Wizard.Wrapper.class);
            result = response.getBody().getWizard();
        }

         return result;
    }

}
