package de.calrorix.library.calendar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.helpers.DateHelpers;

import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Months;

/**
 * This control is the main control that contains the whole date/time selection. It first displays a calendar view and afterwards the time view.
 */
public class TabDateTimeSelect extends RelativeLayout
{
    /**
     * Interface to listen to Time/ date selection. It informs you about selected dates and times.
     * The onMonthDisplayed method is triggered, when the current month changes.
     */
    public interface OnDateTimeSelectedListener
    {
        void onDateSelected(Calendar date);

        void onMonthDisplayed(int monthOffset, int month, int year);

        void onTimeSelected(Calendar date, int hour, int minute);
    }
    private CalendarSwipeView calendarSwipeView;
    private TimeView timeView;
    private FrameLayout container;
    private TextView btnLeft;
    private TextView btnRight;

    /**
     * Keys are monthOffset-day for hours and monthOffset-day-hour for minutes, and they must match
     * the keys built in setEnabledTimes. A later put for the same key replaces the earlier set.
     */
    private ConcurrentHashMap<String, Set<Integer>> enabledHours = new ConcurrentHashMap<String, Set<Integer>>();
    private ConcurrentHashMap<String, Set<Integer>> enabledMinutes = new ConcurrentHashMap<>();

    private OnDateTimeSelectedListener dateTimeSelectedListener = null;

    private Calendar selectedDate = null;
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private boolean isTimeView = false;
    /**
     * Only used to format the date header of the time view.
     */
    private String timeZone = null;

    /**
     * Instanciates a Tab Date Time Select
     * @param context app context
     * @param timeZone time zone for the actual (local) date time, eg. Europe/Berlin
     */
    public TabDateTimeSelect(Context context, String timeZone)
    {
        super(context);
        this.timeZone = timeZone;
        init();
    }

