package de.calrorix.customer.backend.models;

import de.calrorix.customer.Location;

import java.io.Serializable;

/**
 * One merchant search: where (a location, or an address that takes precedence over it) and what
 * (an optional term).
 */
public class Search implements Serializable {
    private Location location;
    private String address;
    private String term;
    /**
     * True when the location is the device's own position rather than one the user picked.
     */
    private boolean currentLocation;
    /**
     * The place text the user searched for when picking a custom location.
     */
    private String locationSearchterm;

    public Search(Location location, String address, String term, boolean currentLocation) {
        this.location = location;
        this.address = address;
        this.term = term;
        this.currentLocation = currentLocation;
    }

    public Location getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getTerm() {
        return term;
    }

    public String getLocationSearchterm() {
        return locationSearchterm;
    }

    public void setLocationSearchterm(String locationSearchterm) {
        this.locationSearchterm = locationSearchterm;
    }

    /**
     * Serves as the cache key of a search: it holds everything the search URL is built from, so
     * searches with different results give different strings.
     */
    @Override
    public String toString() {
        String where = location == null ? "" : location.getLat() + "," + location.getLng();
        return where + "|" + address + "|" + term;
    }
}
