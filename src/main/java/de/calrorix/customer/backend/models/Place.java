/*
 * Data holders that Jackson fills from an autocomplete answer. Wrapper takes the predictions
 * array, and each element becomes a Place. The getter and setter names keep the underscore, so
 * they bind the JSON keys place_id and description. Keys not declared here are dropped instead of
 * failing the parse.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One Google Places autocomplete prediction. Its place_id loads the details (GoogleMerchant).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Place {
    private String place_id;
    private String description;

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Matches an autocomplete response: {"predictions": [...], "status": ...}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * Stays null when the answer has no predictions key, so a caller that iterates it must
         * check for null first.
         */
        private List<Place> predictions;

        public List<Place> getPredictions() {
            return predictions;
        }

        public void setPredictions(List<Place> predictions) {
            this.predictions = predictions;
        }
    }
}
