/*
 * Holds a merchant's opening state from JSON: whether it is open at the time at, plus its opening
 * hours per day. until is never read from or written to JSON, so it exists only after setUntil is
 * called. isValid compares until with the current time to tell whether this record has expired.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Open implements Serializable {
    private String merchant_profile_id;
    private boolean open_then;
    private List<OpeningHour> hours;
    private DateTime at;
    @JsonIgnore
    private DateTime until;

    public String getMerchant_profile_id() {
        return merchant_profile_id;
    }

    public void setMerchant_profile_id(String merchant_profile_id) {
        this.merchant_profile_id = merchant_profile_id;
    }

    public boolean isOpen_then() {
        return open_then;
    }

    public void setOpen_then(boolean open_then) {
        this.open_then = open_then;
    }

    public DateTime getAt() {
        return at;
    }

    public void setAt(DateTime at) {
        this.at = at;
    }

    @JsonIgnore
    public DateTime getUntil() {
        return until;
    }

    @JsonIgnore
    public void setUntil(DateTime until) {
        this.until = until;
    }

    public List<OpeningHour> getHours() {
        return hours;
    }

    public void setHours(List<OpeningHour> hours) {
        this.hours = hours;
    }

    @JsonIgnore
    public boolean isValid() {
        return until.isAfterNow();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OpeningHour implements Serializable {
        public String day;
        public String[] hours;
    }

    /**
     * Matches a JSON object whose "open" key holds the Open record.
     */
    public static class Wrapper implements Serializable{
        private Open open;

        public Open getOpen() {
            return open;
        }

        public void setOpen(Open open) {
            this.open = open;
        }
    }
}
