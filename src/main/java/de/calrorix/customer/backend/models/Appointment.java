/*
 * Jackson models for appointment responses: Appointment holds one appointment with its details,
 * attachments, actions and merchant, Wrapper unwraps a single "appointment" object, and
 * AppointmentPage with the Appointments list unwraps an "appointments" array. Property names come
 * from the snake_case getters and setters, so each one must match the server's JSON key exactly;
 * renaming an accessor changes the key it reads. Unknown keys are ignored at every level, so extra
 * server fields do not fail parsing.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A booked appointment with its merchant. accepted and action_required_by_customer are Boolean
 * wrappers: null means the server has not decided yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Appointment implements Serializable {
    /**
     * Any key missing from the JSON leaves its field null, including the lists below.
     */
    private String id;
    /**
     * Parsed into a Joda DateTime, which is itself Serializable, as Appointment's own Serializable
     * needs.
     */
    private DateTime datetime;
    private String headline;
    private String subheadline;
    private Boolean accepted;
    private Boolean action_required_by_customer;
    /**
     * KeyValue, Attachment, KeyLabelValue and Merchant are all declared Serializable, so these
     * element types do not block serializing a cached AppointmentPage.
     */
    private List<KeyValue> details;
    private List<Attachment> attachments_info;
    private List<KeyLabelValue> actions;
    private String ics;
    /**
     * The full profile of the appointment's merchant, read from the key "merchant_profile", the
     * same key Merchant.Wrapper reads.
     */
    private Merchant merchant_profile;
    /**
     * Only set in a rejected wizard submit: parameter name to its error messages.
     */
    private DynamicPojo<Error> errors;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DateTime getDatetime() {
        return datetime;
    }

    public void setDatetime(DateTime datetime) {
        this.datetime = datetime;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubheadline() {
        return subheadline;
    }

    public void setSubheadline(String subheadline) {
        this.subheadline = subheadline;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public Boolean getAction_required_by_customer() {
        return action_required_by_customer;
    }

    public void setAction_required_by_customer(Boolean action_required_by_customer) {
        this.action_required_by_customer = action_required_by_customer;
    }

    public List<KeyValue> getDetails() {
        return details;
    }

    public void setDetails(List<KeyValue> details) {
        this.details = details;
    }

    public List<Attachment> getAttachments_info() {
        return attachments_info;
    }

    public void setAttachments_info(List<Attachment> attachments_info) {
        this.attachments_info = attachments_info;
    }

    public List<KeyLabelValue> getActions() {
        return actions;
    }

    public void setActions(List<KeyLabelValue> actions) {
        this.actions = actions;
    }

    public String getIcs() {
        return ics;
    }

    public void setIcs(String ics) {
        this.ics = ics;
    }

    public Merchant getMerchant_profile() {
        return merchant_profile;
    }

    public void setMerchant_profile(Merchant merchant_profile) {
        this.merchant_profile = merchant_profile;
    }

    public DynamicPojo<Error> getErrors() {
        return errors;
    }

    public void setErrors(DynamicPojo<Error> errors) {
        this.errors = errors;
    }

    /**
     * Matches a body of the form {"appointment": {...}}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * Null when the body has no "appointment" key, since Jackson then never calls the setter.
         */
        private Appointment appointment;

        public Appointment getAppointment() {
            return appointment;
        }

        public void setAppointment(Appointment appointment) {
            this.appointment = appointment;
        }
    }

    /**
     * Matches a body of the form {"appointments": [...]}. Serializable because the list is cached.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppointmentPage implements Serializable {
        /**
         * Null when the body lacks "appointments"; an empty array gives an empty list.
         */
        private Appointments appointments;

        public Appointments getAppointments() {
            return appointments;
        }

        public void setAppointments(Appointments appointments) {
            this.appointments = appointments;
        }
    }

    /**
     * The named subclass gives Jackson a concrete element type for the list.
     */
    public static class Appointments extends ArrayList<Appointment> {
    }
}
