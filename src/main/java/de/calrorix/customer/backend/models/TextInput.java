/*
 * Settings for a text field: a multiline flag and a value_type string. Input passes value_type to
 * the builder as the edit text type, and also as the free-text type of select options that carry a
 * TextInput.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextInput implements Serializable {
    private boolean multiline;
    private String value_type;

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public String getValue_type() {
        return value_type;
    }

    public void setValue_type(String value_type) {
        this.value_type = value_type;
    }
}
