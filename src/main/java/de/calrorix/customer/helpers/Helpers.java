/*
 * Static helpers used across the app: a network check, HSV color blending, and image size strings
 * taken from resources and screen metrics. Opening hours are handled in two steps: convertOpen
 * turns Google place hours into an Open holding seven days, Monday first, and the text methods
 * format such lists. getOpeningHours merges days with equal hours, and getOpeningHourTexts joins
 * that result into two aligned multi-line texts. getOpeningHoursToday looks up today's entry by
 * position, which relies on the Monday-first order. addToCalendar reads the first event of an
 * iCalendar text and opens a calendar insert screen for it. The comma-list helpers are what
 * WizardRequest uses to turn id strings into JSON arrays.
 */
package de.calrorix.customer.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Open;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public class Helpers {
    /**
     * A null active network, for example in airplane mode, gives false rather than an error.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Linear blend: proportion 0 returns a, 1 returns b, and 0.5 the midpoint, so a=10, b=30 at
     * 0.25 gives 15.
     */
    private static float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    /**
     * Returns an interpolated color, between <code>a</code> and <code>b</code>
     */
    public static int interpolateColor(int a, int b, float proportion, int alpha) {
        // Hue, saturation and value are each blended on their own as plain numbers; hue is not
        // treated as a circle, so hues 20 and 60 at 0.25 give 30.
        float[] hsva = new float[3];
        float[] hsvb = new float[3];

        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);

        // hsvb is overwritten in place and reused as the output, so its original values are read
        // only once per index.
        for (int i = 0; i < 3; i++) {
            hsvb[i] = interpolate(hsva[i], hsvb[i], proportion);
        }

        // The alphas of a and b are ignored; the result always carries the alpha passed in.
        return Color.HSVToColor(alpha, hsvb);
    }

    /**
     * Merges runs of consecutive days with identical hours. If Mon and Tue have {"9-12","14-18"}
     * and Wed has {"9-12"}, the days are ["Mon - Tue","Wed"] and the hours are ["9-12,
     * 14-18","9-12"]. The two arrays line up by index. Returns null for a null or empty list.
     */
    public static Pair<String[],String[]> getOpeningHours(List<Open.OpeningHour> openingHours) {
        Pair<String[], String[]> result;
        if(openingHours == null || openingHours.isEmpty()) {
            result = null;
        } else {
            // prevHours, beginDay and endDay hold the run being built; when a day's hours differ,
            // that run is written out and a new run starts at this day.
            String[] prevHours = null;
            String beginDay = null;
            String endDay = null;
            List<String> prettyDays = new LinkedList<String>();
            List<String[]> prettyHours = new LinkedList<String[]>();
            for (Open.OpeningHour oh : openingHours) {
                // Arrays.equals compares the contents. For the first entry prevHours is null, so the
                // comparison is false.
                if (Arrays.equals(oh.hours, prevHours)) {
                    endDay = oh.day;
                } else {
                    if (prevHours != null) {
                        if (beginDay.equals(endDay)) {
                            prettyDays.add(beginDay);
                        } else {
                            prettyDays.add(beginDay + " - " + endDay);
                        }
                        prettyHours.add(prevHours);
                    }
                    prevHours = oh.hours;
                    beginDay = oh.day;
                    endDay = oh.day;
                }
            }
            // Writes out the last run, which the loop leaves pending because only a change of
            // hours writes a run.
            if(beginDay != null && endDay != null) {
                if (beginDay.equals(endDay)) {
                    prettyDays.add(beginDay);
                } else {
                    prettyDays.add(beginDay + " - " + endDay);
                }
            }
            prettyHours.add(prevHours);

            List<String> prettyHoursString = new LinkedList<String>();
            // Joins each day's slots with ", ", so {"9-12","14-18"} becomes "9-12, 14-18".
            for (String[] prettyHour : prettyHours) {
                String hoursString = prettyHour[0];
                for (int j = 1; j < prettyHour.length; j++) {
                    hoursString += ", " + prettyHour[j];
                }
                prettyHoursString.add(hoursString);
            }
            result = new Pair<String[], String[]>(prettyDays.toArray(new String[]{}), prettyHoursString.toArray(new String[]{}));
        }
        return result;
    }

    public static String getLogoSize(Context ctx) {
        int size = ctx.getResources().getDimensionPixelSize(R.dimen.logo_size);
        return size + "x" + size;
    }

    public static String getImageSize(Context ctx) {
        // Uses the first resolution that is at least the screen width, or the last one if none is,
        // so the array is expected in ascending order; with {480,720,1080} and an 800 px screen
        // the width is 1080, and an empty array keeps 100.
        int[] resolutions = ctx.getResources().getIntArray(R.array.image_resolutions);
        int width = 100; //default

        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        for(int res : resolutions) {
            width = res;
            if(res >= screenWidth) break;
        }
        // Division comes before multiplication and both are integer, so 1080 gives 1080/16 = 67,
        // then 67*9 = 603.
        int height = (width / 16) * 9;
        return width + "x" + height;
    }

    public static Pair<CharSequence,CharSequence> getOpeningHourTexts(List<Open.OpeningHour> openingHours) {
        Pair<CharSequence,CharSequence> result;
        if(openingHours == null || openingHours.isEmpty()) {
            result = null;
        } else {
            // Puts each merged run on its own line in both texts, so line i of the day text lines
            // up with line i of the hours text.
            Pair<String[], String[]> openingStrings = getOpeningHours(openingHours);

            String openingTexts = openingStrings.first[0];
            String openingTimes = openingStrings.second[0];
            for(int i = 1; i < openingStrings.first.length; i++) {
                openingTexts += "\n" + openingStrings.first[i];
                openingTimes += "\n" + openingStrings.second[i];
            }
            result = new Pair<CharSequence, CharSequence>(openingTexts, openingTimes);
        }
        return result;
    }

    //Returns the opening hours for today with the day for texts -> e.g. today: 00:00-12:00, 15:00-18:00
    public static Pair<CharSequence,CharSequence> getOpeningHoursToday(List<Open.OpeningHour> openingHours) {
        Pair<CharSequence,CharSequence> result;
        if(openingHours == null) {
            result = null;
        } else {
            // Uses the position in the list, so the list must hold seven entries starting with
            // Monday, as convertOpen builds it.
            Open.OpeningHour today = openingHours.get(getDayOfWeekIndex());
            String prettyHourString = "";
            String[] prettyHour = today.hours;
            prettyHourString += prettyHour[0];
            for(int j = 1; j < prettyHour.length; j++) {
                prettyHourString += ", " + prettyHour[j];
            }
            result = new Pair<>(today.day, prettyHourString);
        }
        return result;
    }

    // => 0 == monday, 1 == ..., 6 == sunday
    private static int getDayOfWeekIndex() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); //1 - 7 but 1 == sunday and seven == saturday
        int day;
        switch(dayOfWeek) {
            case Calendar.MONDAY: day = 0; break;
            case Calendar.TUESDAY: day = 1; break;
            case Calendar.WEDNESDAY: day = 2; break;
            case Calendar.THURSDAY: day = 3; break;
            case Calendar.FRIDAY: day = 4; break;
            case Calendar.SATURDAY: day = 5; break;
            // Sunday is the only day left for the default, so it maps to 6 and lands on the last
            // entry.
            default: day = 6; break;
        }
        return day;
    }

    /**
     * Serializes the object with Jackson and logs the JSON at error level under the tag "DEBUG".
     */
    public static void printObjectDebug(Object obj) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(obj);
        Log.e("DEBUG", json);
    }

    public static String getAppointmentImageSize(Context ctx) {
        int size = ctx.getResources().getDimensionPixelSize(R.dimen.appointment_logo_size);
        return size + "x" + size;
    }

    public static boolean addToCalendar(Context ctx, String ical) {
        if(ctx == null) return false;
        boolean success = false;

        DateTime begin = null;
        DateTime end = null;
        String description = null;
        String summary = null;
        String location = null;

        // The pattern has no zone part, so times are read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss"); //20140624T141500

        BufferedReader reader = new BufferedReader(new StringReader(ical));
        String line;
        try {
            String mode = null;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 keeps colons inside the value, so "DESCRIPTION:Room: 4" splits
                // into "DESCRIPTION" and "Room: 4".
                final String[] nameValuePair = line.split(":", 2);
                if(nameValuePair[0].equals("BEGIN")) {
                    mode = nameValuePair[1];
                }
                // Stops at the first END:VEVENT, so only the first event in the text is used.
                if("END".equals(nameValuePair[0]) && "VEVENT".equals(nameValuePair[1])) {
                    break;
                }
                if("VEVENT".equals(mode)) {
                    // Uses contains so that names carrying parameters, such as
                    // DTSTART;TZID=Europe/Berlin, still match, because parameters come before the
                    // colon.
                    if(nameValuePair[0].contains("DTSTART")) {
                        begin = new DateTime(format.parse(nameValuePair[1]));
                    } else if(nameValuePair[0].contains("DTEND")) {
                        end = new DateTime(format.parse(nameValuePair[1]));
                    } else if("DESCRIPTION".equals(nameValuePair[0])) {
                        description = nameValuePair[1];
                    } else if("SUMMARY".equals(nameValuePair[0])) {
                        summary = nameValuePair[1];
                    } else if("LOCATION".equals(nameValuePair[0])) {
                        location = nameValuePair[1];
                    }
                }
            }
        } catch (IOException | ParseException e) {

        }
        // An event is added only when all five fields were found; a read or parse error ends the
        // loop early and keeps the fields already collected.
        if(begin != null && end != null && description != null && summary != null && location != null) {
            ctx.startActivity(IntentFactory.insertEventToCalendar(ctx, begin, end, summary, description, location));
            success = true;
        }

        return success;
    }

    /**
     * Expects periods sorted by day. Periods on the same day are joined into one entry, and a day
     * with no period gets a closed entry. at and until are both set to now.
     */
    public static Open convertOpen(Context ctx, GoogleMerchant.OpeningHours googleHours) {
        if(googleHours == null) return null;
        Open open = new Open();
        open.setAt(DateTime.now());
        open.setUntil(DateTime.now());
        open.setOpen_then(googleHours.isOpen_now());

        // Google numbers days from 0 for Sunday, so this array is expected to start with Sunday
        // for the index lookup below to match.
        String[] dayNames = ctx.getResources().getStringArray(R.array.opening_hour_day_names);
        List<Open.OpeningHour> hours = new ArrayList<Open.OpeningHour>();

        // Starting at -1, which no Google day uses, makes the first period always open a new day.
        int prevDayIndex = -1;
        String day = null;
        List<String> prettyHours = new ArrayList<>();
        for (GoogleMerchant.OpeningHours.Period p : googleHours.getPeriods()) {
            if (p.getOpen().getDay() != prevDayIndex) {
                if (day != null) {
                    Open.OpeningHour openingHour = new Open.OpeningHour();
                    openingHour.day = day;
                    openingHour.hours = prettyHours.toArray(new String[]{});
                    hours.add(openingHour);
                }
                day = dayNames[p.getOpen().getDay()];
                prevDayIndex = p.getOpen().getDay();
                prettyHours = new ArrayList<>();
            }

            // A period with no close time is shown as the "open" string; Google uses this form for
            // a place that is open around the clock.
            if(p.getClose() == null) {
                prettyHours.add(ctx.getString(R.string.open));
            } else {
                prettyHours.add(p.getOpen().getHumanTime() + " - " + p.getClose().getHumanTime());
            }
        }
        // Writes out the last day, which the loop leaves pending because only a change of day
        // writes one.
        if (day != null) {
            Open.OpeningHour openingHour = new Open.OpeningHour();
            openingHour.day = day;
            openingHour.hours = prettyHours.toArray(new String[]{});
            hours.add(openingHour);
        }
        // Google leaves out the days without a period: they are closed.
        List<Open.OpeningHour> week = new ArrayList<Open.OpeningHour>();
        // Builds the week in dayNames order and matches days by name, so a day that Google reports
        // keeps its hours and every other day gets the closed text.
        for (String dayName : dayNames) {
            Open.OpeningHour openingHour = new Open.OpeningHour();
            openingHour.day = dayName;
            openingHour.hours = new String[]{ctx.getString(R.string.closed)};
            for (Open.OpeningHour given : hours) {
                if (given.day.equals(dayName)) {
                    openingHour = given;
                }
            }
            week.add(openingHour);
        }
        hours = week;
        // Moves the first entry to the end, so a Sunday-first week [Sun, Mon, …, Sat] becomes
        // Monday-first [Mon, …, Sat, Sun], matching getDayOfWeekIndex.
        Open.OpeningHour sunday = hours.get(0);
        hours.remove(0);
        hours.add(sunday);
        open.setHours(hours);
        return open;
    }

    /**
     * Multiplies by the density and rounds; at density 2.0, 16 dp gives 32 px, and at 1.5, 15 dp
     * gives 23 px (22.5 rounded).
     */
    public static int convertDPToPixels(Context ctx, float dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return Math.round(dp * (metrics.density));
    }

    /**
     * The inverse of convertDPToPixels, without rounding, so 45 px at density 2.0 gives 22.5 dp.
     */
    public static float convertPixelsToDp(Context ctx, float px){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.density);
    }

    /**
     * Location.distanceBetween puts the distance in metres into result[0], and dividing by 1000
     * returns kilometres.
     */
    public static float calculateDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0] / 1000;
    }

    /**
     * Parts are not trimmed, so "1, 2" gives "1" and " 2"; null gives a new empty list, and the
     * returned list can be changed by the caller.
     */
    public static List<String> parseCommaSeperatedList(String commaSeperatedList) {
        return commaSeperatedList == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(commaSeperatedList.split(",")));
    }

    /**
     * Any comma counts, so "5," is treated as a list, which parseCommaSeperatedList turns into
     * just "5" because split drops trailing empty parts.
     */
    public static boolean isCommaSeperatedList(String s) {
        return s == null ? false : s.contains(",");
    }

    public static String getScreenSizeInPixelsString(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display's metrics into a text meant for logs or debugging.
        WindowManager wm = (WindowManager) (ctx.getSystemService(ctx.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(metrics);
        return "Display width(px): " + metrics.widthPixels + " height(px): " + metrics.heightPixels;
    }
}
