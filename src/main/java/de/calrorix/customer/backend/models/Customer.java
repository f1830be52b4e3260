/*
 * Jackson models for the customer endpoints: Customer and its Wrapper are read from a {"customer":
 * ...} response, while Constructor and Authentication are request bodies that are written out.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The app's customer as the server returns it after registration or login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {
    /**
     * Taken from the login or registration response; the accessor names fix the JSON key
     * authentication_token.
     */
    private String authentication_token;
    private String urban_airship_alias;

    public String getAuthentication_token() {
        return authentication_token;
    }

    public void setAuthentication_token(String authentication_token) {
        this.authentication_token = authentication_token;
    }

    public String getUrban_airship_alias() {
        return urban_airship_alias;
    }

    public void setUrban_airship_alias(String urban_airship_alias) {
        this.urban_airship_alias = urban_airship_alias;
    }

    /**
     * Matches a body of the form {"customer": {...}}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        private Customer customer;

        public Customer getCustomer() {
            return customer;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }
    }

    /**
     * Body that creates a customer for this device: {"device_token": "..."}.
     */
    public static class Constructor {
        /**
         * Serialized through getDevice_token under the key device_token; a token never set is
         * written as JSON null under Jackson's default settings.
         */
        private String device_token;

        public String getDevice_token() {
            return device_token;
        }

        public void setDevice_token(String device_token) {
            this.device_token = device_token;
        }
    }

    /**
     * Login body: {"email": "...", "password": "..."}.
     */
    public static class Authentication {
        private String email;
        private String password;

        /**
         * No setters and no no-argument constructor: Jackson can write this body from the getters
         * but could not read it back without extra configuration.
         */
        public Authentication(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }
    }
}
