/*
 * One month page: a header with the localised month name above a MonthView grid. Date taps in the
 * grid are forwarded to this view's listener. Selection is checked against the month this view
 * shows before it is passed down to the grid, while enabled days are passed down unchanged.
 * init(month, year) must run before selection works, since setSelection compares against the
 * stored month and year.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class CalendarView extends LinearLayout {

    private TextView headerText;
    private MonthView monthView;
    private OnDateSelectedListener dateSelectedListener = null;
    private int year;
    private int month;

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public void setDateSelectedListener(OnDateSelectedListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    /**
     * Constructor setup. The grid's listener looks up this view's listener on each tap, so
     * setDateSelectedListener can be called at any time.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.calendar_view, this, true);
        headerText = (TextView) findViewById(R.id.tv_header);
        monthView = (MonthView) findViewById(R.id.month);
        monthView.setDateSelectedListener(new MonthView.OnDateSelectedListener() {

            @Override
            public void onDateSelected(Calendar date) {
                if (dateSelectedListener != null) {
                    dateSelectedListener.onDateSelected(date);
                }
            }
        });
    }

    // Month of year
    public void init(int month, int year) {
        this.year = year;
        this.month = month;
        monthView.init(month, year);

        // Day 1 is set first, so the current day of the month cannot roll a shorter month into the
        // next before its name is read.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        // Long month name in the device's default locale.
        String displayDate = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        headerText.setText(displayDate);

    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public boolean setSelection(Calendar date) {
        // Only a date inside this view's month and year selects a day. Null or any other date
        // passes -1 to the grid.
        if ((date != null) && (date.get(Calendar.YEAR) == year) && (date.get(Calendar.MONTH) == month)) {
            monthView.setSelection(date.get(Calendar.DAY_OF_MONTH));
            return true;
        }
        monthView.setSelection(-1);
        return false;

    }

    /**
     * Passed through as given, including null.
     */
    public void setEnabledDays(Set<Integer> enabledDays) {
        monthView.setEnabledCells(enabledDays);
    }

    public interface OnDateSelectedListener {
        public void onDateSelected(Calendar date);
    }
}