    /**
     * Inflates the layout into this view and wires both arrows. The time view stays hidden until a
     * date is picked.
     */
    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.tab_date_time_view, this, true);
        container = (FrameLayout) findViewById(R.id.container);
        calendarSwipeView = (CalendarSwipeView) findViewById(R.id.calendar_swipe_view);
        timeView = (TimeView) findViewById(R.id.timeview);
        btnLeft = (TextView) findViewById(R.id.btn_left);
        btnRight = (TextView) findViewById(R.id.btn_right);

        // set font-awesome icons for the arrows
        Fontawesome.setIcon(btnLeft, Fontawesome.IconValue.fa_angle_left);
        Fontawesome.setIcon(btnRight, Fontawesome.IconValue.fa_angle_right);

        timeView.init();
        timeView.setVisibility(GONE);

        btnLeft.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In the date view the left arrow pages back, never below page 0. In the time view
                // it returns to the calendar.
                if (!isTimeView)
                {
                    if (calendarSwipeView.getCurrentItem() > 0)
                    {
                        calendarSwipeView.setCurrentItem(calendarSwipeView.getCurrentItem() - 1, true);
                    }
                }
                else
                {
                    showDateView();
                }
            }
        });
        btnRight.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The right arrow only pages forward in the date view and stops at the last page.
                // In the time view it is faded out and does nothing.
                if (!isTimeView)
                {
                    if (calendarSwipeView.getCurrentItem() < calendarSwipeView.getAdapter().getCount() - 1)
                    {
                        calendarSwipeView.setCurrentItem(calendarSwipeView.getCurrentItem() + 1, true);
                    }

                }
            }
        });
        this.isTimeView = false;
    }

    /**
     * Must be called before data will be used
     * @param startMonth the month of the year to start with, 0-based
     * @param startYear the year of the startMonth
     * @param maxCount how much month will be displayed in maximum
     */
    public void init(int startMonth, int startYear, int maxCount)
    {
        calendarSwipeView.init(startMonth, startYear, maxCount);
        calendarSwipeView.setDateSelectedListener(new CalendarSwipeView.OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(Calendar date)
            {
                // The outer listener is told first, with the date passed on as is, including null.
                // Hour and minute are cleared afterwards.
                if (dateTimeSelectedListener != null)
                {
                    dateTimeSelectedListener.onDateSelected(date);
                }
                selectedDate = date;
                selectedHour = selectedMinute = -1;
                // A null date keeps the calendar shown.
                if (selectedDate != null)
                {
                    showTimeView();
                }
            }

            @Override
            public void onMonthDisplayed(int monthOffset, int month, int year)
            {
                if (dateTimeSelectedListener != null)
                {
                    dateTimeSelectedListener.onMonthDisplayed(monthOffset, month, year);
                }
                // The left arrow is grey on the first month, where there is no earlier page.
                if (monthOffset == 0)
                {
                    btnLeft.setTextColor(getResources().getColor(R.color.u_middle_gray));
                }
                else
                {
                    btnLeft.setTextColor(getResources().getColor(R.color.u_action_orange));
                }
            }
        });
        btnLeft.setTextColor(getResources().getColor(R.color.u_middle_gray));
    }

    /**
     * Show the time view for setting the time.
     */
    private void showTimeView()
    {
        selectedMinute = -1;
        selectedHour = -1;
        btnLeft.setTextColor(getResources().getColor(R.color.u_action_orange));

        // The time view starts one calendar height below, and both views slide up together over
        // 400 ms. Meanwhile the left arrow turns 90 degrees and the right arrow fades out.
        final float calendarSwipeViewHeight = calendarSwipeView.getHeight();

        timeView.setVisibility(VISIBLE);
        timeView.setTranslationY(calendarSwipeViewHeight);

        ValueAnimator transition = ValueAnimator.ofFloat(0.0f, calendarSwipeViewHeight);
        transition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                timeView.setTranslationY(calendarSwipeViewHeight - (Float) valueAnimator.getAnimatedValue());
                calendarSwipeView.setTranslationY(-(Float) valueAnimator.getAnimatedValue());
                btnLeft.setRotation(90 * valueAnimator.getAnimatedFraction());
                btnRight.setAlpha(1 - valueAnimator.getAnimatedFraction());
            }
        });
        transition.setDuration(400);
        transition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                calendarSwipeView.setVisibility(GONE);
                btnLeft.setRotation(90);
                btnRight.setAlpha(0.0f);
                // This is set only when the animation ends, so arrow clicks during the slide still
                // act as in the date view.
                isTimeView = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        transition.start();

        timeView.setHeaderText(DateHelpers.formatDateVerbose(new DateTime(selectedDate), timeZone));
        timeView.setHeaderClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDateView();
            }
        });
        timeView.setTimeSelectedListener(new TimeView.OnTimeSelectedListener()
        {
            @Override
            public void onTimeSelected(int hour, int minute)
            {
                selectedHour = hour;
                selectedMinute = minute;

                // Enabled sets are reloaded before notifying, so the minutes for the newly chosen
                // hour are in place.
                setEnabledTimes();

                if(dateTimeSelectedListener != null)
                {
                    dateTimeSelectedListener.onTimeSelected(selectedDate, selectedHour, selectedMinute);
                }
            }
        });
        setEnabledTimes();
    }

    /**
     * Show the time view in the fast method without any time-consuming animations
     */
    public void showTimeViewInstant()
    {
        // Does nothing without a selected date, and runs no animation or header update.
        if(this.selectedDate != null)
        {
            btnLeft.setTextColor(getResources().getColor(R.color.u_action_orange));
            selectedMinute = selectedHour = -1;
            calendarSwipeView.setVisibility(GONE);
            timeView.setVisibility(VISIBLE);
            isTimeView = true;
            setEnabledTimes();
        }
    }

    /**
     * Show the date/calendar view for selecting the date
     */
    private void showDateView()
    {
        // Clearing the date first makes setEnabledTimes and getSelectedOffset treat the view as
        // having no selection.
        selectedDate = null;
        calendarSwipeView.clearSelection();
        selectedHour = selectedMinute = -1;

        // Away from the first page, the left arrow keeps the orange color set for the time view.
        if (calendarSwipeView.getCurrentItem() == 0)
        {
            btnLeft.setTextColor(getResources().getColor(R.color.u_middle_gray));
        }

        final float timeViewHeight = timeView.getHeight();
        calendarSwipeView.setVisibility(VISIBLE);
        calendarSwipeView.setTranslationY(-timeViewHeight);

        // The reverse of showTimeView: the calendar slides back down from above, while the arrows
        // return to 0 degrees and full opacity.
        ValueAnimator transition = ValueAnimator.ofFloat(timeViewHeight, 0.0f);
        transition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                timeView.setTranslationY(timeViewHeight - (Float) valueAnimator.getAnimatedValue());
                calendarSwipeView.setTranslationY(-(Float) valueAnimator.getAnimatedValue());
                btnLeft.setRotation(90 * (1 - valueAnimator.getAnimatedFraction()));
                btnRight.setAlpha(valueAnimator.getAnimatedFraction());
            }
        });
        transition.setDuration(400);
        transition.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                timeView.setVisibility(GONE);
                btnLeft.setRotation(0);
                btnRight.setAlpha(1.0f);
                isTimeView = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        transition.start();
        selectedDate = null;
    }

    private void setEnabledTimes()
    {
        // This is -1 when no date is selected, and then both hour and minute limits are cleared
        // with null.
        final int offset = getSelectedOffset();
        if(offset >= 0)
        {
            // A day with no added hours yields null from the map, which is passed on unchanged.
            Set<Integer> hours = enabledHours.get(offset + "-" + selectedDate.get(Calendar.DAY_OF_MONTH));
            timeView.getHours().setEnabledCells(hours);
            // Minutes depend on the hour, so they are only looked up once an hour is chosen.
            // Otherwise the selection is cleared.
            if(selectedHour >= 0)
            {
                Set<Integer> minutes = enabledMinutes.get(offset + "-" + selectedDate.get(Calendar.DAY_OF_MONTH) + "-" + selectedHour);
                timeView.getMinutes().setEnabledCells(minutes);
                timeView.setSelection(selectedHour, selectedMinute);
            }
            else
            {
                timeView.getMinutes().setEnabledCells(null);
                timeView.setSelection(-1, -1);
            }
        }
        else
        {
            timeView.getHours().setEnabledCells(null);
            timeView.getMinutes().setEnabledCells(null);
        }
    }

    private int getSelectedOffset()
    {
        if(selectedDate == null) return -1;

        // Joda months are 1-based, hence the +1. Counts whole months from the 1st of the start
        // month: with start month 10 (0-based), a date in the same month gives 0 and one in the
        // following month gives 1.
        final Months months = Months.monthsBetween(new DateTime(calendarSwipeView.getStartYear(), calendarSwipeView.getStartMonth() + 1, 1, 0, 0), new DateTime(selectedDate));

        return months.getMonths();
    }

    /**
     * Set the listener that is informed about several date/time changes through callback methods
     * @param dateTimeSelectedListener the listener that gets all the information
     */
    public void setDateTimeSelectedListener(OnDateTimeSelectedListener dateTimeSelectedListener)
    {
        this.dateTimeSelectedListener = dateTimeSelectedListener;
    }

    /**
     * Add a set of enabled (selectable) days for a specific month
     * @param monthOffset the month for this set, started with 0 as first
     * @param days the days of the month of the monthOffset
     */
    public synchronized void addEnabledDays(int monthOffset, Set<Integer> days)
    {
        // Days go to the calendar pages. Hours and minutes stay here and are read when a date is
        // picked.
        calendarSwipeView.addEnabledDays(monthOffset, days);
    }

    /**
     * Add a set of enabled (selectable) hours for a specific day and month
     * @param monthOffset the month offset for this set, the first is 0
     * @param day the day of the month
     * @param hours the set of enabled/ selectable hours
     */
    public synchronized void addEnabledHours(int monthOffset, int day, Set<Integer> hours)
    {
        // Replaces any set already stored for the same month offset and day.
        this.enabledHours.put(monthOffset + "-" + day, hours);
    }

    /**
     * Add a set of enabled (selectable) minutes for a specific day, month and hour
     * @param monthOffset the month offset for this set, the first is 0
     * @param day the day of the month
     * @param hour the hour of the day and month to represent the minutes
     * @param minutes the set of available minutes for the given day, month and hour
     */
    public synchronized void addEnabledMinutes(int monthOffset, int day, int hour, Set<Integer> minutes)
    {
        this.enabledMinutes.put(monthOffset + "-" + day + "-" + hour, minutes);
    }

    /**
     * Call this method, when the underlying data set has changed.
     */
    public void notifyDataSetChanged()
    {
        // Only the calendar pages are refreshed. Hours and minutes are read at selection time, so
        // changes show on the next date or hour pick.
        calendarSwipeView.notifyDataSetChanged();
    }
}
