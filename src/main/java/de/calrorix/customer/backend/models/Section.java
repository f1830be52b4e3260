package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A section of the booking wizard, which inputs name by section_id. The app reads none of its
 * keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Section implements Serializable {
}
