package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Settings for a single-choice list input. An entry carrying a text object is the free-text
 * option.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectInput implements Serializable {
    private List<SelectValue> list;

    public List<SelectValue> getList() {
        return list;
    }

    public void setList(List<SelectValue> list) {
        this.list = list;
    }

    /**
     * The option value, label and optional text input declared in ServiceSelectInput.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SelectValue extends ServiceSelectInput.SelectValue {
    }
}
