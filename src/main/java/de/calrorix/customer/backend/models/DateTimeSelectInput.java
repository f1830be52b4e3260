/*
 * Holds where and how bookable dates are requested: an address string, a method string and string
 * parameters, each with a getter and setter named after its snake_case field.
 */
package de.calrorix.customer.backend.models;

public class DateTimeSelectInput {

    private String bookable_dates_url;
    private String bookable_dates_method;
    /**
     * A DynamicPojo, so any set of parameter names is kept as key/value pairs in insertion order.
     */
    private DynamicPojo<String> bookable_dates_parameters;

    public String getBookable_dates_url() {
        return bookable_dates_url;
    }

    public void setBookable_dates_url(String bookable_dates_url) {
        this.bookable_dates_url = bookable_dates_url;
    }

    public String getBookable_dates_method() {
        return bookable_dates_method;
    }

    public void setBookable_dates_method(String bookable_dates_method) {
        this.bookable_dates_method = bookable_dates_method;
    }

    public DynamicPojo<String> getBookable_dates_parameters() {
        return bookable_dates_parameters;
    }

    public void setBookable_dates_parameters(DynamicPojo<String> bookable_dates_parameters) {
        this.bookable_dates_parameters = bookable_dates_parameters;
    }
}
