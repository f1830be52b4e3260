/*
 * Jackson models for a Google Places details response: Wrapper takes the "result" object,
 * GoogleMerchant holds the place's name, address, phone, location, opening hours and photo
 * references, and the nested classes mirror Google's nested objects. Every class ignores unknown
 * keys, so the response's other fields are dropped. Primitive fields keep Java's default when
 * their key is missing, while object and list fields stay null.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The "result" of a Google Places details response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleMerchant {
    /**
     * The name and the formatted address and phone number are kept as Google sends them; no local
     * formatting is applied.
     */
    private String name;
    private String formatted_address;
    /**
     * Only geometry.location is mapped; the coordinates sit two levels down, as
     * geometry.location.lat and lng.
     */
    private Geometry geometry;
    private String formatted_phone_number;
    /**
     * Null when the response carries no opening_hours for the place.
     */
    private OpeningHours opening_hours;
    /**
     * Each Photo keeps only its photo_reference, not image data; a missing "photos" key leaves
     * this list null.
     */
    private List<Photo> photos;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public String getFormatted_phone_number() {
        return formatted_phone_number;
    }

    public void setFormatted_phone_number(String formatted_phone_number) {
        this.formatted_phone_number = formatted_phone_number;
    }

    public OpeningHours getOpening_hours() {
        return opening_hours;
    }

    public void setOpening_hours(OpeningHours opening_hours) {
        this.opening_hours = opening_hours;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Photo {
        private String photo_reference;

        public String getPhoto_reference() {
            return photo_reference;
        }

        public void setPhoto_reference(String photo_reference) {
            this.photo_reference = photo_reference;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Geometry {
        private GeoLocation location;

        public GeoLocation getLocation() {
            return location;
        }

        public void setLocation(GeoLocation location) {
            this.location = location;
        }
    }

    /**
     * Coordinates as float, the type the location screens pass on.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GeoLocation {
        /**
         * JSON numbers are narrowed to float: near 52 degrees adjacent floats are about 0.0000038
         * degrees apart, so the sixth decimal place is rounded.
         */
        private float lat;
        private float lng;

        public float getLat() {
            return lat;
        }

        public void setLat(float lat) {
            this.lat = lat;
        }

        public float getLng() {
            return lng;
        }

        public void setLng(float lng) {
            this.lng = lng;
        }
    }

    /**
     * Google's opening_hours: open_now and the weekly periods.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OpeningHours {
        /**
         * A response without open_now reads as false, not as unknown.
         */
        private boolean open_now;
        /**
         * Null when Google sends no periods.
         */
        private List<Period> periods;

        /**
         * Jackson matches this is-getter and setOpen_now to the key open_now.
         */
        public boolean isOpen_now() {
            return open_now;
        }

        public void setOpen_now(boolean open_now) {
            this.open_now = open_now;
        }

        public List<Period> getPeriods() {
            return periods;
        }

        public void setPeriods(List<Period> periods) {
            this.periods = periods;
        }

        /**
         * One opening span. close is null for a place that never closes.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Period {
            private DayTime open;
            private DayTime close;

            public DayTime getOpen() {
                return open;
            }

            public void setOpen(DayTime open) {
                this.open = open;
            }

            public DayTime getClose() {
                return close;
            }

            public void setClose(DayTime close) {
                this.close = close;
            }

            /**
             * day: 0 = Sunday .. 6 = Saturday; time: "hhmm", for example "0900".
             */
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class DayTime {
                /**
                 * A missing day stays 0 and so reads as Sunday.
                 */
                private int day;
                /**
                 * Filled through setTime; the only getter is getHumanTime, so serializing a
                 * DayTime would write "humanTime" instead of "time".
                 */
                private String time;

                public int getDay() {
                    return day;
                }

                public void setDay(int day) {
                    this.day = day;
                }

                public void setTime(String time) {
                    this.time = time;
                }

                /**
                 * "0900" becomes "09:00". Any other form is returned as it is.
                 */
                public String getHumanTime() {
                    // Example: "0900" has four characters and becomes "09" + ":" + "00"; "900" or
                    // null fails the check and is returned unchanged.
                    if (time != null && time.length() == 4) {
                        return time.substring(0, 2) + ":" + time.substring(2);
                    }
                    return time;
                }
            }
        }
    }

    /**
     * Matches a details response: {"result": {...}, "status": ...}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wrapper {
        /**
         * Null when the response has no "result"; "status" is among the ignored keys.
         */
        private GoogleMerchant result;

        public GoogleMerchant getResult() {
            return result;
        }

        public void setResult(GoogleMerchant result) {
            this.result = result;
        }
    }
}
