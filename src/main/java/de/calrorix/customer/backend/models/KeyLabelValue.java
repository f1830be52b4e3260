package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An action offered on an appointment: key ("accept" or "cancel") and its button label.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyLabelValue implements Serializable {
    private String key;
    private String label;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
