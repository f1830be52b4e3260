/*
 * Represents feedback about a merchant, with its array of key/value actions, and the wrappers used
 * to bind it. Feedback and FeedbackPage are read from JSON with unknown properties ignored.
 * Wrapper and Data leave null fields out when serialized. Every Feedback field is tagged
 * SmallRequest.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.calrorix.customer.backend.annotations.SmallRequest;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feedback implements Serializable {

    /**
     * The annotation is kept at runtime, so code that sends Pojos can find these tags by
     * reflection.
     */
    @SmallRequest
    private String id;
    @SmallRequest
    private Merchant merchant_profile;
    @SmallRequest
    private boolean positive;
    @SmallRequest
    private String comment;
    @SmallRequest
    private KeyValue[] actions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public KeyValue[] getActions() {
        return actions;
    }

    public void setActions(KeyValue[] actions) {
        this.actions = actions;
    }

    /**
     * Searches the actions by key, ignoring case. It returns false for a null key or a null or
     * empty actions array. With keys "Reply" and "Call", containsAction("reply") is true. Each
     * action's getKey() must be non-null, since it is dereferenced.
     */
    public boolean containsAction(String key) {

        boolean found = false;

        if (actions != null && actions.length != 0 && key != null) {
            for (int i = 0; i < actions.length; i++) {
                KeyValue kv = actions[i];
                if (kv.getKey().equalsIgnoreCase(key)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public Merchant getMerchant_profile() {
        return merchant_profile;
    }

    public void setMerchant_profile(Merchant merchant_profile) {
        this.merchant_profile = merchant_profile;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FeedbackPage implements Serializable {
        private Feedbacks feedbacks;

        public Feedbacks getFeedbacks() {
            return feedbacks;
        }

        public void setFeedbacks(Feedbacks feedbacks) {
            this.feedbacks = feedbacks;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * Left out of the output when null, so an empty Wrapper serializes as {}.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private Feedback feedback;

        public Feedback getFeedback() {
            return feedback;
        }

        public void setFeedback(Feedback feedback) {
            this.feedback = feedback;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        /**
         * Here positive is a String, unlike Feedback's boolean; like the other two fields, it is
         * omitted from the output when null.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private String positive;
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private String comment;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private String feedback_id;



        public Data() {
        }

        /**
         * Leaves feedback_id null, so it is omitted when serialized.
         */
        public Data(String positive, String comment) {
            this.positive = positive;
            this.comment = comment;
        }

        public String getPositive() {
            return positive;
        }

        public void setPositive(String positive) {
            this.positive = positive;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }

    /**
     * A named list subclass, so FeedbackPage's feedbacks bind as Feedback elements.
     */
    public static class Feedbacks extends ArrayList<Feedback> {
    }

}
