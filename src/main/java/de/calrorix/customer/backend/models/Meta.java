package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The paging block sent beside list responses. The app reads none of its keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meta implements Serializable {
}
