/*
 * Shows one month's calendar together with a time grid, both taken from the date_time_view layout,
 * and merges their taps into a single listener. A date tap is remembered and reported. A later
 * time tap is reported together with that remembered date. Selection coming from outside flows the
 * other way, through setSelection, and init(month, year) resets the view for reuse.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Set;

public class DateTimeView extends LinearLayout {

    public interface OnDateTimeSelectedListener {
        void onDateSelected(Calendar selectedDate);

        void onTimeSelected(Calendar selectedDate, int hour, int minute);
    }

    private CalendarView calendarView;
    private TimeView timeView;

    /**
     * Set only by a date tap on this view and cleared by init(month, year), so a time tap before
     * any date tap forwards null.
     */
    private Calendar selectedDate = null;
    private OnDateTimeSelectedListener dateTimeSelectedListener = null;

    public DateTimeView(Context context) {
        super(context);
        init();
    }

    public DateTimeView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimeView(Context context,
                        AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDateTimeSelectedListener(OnDateTimeSelectedListener dateTimeSelectedListener) {
        this.dateTimeSelectedListener = dateTimeSelectedListener;
    }

    /**
     * Called on every reuse by the pager, so the calendar is set to the new month, the time grid
     * is reset and the date tapped on the previous month is forgotten.
     */
    public void init(int month, int year) {
        selectedDate = null;

        calendarView.init(month, year);
        timeView.init();
    }

    /**
     * Inflates into this layout (attach = true) and wires the child listeners; it runs once from
     * each constructor.
     */
    private void init() {

        LayoutInflater.from(getContext())
                .inflate(R.layout.date_time_view, this, true);

        this.calendarView = (CalendarView) this.findViewById(R.id.calendar);
        this.timeView = (TimeView) this.findViewById(R.id.time);

        // Setup Listeners
        this.calendarView.setDateSelectedListener(new CalendarView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar calendar) {
                selectedDate = calendar;
                if (dateTimeSelectedListener != null) {
                    dateTimeSelectedListener.onDateSelected(calendar);
                }
            }
        });

        this.timeView.setTimeSelectedListener(new TimeView.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int hour, int minute) {
                if (dateTimeSelectedListener != null) {
                    dateTimeSelectedListener.onTimeSelected(selectedDate, hour, minute);
                }
            }
        });
    }

    /**
     * The time grid keeps the given hour and minute only when the calendar's setSelection returns
     * true; otherwise it is cleared with -1, -1. The date passed in is not stored in the field.
     */
    public void setSelection(Calendar selectedDate, int hour, int minute) {
        if (calendarView.setSelection(selectedDate)) {
            timeView.setSelection(hour, minute);
        } else {
            timeView.setSelection(-1, -1);
        }
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    public TimeView getTimeView() {
        return timeView;
    }

    /**
     * These three setters hand their sets through to the hour grid, the minute grid and the
     * calendar.
     */
    public void setEnabledHours(Set<Integer> enabledHours) {
        timeView.getHours().setEnabledCells(enabledHours);
    }

    public void setEnabledMinutes(Set<Integer> enabledMinutes) {
        timeView.getMinutes().setEnabledCells(enabledMinutes);
    }

    public void setEnabledDays(Set<Integer> selectableDays) {
        calendarView.setEnabledDays(selectableDays);
    }

}
