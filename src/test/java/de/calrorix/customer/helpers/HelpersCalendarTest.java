/*
 * Checks two Helpers functions against a plain Activity under Robolectric. addToCalendar parses an
 * iCalendar text and starts a calendar insert, whose extras are read back from the activity's
 * shadow. The opening-hours helpers are fed an empty list. The config uses the base Application
 * class instead of the app's own.
 */
package de.calrorix.customer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpersCalendarTest {

    @Test
    public void onlyTheFirstEventFillsTheInsertAndValuesKeepTheirColons() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The lines are joined with CRLF. The VTIMEZONE block has its own DTSTART, and a second
        // VEVENT follows, so only the first event's fields may reach the insert. The DESCRIPTION
        // value itself contains a colon.
        String ics = String.join("\r\n", "BEGIN:VCALENDAR", "BEGIN:VTIMEZONE", "TZID:Europe/Berlin",
                "BEGIN:STANDARD", "DTSTART:19701025T030000", "END:STANDARD", "END:VTIMEZONE",
                "BEGIN:VEVENT", "DTSTART;TZID=Europe/Berlin:20240624T141500", "DTEND;TZID=Europe/Berlin:20240624T150000",
                "SUMMARY:Haarschnitt", "DESCRIPTION:Hinweis: bitte pünktlich", "LOCATION:Hauptstraße 1", "END:VEVENT",
                "BEGIN:VEVENT", "DTSTART:20250101T090000", "SUMMARY:Zweiter", "END:VEVENT", "END:VCALENDAR");

        // A true result goes with an insert intent having been started, which is read next.
        assertTrue(Helpers.addToCalendar(activity, ics));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        // The expected start and end are the event's wall times in the JVM's default zone, not
        // times converted from the TZID.
        assertEquals(LocalDateTime.of(2024, 6, 24, 14, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(LocalDateTime.of(2024, 6, 24, 15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Haarschnitt", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The colon after "Hinweis" survives, so the property name is split off at the first colon
        // only.
        assertEquals("Hinweis: bitte pünktlich", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Hauptstraße 1", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void aMerchantWithoutOpeningHoursGetsNoHourTexts() {
        // An empty list gives null rather than an empty result, from both helpers.
        assertNull(Helpers.getOpeningHours(Collections.emptyList()));
        assertNull(Helpers.getOpeningHourTexts(Collections.emptyList()));
    }
}
