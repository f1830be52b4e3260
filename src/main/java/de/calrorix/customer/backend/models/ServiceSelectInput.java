/*
 * Settings for a service picker field: single or multiple choice, a limit on how many may be
 * picked, the list of services, and a compatibility map. Input.addWizardView reads multiple to
 * choose between a multi-select and a single-select list. Services become (id, name) pairs for
 * both. Only the multi-select list receives the limit and the compatibility map, and it receives
 * them unchanged.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceSelectInput implements Serializable {
    private boolean multiple;
    private boolean horizontal;
    /**
     * Primitive int, so it is 0 when the JSON omits it. It is passed as is to the multi-select
     * list.
     */
    private int max_services_selected;
    /**
     * Must be non-null whenever this picker is rendered, because Input iterates it without a
     * check.
     */
    private List<Service> services;
    /**
     * Stays null if the JSON has no such key. It is passed to the builder as is, with no check.
     */
    private HashMap<String,List<String>> service_compatibility;

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public int getMax_services_selected() {
        return max_services_selected;
    }

    public void setMax_services_selected(int max_services_selected) {
        this.max_services_selected = max_services_selected;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public HashMap<String, List<String>> getService_compatibility() {
        return service_compatibility;
    }

    public void setService_compatibility(HashMap<String, List<String>> map) {
        this.service_compatibility = map;
    }

    /**
     * One choice with a submitted value, a display label, and an optional TextInput describing
     * extra text entry for that choice.
     */
    public static class SelectValue implements Serializable {
        private String value;
        private String label;
        private TextInput text;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public TextInput getText() {
            return text;
        }

        public void setText(TextInput text) {
            this.text = text;
        }
    }
}
