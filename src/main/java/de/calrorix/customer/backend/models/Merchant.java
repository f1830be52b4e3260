/*
 * Merchant is the Jackson model of a merchant profile, read directly or through Wrapper's
 * "merchant_profile" key. The fields from id to distance_from_last_search carry @SmallRequest,
 * while images through wizard_hint_text do not. Identity rests on the id alone: equals and
 * hashCode both use it, so hash-based collections treat two instances with one id as the same
 * merchant whatever their other fields. Sorting uses compareTo, which looks only at distance.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

import de.calrorix.customer.backend.annotations.SmallRequest;

import java.io.Serializable;
import java.util.List;

/**
 * A merchant profile. Two merchants are equal when their ids are equal; the natural order is by
 * distance_from_last_search, nearest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Merchant implements Serializable, Comparable<Merchant> {

    @SmallRequest
    private String id;
    @SmallRequest
    private String name;
    @SmallRequest
    private String address;
    /**
     * Kept as double, unlike the float coordinates of GoogleMerchant.GeoLocation.
     */
    @SmallRequest
    private double latitude;
    @SmallRequest
    private double longitude;
    @SmallRequest
    private String logo;
    /**
     * Null when the JSON has no category_names; the getter returns this array itself, so a
     * caller's changes to it show in this merchant.
     */
    @SmallRequest
    private String[] category_names;
    @SmallRequest
    private String time_zone;
    @SmallRequest
    private String phone_number;
    @SmallRequest
    private String profile_url;
    /**
     * In km. Negative means unknown, and the list rows then show no distance.
     */
    @SmallRequest
    private float distance_from_last_search = -1;
    private String[] images;
    private String description;
    private String website;
    /**
     * Serializing a Merchant that holds services also needs Service to be Serializable, since Java
     * serialization walks the list's elements.
     */
    private List<Service> services;
    private String appointment_wizard_url;
    private String wizard_hint_text;

    /**
     * Public no-argument constructor for Jackson, which fills the fields through the setters
     * afterwards.
     */
    public Merchant() {
    }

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @JsonIgnore
    public LatLng getPosLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String[] getCategory_names() {
        return category_names;
    }

    public void setCategory_names(String[] category_names) {
        this.category_names = category_names;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    /**
     * Still -1 when the JSON had no distance_from_last_search, because Jackson calls the setter
     * only for keys that are present.
     */
    public float getDistance_from_last_search() {
        return distance_from_last_search;
    }

    public void setDistance_from_last_search(float distance_from_last_search) {
        this.distance_from_last_search = distance_from_last_search;
    }

    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public String getAppointment_wizard_url() {
        return appointment_wizard_url;
    }

    public void setAppointment_wizard_url(String appointment_wizard_url) {
        this.appointment_wizard_url = appointment_wizard_url;
    }

    public String getWizard_hint_text() {
        return wizard_hint_text;
    }

    public void setWizard_hint_text(String wizard_hint_text) {
        this.wizard_hint_text = wizard_hint_text;
    }

    /**
     * Float.compare orders ascending: 0.8 before 2.5, and an unknown -1 before both; it returns 0
     * for different merchants at equal distance, so a TreeSet or TreeMap using this order keeps
     * only one of them.
     */
    @Override
    public int compareTo(Merchant another) {
        return Float.compare(distance_from_last_search, another.distance_from_last_search);
    }

    /**
     * instanceof also accepts subclasses; two merchants whose ids are both null count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Merchant)) return false;
        String otherId = ((Merchant) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    /**
     * Matches equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Matches JSON whose top-level key is "merchant_profile".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * Null when the body has no "merchant_profile" key.
         */
        private Merchant merchant_profile;

        public Merchant getMerchant_profile() {
            return merchant_profile;
        }

        public void setMerchant_profile(Merchant merchant_profile) {
            this.merchant_profile = merchant_profile;
        }
    }
}
