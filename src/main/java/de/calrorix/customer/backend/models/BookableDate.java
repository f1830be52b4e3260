/*
 * Models bookable slots and derives calendar lookups from a page of them. Setting a Page's slot
 * list immediately computes activeDays, the first slot of each calendar day.
 * createDayAfterDayHashMap then builds, for each active day, an hour-to-minutes map and the set of
 * day-of-month numbers. It must run after setBookable_dates, and until it does, getDays and
 * getHoursAndMinutesForAGivenDay return null. Day comparisons use DateUtils.isSameDay on
 * java.util.Date, which follows the default time zone.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

public class BookableDate {

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    private String property;

    /**
     * Excluded from JSON binding and filled only by the String constructor or setDate. Every Page
     * computation dereferences it, so each slot in a Page needs one.
     */
    @JsonIgnore
    private DateTime date;

    public BookableDate() {
    }

    /**
     * The string is parsed by Joda's DateTime(Object) constructor, which expects ISO-8601 text and
     * throws IllegalArgumentException otherwise.
     */
    public BookableDate(String datetime) {
        this.date = new DateTime(datetime);
    }

    @JsonIgnore
    public DateTime getDate() {
        return date;
    }

    @JsonIgnore
    public void setDate(DateTime date) {
        this.date = date;
    }

    public static class Page {

        private List<BookableDate> bookable_dates;
        private Meta meta;

        @JsonIgnore
        private List<DateTime> activeDays;

        @JsonIgnore
        Set<Integer> activeIntDays;
        /**
         * Returns one DateTime per active day
         */
        public List<DateTime> getActiveDays() {
            return activeDays;
        }

        @JsonIgnore
        public void setActiveDays(List<DateTime> activeDays) {
            this.activeDays = activeDays;
        }

        public List<BookableDate> getBookable_dates() {
            return bookable_dates;
        }

        @JsonIgnore(value = true)
        public Set<Integer> getDays() {
            return activeIntDays != null ? activeIntDays : null;
        }

        /**
         * Rebuilt on each call from the day of month alone, so slots on 5 January and 5 February
         * both add 5.
         */
        public void calculateIntActiveDays() {
            Set<Integer> days = new HashSet<>();
            for (BookableDate d : bookable_dates)
                days.add(d.getDate().getDayOfMonth());

            activeIntDays = days;
        }

        /**
         * Keyed by the exact DateTime objects in activeDays. Joda's equals compares instant and
         * chronology, so a lookup must pass that same first-slot instant, not another time on the
         * same day.
         */
        @JsonIgnore
        HashMap<DateTime, HashMap<Integer, HashSet<Integer>>> hoursAndMinutesForAGivenDateTime;

        @JsonIgnore
        public void createDayAfterDayHashMap() {
            this.hoursAndMinutesForAGivenDateTime = new HashMap<>();
            for (DateTime d : getActiveDays())
                hoursAndMinutesForAGivenDateTime.put(d, calculateHoursAndMinutesForAGivenDay(d));

            calculateIntActiveDays();
        }

        /**
         *
         * @param givenDay one of the active days
         * @return a HashMap mapping the Hours to its corresponding Minutes
         */
        @JsonIgnore
        public HashMap<Integer, HashSet<Integer>> getHoursAndMinutesForAGivenDay(DateTime givenDay) {
            // Null before createDayAfterDayHashMap runs, and for any key that is not one of the
            // activeDays instants.
            return hoursAndMinutesForAGivenDateTime != null ? hoursAndMinutesForAGivenDateTime.get(givenDay) : null;
        }

        /**
         * Sets the BookableDates and computes one active day per distinct day
         * @param bookable_dates
         */
        public void setBookable_dates(List<BookableDate> bookable_dates) {
            this.bookable_dates = bookable_dates;
            this.activeDays = reduceDateTimeToOnePerDay();
        }

        public Meta getMeta() {
            return meta;
        }

        public void setMeta(Meta meta) {
            this.meta = meta;
        }

        /**
         * Keeps the first slot met for each calendar day, in list order. For 09:00 and 14:30 on
         * one day and 10:00 on the next, it returns the 09:00 and 10:00 slots. Each slot is
         * compared with every kept day, so the work grows with slots times days.
         */
        @JsonIgnore
        public ArrayList<DateTime> reduceDateTimeToOnePerDay() {
            ArrayList<DateTime> toReturn = new ArrayList<>();

            for (BookableDate date : this.bookable_dates) {
                boolean isAlreadyIn = false;
                for (DateTime time : toReturn) {
                    if (DateUtils.isSameDay(date.getDate().toDate(), time.toDate())) {
                        isAlreadyIn = true;
                        break;
                    }
                }
                if (!isAlreadyIn) {
                    toReturn.add(date.getDate());
                }
            }

            return toReturn;
        }

        /**
         * Groups the given day's slots by hour and collects their distinct minutes. Slots at
         * 09:00, 09:30 and 09:30 give {9: {0, 30}}, and a day with no slot gives an empty map.
         */
        @JsonIgnore
        public HashMap<Integer, HashSet<Integer>> calculateHoursAndMinutesForAGivenDay(DateTime givenDay) {
            HashMap<Integer, HashSet<Integer>> toReturn = new HashMap<>();
            for (BookableDate date : bookable_dates) {
                if (DateUtils.isSameDay(date.getDate().toDate(), givenDay.toDate())) {
                    int hour = date.getDate().getHourOfDay();
                    if (toReturn.containsKey(hour)) {
                        toReturn.get(hour).add(date.getDate().getMinuteOfHour());
                    } else {
                        HashSet<Integer> minutes = new HashSet<>();
                        minutes.add(date.getDate().getMinuteOfHour());
                        toReturn.put(hour, minutes);
                    }
                }
            }
            return toReturn;
        }
    }

}
