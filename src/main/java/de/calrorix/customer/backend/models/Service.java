/*
 * A plain bean that Jackson fills from one service entry of a merchant. Each property name,
 * underscores included, comes from its getter and setter, so getCategory_name binds the JSON key
 * category_name. Every value, price too, is kept as the string sent, and keys not declared here
 * are skipped rather than failing the parse.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A bookable service of a merchant. price is shown as sent; consecutive services with the same
 * category_name are grouped on the detail screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Service implements Serializable {
    private String id;
    private String name;
    private String description;
    private String price;
    private String category_name;
    /**
     * Kept as a raw string: nothing in this bean parses it or checks that it is a well-formed URL.
     */
    private String appointment_wizard_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getAppointment_wizard_url() {
        return appointment_wizard_url;
    }

    public void setAppointment_wizard_url(String appointment_wizard_url) {
        this.appointment_wizard_url = appointment_wizard_url;
    }
}
