/*
 * Holds a booking wizard response from the server. It carries sections, the input groups to show
 * next, the submit method, URL and parameters, and an appointment with an appointment_created
 * flag. Each InputGroup in next_input_groups can build its own view group. Wrapper matches a JSON
 * object that nests all of this under a "wizard" key.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Wizard implements Serializable {
    private List<Section> sections;
    private String submit_method;
    private String submit_url;
    /**
     * Stays null if the JSON omits it. Each entry needs a non-null inputs list before its
     * createViewGroup is called.
     */
    private List<InputGroup> next_input_groups;
    private Appointment appointment;
    private DynamicPojo<String> submit_parameters;
    /**
     * Primitive, so a response without this key reads as false.
     */
    private boolean appointment_created;

    public String getSubmit_url() {
        return submit_url;
    }

    public void setSubmit_url(String submit_url) {
        this.submit_url = submit_url;
    }

    public String getSubmit_method() {
        return submit_method;
    }

    public void setSubmit_method(String submit_method) {
        this.submit_method = submit_method;
    }

    public DynamicPojo<String> getSubmit_parameters() {
        return submit_parameters;
    }

    public void setSubmit_parameters(DynamicPojo<String> submit_parameters) {
        this.submit_parameters = submit_parameters;
    }

    public boolean isAppointment_created() {
        return appointment_created;
    }

    public void setAppointment_created(boolean appointment_created) {
        this.appointment_created = appointment_created;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public List<InputGroup> getNext_input_groups() {
        return next_input_groups;
    }

    public void setNext_input_groups(List<InputGroup> next_input_groups) {
        this.next_input_groups = next_input_groups;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * Matches a top-level JSON object whose "wizard" key holds the Wizard.
     */
    public static class Wrapper{
        private Wizard wizard;

        public Wizard getWizard() {
            return wizard;
        }

        public void setWizard(Wizard wizard) {
            this.wizard = wizard;
        }
    }
}
