/*
 * One labelled value from a server list, read by Jackson with key, label, value and importance,
 * and Serializable so it can sit in a cached appointment.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A labelled value. importance 100 marks an appointment detail that is listed first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyValue implements Serializable {
    private String key;
    private String label;
    private String value;
    /**
     * A missing importance stays 0, the same as an explicit 0.
     */
    private int importance;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
