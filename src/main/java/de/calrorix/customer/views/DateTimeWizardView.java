/*
 * Wizard step for choosing an appointment slot in a tabbed calendar. Bookable slots are fetched
 * one month at a time when the calendar shows that month. Each reply is kept in bookableDates and
 * turned into enabled days, hours and minutes. Picking a time searches the fetched slots for the
 * same day, hour and minute. On a match the step stores the value, keeps the time in the
 * merchant's zone and submits the group. Progress is shown per request and hidden on success or
 * failure. The OK button stays hidden until the step expands.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.BookableDate;
import de.calrorix.customer.backend.models.DateTimeSelectInput;
import de.calrorix.customer.backend.models.DynamicPojo;
import de.calrorix.customer.backend.requests.BookableDateRequest;
import de.calrorix.customer.interfaces.ManualRequestListener;
import de.calrorix.customer.interfaces.ProgressCallbacks;
import de.calrorix.library.calendar.TabDateTimeSelect;
import de.calrorix.library.ui.helpers.DateHelpers;
import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.interfaces.NeedsOK;
import de.calrorix.wizard.library.interfaces.WizardView;
import de.calrorix.wizard.library.views.BaseWizardView;
import de.calrorix.wizard.library.views.WizardViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeWizardView extends BaseWizardView<TabDateTimeSelect> implements NeedsOK {
    public static final int PROGRESS_TIMEOUT_MILLIS = 10000;

    /**
     * Slots from every month fetched so far, appended in reply order; onTimeSelected searches this
     * whole list.
     */
    private List<BookableDate> bookableDates = new ArrayList<>();
    /**
     * Month offsets relative to the current month, added before each response arrives. No month is
     * fetched twice, but one whose request failed is dropped again, so showing it again retries.
     */
    private List<Integer> requestedMonths = new ArrayList<>();
    private ProgressCallbacks progressCallbacks;
    private DateTimeSelectInput input;
    /**
     * Null until a time matching a fetched slot is picked; getValue, getDisplayValue and isValid
     * all derive from it.
     */
    private DateTime currentlySelectedDate = null;
    private boolean slotsValid = false;
    /**
     * Time-zone id from the caller, used for the calendar, for display and to convert the picked
     * time.
     */
    private String timeZone;
    private int requestCount = 0;
    private Handler handler;

    public DateTimeWizardView(Context context, WizardViewGroup group, DateTimeSelectInput input, String timeZone, ProgressCallbacks progressCallbacks) {
        super(context, group);
        this.progressCallbacks = progressCallbacks;
        this.input = input;
        this.timeZone = timeZone;
        this.handler = new Handler();

        init();
    }

    private void init() {
        requestCount = 0;

        setView(new TabDateTimeSelect(getContext(), timeZone));
        // Joda months run 1 to 12 and Calendar months run 0 to 11, hence the subtraction; the
        // current month is offset 0 and is requested at once.
        getContainerView().init(DateTime.now().getMonthOfYear()-1, DateTime.now().getYear(), 24);
        requestMonth(0, DateTime.now().getMonthOfYear()-1, DateTime.now().getYear());

        getContainerView().setDateTimeSelectedListener(dateTimeSelectedListener);
        // Stays hidden until onExpand shows it.
        getGroup().hideOkButton();
    }

    private void requestMonth(final int offset, int month, int year) {
        // The offset is checked before any work, so a month shown again sends no second request
        // while the first is pending or done.
        if(!requestedMonths.contains(offset)) {
            requestedMonths.add(offset);

            // Day 1 and getActualMaximum give the month's full range, for example days 1 to 30 for
            // a 30-day month, sent as start_date and end_date.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            Date firstDate = cal.getTime();
            cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date lastDate = cal.getTime();

            // The parameter object comes from the input and is written into on each call; its map
            // goes both to the request and to its listener.
            DynamicPojo<String> requestParams = input.getBookable_dates_parameters();
            requestParams.set("compact", "true");
            requestParams.set("start_date", DateHelpers.formatApiDate(firstDate));
            requestParams.set("end_date", DateHelpers.formatApiDate(lastDate));
            // Each showProgress here is matched by one hideProgress in the listener, on success or
            // on failure.
            progressCallbacks.showProgress();
            BookableDateRequest client = new BookableDateRequest(input.getBookable_dates_method(),
                    input.getBookable_dates_url(),
                    requestParams.any(),
                    new BookableDateListener(requestParams.any(), this, offset));
            client.start();
        }
    }

    @Override
    public String getDisplayValue(String subKey) {
        // Shows the selection in the merchant's time zone, or else the "nothing selected" string.
        return currentlySelectedDate == null ? getContext().getString(R.string.libwizard_nothing_selected) : DateHelpers.formatDateWithTimeVerbose(currentlySelectedDate, timeZone);
    }

    @Override
    public String getValue() {
        return currentlySelectedDate == null ? null : DateHelpers.formatDateISO8601(currentlySelectedDate);
    }

    @Override
    public WizardView postAddView() {
        return this;
    }

    @Override
    public WizardView preDestroy() {
        return this;
    }

    @Override
    public WizardView setPlaceholder(String placeholderText) {
        return null;
    }

    @Override
    public WizardView focus() {
        getGroup().scrollTo(this);
        Helpers.hideKeyboard();
        return this;
    }

    @Override
    public boolean isValid() {
        // Valid only once a time matching a fetched slot has been picked.
        return getValue() != null;
    }

    @Override
    public void setHasErrors(boolean hasErrors) {
        super.setHasErrors(hasErrors);
        if (hasErrors) {
            Toast.makeText(getContext(), R.string.error_select_date_time, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onExpand() {
        getContainerView().showTimeViewInstant();
        // Shows the OK button that init hid.
        getGroup().showOkButton();
    }

    private class BookableDateListener implements ManualRequestListener<BookableDate.Page> {
        private Map<String, String> values;
        private int monthOffset;
        private DateTimeWizardView wizardView;

        private BookableDateListener(final Map<String, String> values, final DateTimeWizardView wizardView, int monthOffset) {
            this.values = values;
            this.monthOffset = monthOffset;
            this.wizardView = wizardView;
        }

        @Override
        public void onRequestFailure(Exception error) {
            // Integer.valueOf makes this remove the element equal to the offset; remove(int) would
            // treat the offset as a list index.
            requestedMonths.remove(Integer.valueOf(monthOffset));
            progressCallbacks.hideProgress();
        }

        @Override
        public void onRequestSuccess(BookableDate.Page page) {
            // Slots are kept for matching in onTimeSelected before the calendar learns which days,
            // hours and minutes are enabled.
            bookableDates.addAll(page.getBookable_dates());

            getContainerView().addEnabledDays(monthOffset, page.getDays());

            for(DateTime d:page.getActiveDays()) {
                HashMap<Integer, HashSet<Integer>> hoursMinutes = page.getHoursAndMinutesForAGivenDay(d);
                // A day with no hour data stays enabled as a day only, with no hours or minutes
                // added.
                if(hoursMinutes != null) {
                    getContainerView().addEnabledHours(monthOffset, d.getDayOfMonth(), hoursMinutes.keySet());

                    for(Integer h:hoursMinutes.keySet()) {
                        getContainerView().addEnabledMinutes(monthOffset, d.getDayOfMonth(), h, hoursMinutes.get(h));
                    }
                }
            }
            // One refresh after all additions for the month, then the progress indicator is
            // hidden.
            getContainerView().notifyDataSetChanged();
            progressCallbacks.hideProgress();
        }
    }

    private TabDateTimeSelect.OnDateTimeSelectedListener dateTimeSelectedListener = new TabDateTimeSelect.OnDateTimeSelectedListener() {

        @Override
        public void onDateSelected(Calendar date) {
            // Choosing a day drops any earlier time, so the step holds no value until a time is
            // picked.
            currentlySelectedDate = null;
            clear();
        }

        @Override
        public void onTimeSelected(Calendar date, int hour, int minute) {
            Calendar c = Calendar.getInstance();
            // Builds the picked moment in the device's default zone with seconds set to 0; it is
            // converted to the merchant's zone only on a match.
            c.set(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DAY_OF_MONTH),hour,minute,0);
            clear();
            for(BookableDate d:bookableDates) {
                // The first slot with the same day, hour and minute wins; with no match the value
                // stays cleared and the group is not submitted.
                if (DateHelpers.isSameDay(d.getDate(), date)) {
                    if(d.getDate().getHourOfDay() == hour && d.getDate().getMinuteOfHour() == minute) {
                        DateTime merchantTime = new DateTime(c).toDateTime(DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone)));
                        // The stored value is the slot's own string form, while
                        // currentlySelectedDate holds the converted picked time.
                        setValue(d.getDate().toString());
                        currentlySelectedDate = merchantTime;
                        getGroup().submitGroup();
                        break;
                    }
                }
            }
        }

        @Override
        public void onMonthDisplayed(int offset, int month, int year) {
            // Delegates to requestMonth, whose offset check keeps repeated displays of a month
            // from fetching it again.
            requestMonth(offset, month, year);
        }
    };

}
