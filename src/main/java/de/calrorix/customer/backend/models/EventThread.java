/*
 * Binds a list of threads, each pairing a merchant profile with its last event, from a body that
 * holds them under the "event_threads" key.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A thread of events with a merchant, summarized by its last event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventThread {

    private Merchant merchant_profile;
    /**
     * Bound as an Event, so its unknown properties are ignored as well.
     */
    private Event last_event;

    public Merchant getMerchant_profile() {
        return merchant_profile;
    }

    public void setMerchant_profile(Merchant merchant_profile) {
        this.merchant_profile = merchant_profile;
    }

    public Event getLast_event() {
        return last_event;
    }

    public void setLast_event(Event last_event) {
        this.last_event = last_event;
    }

    public static class EventThreads extends ArrayList<EventThread> {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * The private constructor keeps other code from creating a Wrapper. Jackson can still
         * instantiate it, because it makes a private no-argument constructor accessible.
         */
        private Wrapper() {
        }

        private EventThreads event_threads;

        public EventThreads getEvent_threads() {
            return event_threads;
        }

        public void setEvent_threads(EventThreads event_threads) {
            this.event_threads = event_threads;
        }
    }

}
