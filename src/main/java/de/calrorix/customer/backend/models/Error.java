package de.calrorix.customer.backend.models;

/**
 * This class is used to separate pairs that we send (set of key / value) and pairs we receive as error information
 */
public class Error extends DynamicPojo<String> {
}
