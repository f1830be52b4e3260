package de.calrorix.library.ui.helpers;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ocpsoft.prettytime.PrettyTime;

public class DateHelpers {
    public static String formatDateWithTime(DateTime date, String timeZone) {
        // forID throws IllegalArgumentException for an unknown id, and a null id yields the
        // default zone.
        DateTimeZone userTZ = DateTimeZone.forID(timeZone);

        // withZone converts the instant to the user's zone before printing, so the same instant
        // prints differently per zone.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy - HH:mm").withZone(userTZ);
        return fmt.print(date);
    }

    public static String formatDateWithTimeVerbose(DateTime date, String timeZone) {
        return formatDateWithTimeVerbose(date, timeZone, false);
    }

    public static String formatDateWithTimeVerbose(DateTime date, String timeZone, boolean twoLines) {
        DateTimeZone userTZ = DateTimeZone.forID(timeZone);

        // Four or more M letters print the full month name in the default locale. 'um' and 'Uhr'
        // are quoted literals, and twoLines puts a CRLF between date and time.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd. MMMMMMMMM yyyy" + (twoLines ? "\r\n" : " ") + "'um' HH:mm 'Uhr'").withZone(userTZ);
        return fmt.print(date);
    }

    public static String formatDateISO8601(DateTime date) {
        // No zone is set, so the output uses the date's own zone. Z prints the offset without a
        // colon, for example +0100.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        return fmt.print(date);
    }

    public static String formatDateRelative(DateTime date) {
        PrettyTime p = new PrettyTime();
        return p.format(date.toDate());
    }

    public static String formatApiDate(Date date) {
        // new DateTime(Date) uses the default JVM zone. Joda's Y is year of era, which equals y
        // for AD dates.
        return new DateTime(date).toString("YYYY-MM-dd");
    }

    /**
     * Checks whether two dates are on the same day.
     *
     * @param d1 The first date to check, not altered, not null.
     * @param d2 The second date to check, not altered, not null.
     * @return True if they represent the same day.
     */
    public static boolean isSameDay(DateTime d1, DateTime d2) {
        // Fields are compared in each DateTime's own zone, so the same instant in two zones may
        // not match. The era is not compared.
        return d1.getYear() == d2.getYear() &&
                d1.getMonthOfYear() == d2.getMonthOfYear() &&
                d1.getDayOfMonth() == d2.getDayOfMonth();
    }

    /**
     * Checks whether two dates are on the same day.
     *
     * @param d1   The first date to check, not altered, not null.
     * @param cal2 The second date to check, not altered, not null.
     * @return True if they represent the same day.
     */
    public static boolean isSameDay(DateTime d1, Calendar cal2) {
        // cal1 takes the default zone, while cal2 keeps its own.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1.toDate());

        return isSameDay(cal1, cal2);
    }

    /**
     * Checks whether two calendars are on the same day.
     *
     * @param cal1 The first calendar to check, not altered, not null.
     * @param cal2 The second calendar to check, not altered, not null.
     * @return True if they represent the same day.
     * @throws IllegalArgumentException if either calendar is null
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }

        // ERA separates years such as 1 BC and 1 AD that share the same YEAR value.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR));
    }

    public static String formatDate(DateTime datetime, String timeZone) {
        DateTimeZone userTZ = DateTimeZone.forID(timeZone);

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy").withZone(userTZ);
        return fmt.print(datetime);
    }

    public static String formatDateVerbose(DateTime date, String timeZone) {
        DateTimeZone userTZ = DateTimeZone.forID(timeZone);

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd. MMMMMMMMM yyyy").withZone(userTZ);
        return fmt.print(date);
    }
}
