/*
 * Books a slot for the seeded customer at merchant m3 and starts the wizard of its service s7. It
 * then asks for one month of bookable dates with the parameters the wizard hands out. The answer
 * arrives through a listener into page and is polled for up to 10 s. The test compares the
 * answer's days with the month's remaining weekdays and checks that the booked slot is missing
 * from that day's times.
 */
package de.calrorix.customer.backend.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.JsonSpiceService;
import de.calrorix.customer.backend.models.BookableDate;
import de.calrorix.customer.backend.models.DateTimeSelectInput;
import de.calrorix.customer.backend.models.DynamicPojo;
import de.calrorix.customer.interfaces.ManualRequestListener;
import de.calrorix.library.ui.helpers.DateHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookableDateRequestTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The listener writes this field; the polling loop and the checks read it.
     */
    private BookableDate.Page page;

    @Test
    public void aMonthHasTheOpenWeekdaysWithTheirHoursButNoBookedSlot() throws Exception {
        // m3 is open Monday to Friday 07:30-20:00; its s7 takes 20 minutes
        DateTime booked = DateTime.now(DateTimeZone.forID("Europe/Berlin")).plusWeeks(1)
                .withDayOfWeek(DateTimeConstants.WEDNESDAY).withTime(10, 0, 0, 0);
        // The booking goes straight into the backend's data, at 10:00 Berlin time on next week's
        // Wednesday, for 20 minutes.
        host.backend.data.withArray("appointments").addObject().put("id", "t1").put("customer_id", "c1")
                .put("merchant_profile_id", "m3").put("datetime", booked.toString()).put("minutes", 20).putNull("accepted");

        Context app = RuntimeEnvironment.getApplication();
        Backend.saveAuthenticationToken(app, "token-c1");
        WizardRequest start = new WizardRequest(app, "get", host.backend.baseUrl() + "/services/s7/wizard", null);
        start.setRestTemplate(new JsonSpiceService().createRestTemplate());
        // The first input of the first group is the date-time selector, which carries the method,
        // URL and parameters for bookable dates.
        DateTimeSelectInput input = start.loadDataFromNetwork().getNext_input_groups().get(0).getInputs().get(0).getDatetime_select();

        // the month as DateTimeWizardView asks for it
        DateTime first = booked.toLocalDate().withDayOfMonth(1).toDateTimeAtStartOfDay();
        DynamicPojo<String> params = input.getBookable_dates_parameters();
        // A compact answer is asked for, from the month's first day to its last, formatted as the
        // API expects.
        params.set("compact", "true");
        params.set("start_date", DateHelpers.formatApiDate(first.toDate()));
        params.set("end_date", DateHelpers.formatApiDate(first.dayOfMonth().withMaximumValue().toDate()));
        new BookableDateRequest(input.getBookable_dates_method(), input.getBookable_dates_url(), params.any(),
                new ManualRequestListener<BookableDate.Page>() {
                    @Override
                    public void onRequestSuccess(BookableDate.Page result) {
                        page = result;
                    }

                    @Override
                    public void onRequestFailure(Exception e) {
                        throw new AssertionError(e);
                    }
                }).start();
        assertTrue(AppHost.runUntil(() -> page != null, 10000));

        // every weekday from tomorrow on (today depends on the hour)
        Set<Integer> weekdays = new HashSet<>();
        // Days start at midnight, so isAfterNow holds only from tomorrow. getDayOfWeek runs from 1
        // (Monday) to 7, so <= FRIDAY keeps Monday to Friday.
        for (DateTime day = first; day.getMonthOfYear() == first.getMonthOfYear(); day = day.plusDays(1)) {
            if (day.isAfterNow() && day.getDayOfWeek() <= DateTimeConstants.FRIDAY) {
                weekdays.add(day.getDayOfMonth());
            }
        }
        Set<Integer> days = new HashSet<>(page.getDays());
        // Today is removed from the answer too, so both sets cover the same days.
        if (first.getMonthOfYear() == DateTime.now().getMonthOfYear()) {
            days.remove(DateTime.now().getDayOfMonth());
        }
        assertEquals(weekdays, days);

        // 07:30 to 19:30 every half hour, but 10:00 is taken
        DateTime local = booked.withZone(DateTimeZone.getDefault());
        // Hour and minute are compared in the device's zone, into which the booking was converted.
        // The loop keeps the last active day with the booking's day of month.
        DateTime day = null;
        for (DateTime active : page.getActiveDays()) {
            day = active.getDayOfMonth() == local.getDayOfMonth() ? active : day;
        }
        Map<Integer, HashSet<Integer>> hours = page.getHoursAndMinutesForAGivenDay(day);
        // The hours 7 to 19 give 13 keys.
        assertEquals(13, hours.size());
        assertFalse(hours.get(local.getHourOfDay()).contains(local.getMinuteOfHour()));
        // 10:30 stays free because the 20-minute booking ends at 10:20.
        assertTrue(hours.get(local.getHourOfDay()).contains(local.getMinuteOfHour() + 30));
    }
}
