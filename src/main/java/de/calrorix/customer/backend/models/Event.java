/*
 * Binds an event and its read flag from JSON, with wrappers for two response shapes: a single
 * event under an "event" key, and a page of events together with its meta. Unknown properties are
 * ignored, so extra fields in a response do not fail binding. The sending and error flags are
 * excluded from JSON, so they start as false on every freshly parsed event.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Serializable {

    private boolean read;

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Local state only; it is never read from or written to JSON.
     */
    @JsonIgnore
    private boolean isSending;

    @JsonIgnore
    public boolean isSending() {
        return isSending;
    }

    @JsonIgnore
    public void setSending(boolean sending) {
        isSending = sending;
    }

    @JsonIgnore
    private boolean hasError = false;

    @JsonIgnore
    public boolean hasError(){
        return hasError;
    }

    @JsonIgnore
    public void setHasError(boolean hasError){
        this.hasError = hasError;
    }

    private String content;
    private DateTime created_at;
    /**
     * Boolean wrappers stay null when their key is absent, so unboxing them needs a null check.
     */
    private Boolean sent_by_customer;
    private Boolean type_is_message;
    private String merchant_profile_id;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DateTime getCreated_at() {
        return created_at;
    }

    public void setCreated_at(DateTime created_at) {
        this.created_at = created_at;
    }

    public Boolean getSent_by_customer() {
        return sent_by_customer;
    }

    public void setSent_by_customer(Boolean sent_by_customer) {
        this.sent_by_customer = sent_by_customer;
    }

    public Boolean getType_is_message() {
        return type_is_message;
    }

    public void setType_is_message(Boolean type_is_message) {
        this.type_is_message = type_is_message;
    }

    public String getMerchant_profile_id() {
        return merchant_profile_id;
    }

    public void setMerchant_profile_id(String merchant_profile_id) {
        this.merchant_profile_id = merchant_profile_id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventPage implements Serializable {

        private Events events;

        private Meta meta;

        public Events getEvents() {
            return events;
        }

        public void setEvents(Events events) {
            this.events = events;
        }

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }
    }

    /**
     * A named subclass fixes the element type, so the list binds as Event objects.
     */
    public static class Events extends ArrayList<Event> {
    }

    /**
     * Matches a body whose "event" key holds one event.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        private Event event;

        public Event getEvent() {
            return event;
        }

        public void setEvent(Event event) {
            this.event = event;
        }
    }
}
