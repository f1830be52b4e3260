/*
 * Shows a run of consecutive months as swipeable pages, each a DateTimeView for one month, and
 * keeps one shared date, hour and minute selection for all of them. Pages are identified by their
 * offset from the start month given to init(), which must run before the pager is measured. A tap
 * on any page updates the shared selection and pushes it back to every attached page. It then
 * recomputes which hours and minutes the page of the selected month may offer, and only then tells
 * the outer listener. Enabled days, hours and minutes are stored by offset through the add methods
 * and are applied to pages whenever the adapter refreshes.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DateTimeSelect extends ViewPager {

    /**
     * Outer callbacks, with months 0-based as in Calendar. onMonthDisplayed also passes the page
     * offset, and by the time onDateSelected fires the hour and minute have already been cleared
     * to -1.
     */
    public interface OnDateTimeSelectedListener {
        void onDateSelected(Calendar selectedDate);
        void onTimeSelected(Calendar selectedDate, int hour, int minute);
        void onMonthDisplayed(int position, int month, int year);
    }

    /**
     * Pager Adapter for providing Views to the View Pager and populate them with DateTimes.
     *
     */

    private class DateTimeViewAdapter extends PagerAdapter {

        /**
         * Views removed by destroyItem wait here and are reused first by instantiateItem, so
         * swiping back and forth does not inflate a new layout for every page.
         */
        private Queue<View> destroyedViews = new LinkedList<View>();

        /**
         * Builds or reuses the page for offset position. It points the page at its month, hands it
         * the shared selection and a listener that writes taps back into the outer fields, and
         * then refreshes all attached pages.
         */
        public Object instantiateItem(ViewGroup container, int position) {

            DateTimeView dateTimeView;
            if ( destroyedViews.size() == 0)
            {
                dateTimeView = new DateTimeView(getContext());
                dateTimeView.setLayoutParams( new ViewGroup.LayoutParams(500,5000));
            } else
            {
                dateTimeView = (DateTimeView) destroyedViews.poll();
            }

            // Calendar.MONTH is 0-based and add() carries into the year. Start month 10 plus
            // position 3 gives month 1 of the following year. The day is set to 1 first, so today's
            // day cannot roll a shorter start month into the next.
            Calendar monthDate = Calendar.getInstance();
            monthDate.set(Calendar.DAY_OF_MONTH, 1);
            monthDate.set(Calendar.YEAR, startYear);
            monthDate.set(Calendar.MONTH, startMonth);
            monthDate.add(Calendar.MONTH, position );

            // Added before the refresh calls below, because they reach pages only through
            // getChildCount() and getChildAt().
            container.addView(dateTimeView, 0);
            dateTimeView.init( monthDate.get(Calendar.MONTH), monthDate.get(Calendar.YEAR) );
            dateTimeView.setSelection( selectedDate, selectedHour, selectedMinute );
            dateTimeView.invalidate();
            // Each use installs a fresh listener, replacing the one the view carried for its
            // previous page.
            dateTimeView.setDateTimeSelectedListener( new DateTimeView.OnDateTimeSelectedListener() {
                @Override
                public void onDateSelected(Calendar selectedDate) {
                    DateTimeSelect.this.selectedDate = selectedDate;
                    // A new date clears the time choice, so the hour and minute grids start empty
                    // for the new day.
                    selectedHour = -1;
                    selectedMinute = -1;
                    refreshSelections();
                    refreshSlots();

                    if (DateTimeSelect.this.dateTimeSelectedListener != null)
                    {
                        DateTimeSelect.this.dateTimeSelectedListener.onDateSelected(DateTimeSelect.this.selectedDate);
                    }
                }

                @Override
                public void onTimeSelected(Calendar selectedDate, int hour, int minute) {
                    DateTimeSelect.this.selectedDate = selectedDate;
                    selectedHour = hour;
                    selectedMinute= minute;
                    refreshSelections();
                    refreshSlots();

                    if (DateTimeSelect.this.dateTimeSelectedListener != null)
                    {
                        DateTimeSelect.this.dateTimeSelectedListener.onTimeSelected(DateTimeSelect.this.selectedDate, selectedHour, selectedMinute);
                    }

                }
            });

            // The tag must be set before the refresh calls, because refreshSlots unboxes every
            // child's tag as its month offset; a reused view's old tag is replaced here.
            dateTimeView.setTag(Integer.valueOf(position));
            refreshSelections();
            refreshSlots();

            return dateTimeView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so it destroys and re-creates them, reapplying month, selection and slots.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            destroyedViews.add((View)object);
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return monthCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            // After the pager's own update, every child still attached gets the current selection
            // and slot sets.
            super.notifyDataSetChanged();
            refreshSelections();
            refreshSlots();
        }

        /**
         * DateTimeView.setSelection keeps the time only when its calendar accepts the date, so
         * pushing the same selection to every page is enough.
         */
        private void refreshSelections() {
            for (int i = 0; i < getChildCount(); i++) {
                ((DateTimeView) getChildAt(i)).setSelection( selectedDate, selectedHour, selectedMinute);
                getChildAt(i).invalidate();
            }
        }

        /**
         * Only the page whose offset matches the selected date's month is given stored hour and
         * minute sets; every other page, and that page when nothing is stored, gets empty sets.
         * Example: offset 3, day 7, hour 14 looks up hours under "3-7" and minutes under "3-7-14".
         */
        private void refreshSlots() {
            for (int i=0; i < getChildCount(); i++) {
                DateTimeView childView = ((DateTimeView) getChildAt(i));
                int monthOffset = (Integer) childView.getTag();

                Set<Integer> enabledSlots = new HashSet<>();
                Set<Integer> enabledMinutes = new HashSet<>();
                if ( selectedDate!= null
                    && monthOffset == getSelectedOffset() )
                {
                    String day = monthOffset + "-" + selectedDate.get(Calendar.DAY_OF_MONTH);
                    if ( enabledHours.containsKey(day) )
                    {
                        enabledSlots = enabledHours.get(day);
                    }

                    // Minutes apply only once an hour is chosen; -1 means no hour.
                    if ( selectedHour >= 0 )
                    {
                        String hourString = day + "-" + selectedHour;
                        if (DateTimeSelect.this.enabledMinutes.containsKey(hourString))
                        {
                            enabledMinutes = DateTimeSelect.this.enabledMinutes.get(hourString);
                        }
                    }
                }

                childView.setEnabledHours(enabledSlots);
                childView.setEnabledMinutes(enabledMinutes);

                // Days come straight from the map and are null for an offset that was never added.
                childView.setEnabledDays( DateTimeSelect.this.enabledDays.get( monthOffset ) );
                getChildAt(i).invalidate();
            }
        }
    }

    /**
     * Start month is 0-based as in Calendar; together with the year it defines page offset 0.
     */
    private int startYear;
    private int startMonth;
    /**
     * Number of pages; it stays 0 until init(), and onMeasure rejects that.
     */
    private int monthCount;

    private OnDateTimeSelectedListener dateTimeSelectedListener = null;

    private Calendar selectedDate = null;
    /**
     * -1 in either field means no hour or minute is chosen.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;

    /**
     * Enabled days of the month, keyed by page offset.
     */
    private ConcurrentHashMap<Integer,Set<Integer>> enabledDays = new ConcurrentHashMap<>();
    /**
     * Hours are keyed "offset-day" and minutes "offset-day-hour", matching the strings
     * refreshSlots builds.
     */
    private ConcurrentHashMap<String,Set<Integer>> enabledHours = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String,Set<Integer>> enabledMinutes = new ConcurrentHashMap<>();

    public DateTimeSelect(final Context context) {
        super(context);
    }

    public DateTimeSelect(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public int getStartMonth() { return startMonth; }

    public int getStartYear() { return startYear; }

    /**
     * Initialize the Date View and fill it with DateTimeViews
     */

    public void init( int startMonth, int startYear, int monthCount )
    {
        this.startMonth = startMonth;
        this.startYear = startYear;
        this.monthCount = monthCount;

        setAdapter(new DateTimeViewAdapter());
        getAdapter().notifyDataSetChanged();
        invalidate();

        // Copies captured by the page listener; a later init() installs a new listener with its
        // own copies.
        final int cYear = this.startYear;
        final int cMonth = this.startMonth;
        setOnPageChangeListener( new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The month is computed only when someone listens, with the same arithmetic as
                // instantiateItem, so onMonthDisplayed and the shown page agree.
                if (dateTimeSelectedListener != null) {
                    Calendar monthDate = Calendar.getInstance();
                    // Day 1 first, so today's day cannot roll a shorter start month into the next.
                    monthDate.set(Calendar.DAY_OF_MONTH, 1);
                    monthDate.set(Calendar.YEAR, cYear);
                    monthDate.set(Calendar.MONTH, cMonth);
                    monthDate.add(Calendar.MONTH, position);

                    dateTimeSelectedListener.onMonthDisplayed( position, monthDate.get(Calendar.MONTH), monthDate.get(Calendar.YEAR) );
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Merging into a month that already has a set refreshes the pages at once. The first set for a
     * month is stored as given, without a refresh, and later merges add into that same set object.
     */
    public synchronized void addEnabledDays(int monthOffset, Set<Integer> days ) {
        if ( enabledDays.containsKey(monthOffset))
        {
            enabledDays.get(monthOffset).addAll(days);
            getAdapter().notifyDataSetChanged();
        } else {
            ArrayList<Integer> dayList = new ArrayList<>();
            dayList.addAll(days);
            enabledDays.put( monthOffset, days );
        }
    }

    public synchronized void addEnabledHours( int monthOffset, int day, Set<Integer> hours ) {
        // Replaces any earlier hours for that day; nothing is redrawn until
        // notifyDataSetChanged().
        enabledHours.put(monthOffset + "-" + day, hours);
    }

    public synchronized void addEnabledMinutes( int monthOffset, int day, int hour, Set<Integer> minutes ) {
        // Replaces any earlier minutes for that hour; like the hours, they show only after a
        // refresh.
        enabledMinutes.put(monthOffset + "-" + day + "-" + hour, minutes);
    }

    /**
     * Rebuilds the pages so the stored days, hours, minutes and the selection are applied.
     */
    public synchronized void notifyDataSetChanged()
    {
        getAdapter().notifyDataSetChanged();
    }

    public void setDateTimeSelectedListener( OnDateTimeSelectedListener onDateTimeSelectedListener )
    {
        this.dateTimeSelectedListener = onDateTimeSelectedListener;
    }

    /**
     * Measure the current height of the Pager Views
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec ) {

        // monthCount is 0 only before init(), so measuring too early fails at once.
        if ( monthCount == 0 )
        {
            throw new IllegalStateException("Must have at least one month to display.  Did you forget to call init()?");
        }

        int height = 0;

        // Math.min(1, ...) limits the loop to the first child at most. Its natural height,
        // measured without a height limit, becomes the pager's exact height; with no children yet
        // the height is 0.
        for (int i = 0; i < Math.min( 1, getChildCount()); i++) {
            final View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int h = child.getMeasuredHeight();
            if (h > height) {
                height = h;
            }
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) );

    }

    /**
     * Example: start month 10 and a selected month 1 of the next year give 12 + (1 − 10) = 3.
     * Returns -1 with no selection, and a month before the start also gives a negative offset that
     * matches no page.
     */
    private int getSelectedOffset()
    {
        if ( selectedDate == null )
        {
            return -1;
        } else {

            int month = selectedDate.get(Calendar.MONTH);
            int year = selectedDate.get(Calendar.YEAR);

            // get the page position that corresponds to the selected month:
            // whole years since the start year plus months since the start month
            int offsetMonths = (year - startYear) * 12;
            month -= startMonth;
            offsetMonths += month;

            return offsetMonths;
        }
    }
}
