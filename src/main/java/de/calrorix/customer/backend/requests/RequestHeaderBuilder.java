/*
 * Turns model classes into two JSON request headers. attribute_filters lists which fields of each
 * class the backend should return. attribute_options carries per-class settings, which exist only
 * for Merchant, as image and logo sizes. Requests chain addHeader for each class they need, then
 * call build(), which writes both headers into the HttpHeaders they passed in.
 */
package de.calrorix.customer.backend.requests;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.calrorix.customer.backend.annotations.SmallRequest;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Customer;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Service;
import de.calrorix.customer.helpers.Helpers;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;

public class RequestHeaderBuilder {


    public enum NEEDED_TYPE {
        FULL, SMALL
    }


    /**
     * These five classes are the only ones with a JSON key. Any other class, or null, gives null,
     * and addHeader then adds nothing for it.
     */
    private static String getNameForClass(Class clazz) {
        if (clazz != null) {
            if (clazz.equals(Merchant.class)) return "merchant_profile";
            if (clazz.equals(Service.class)) return "service";
            if (clazz.equals(Appointment.class)) return "appointment";
            if (clazz.equals(Customer.class)) return "customer";
            if (clazz.equals(Feedback.class)) return "feedback";
        }
        return null;
    }

    private static void addRequestHeadersFromClass(NEEDED_TYPE type, Class clazz, JSONObject jsonHeader) {
        String type_name = getNameForClass(clazz);
        if (type_name != null && clazz != null) {
            List<String> properties = new LinkedList<String>();
            // getDeclaredFields covers only fields declared on the class itself, not inherited
            // ones. The order of the names follows reflection, not the source.
            for (Field field : clazz.getDeclaredFields()) {
                SmallRequest smallRequestAnnotation = field.getAnnotation(SmallRequest.class);
                JsonIgnore jsonIgnore = field.getAnnotation(JsonIgnore.class);
                // A field is left out when it carries @JsonIgnore with value true. For example, a
                // Merchant field marked @SmallRequest and not ignored is listed for both FULL and
                // SMALL. An unmarked field is listed only for FULL.
                if((jsonIgnore == null || jsonIgnore.value() == false) &&
                        (type == NEEDED_TYPE.FULL || (type == NEEDED_TYPE.SMALL && smallRequestAnnotation != null))) {
                    properties.add(field.getName());
                }
            }
            try {
                // put replaces any earlier entry, so adding the same class twice keeps only the
                // last type.
                jsonHeader.put(type_name, new JSONArray(properties));
            } catch (JSONException e) {
                Log.e("RequestHeaderBuilder", "Error building request!");
            }
        }
    }

    private static void addRequestOptionsFromClass(Context ctx, Class clazz, JSONObject jsonOptions) {
        if(ctx != null && clazz != null) {
            // Only Merchant has options. For the other classes, and when ctx is null, nothing is
            // added.
            if(clazz.equals(Merchant.class)) {
                try {
                    JSONObject opt = new JSONObject();
                    opt.put("image_size", Helpers.getImageSize(ctx));
                    opt.put("logo_size", Helpers.getLogoSize(ctx));
                    jsonOptions.put("merchant_profile", opt);
                } catch (JSONException e) {
                    Log.e("RequestHeaderBuilder", "Error building Options");
                }
            }
        }
    }


    public static class Builder {
        /**
         * These collect one entry per class across addHeader calls, until build() serialises them.
         */
        private JSONObject jsonHeader = new JSONObject();
        private JSONObject jsonOptions = new JSONObject();
        private HttpHeaders headers;

        public Builder(HttpHeaders headers) {
            this.headers = headers;
        }

        public Builder addHeader(Context ctx, NEEDED_TYPE type, Class clazz) {
            addRequestHeadersFromClass(type, clazz, jsonHeader);
            addRequestOptionsFromClass(ctx, clazz, jsonOptions);
            return this;
        }

        /**
         * HttpHeaders.add appends values, so calling build() twice sends each header twice. With
         * no Merchant added, attribute_options is sent as "{}".
         */
        public HttpHeaders build() {
            headers.add("attribute_filters", jsonHeader.toString());
            headers.add("attribute_options", jsonOptions.toString());
            return headers;
        }
    }
}
