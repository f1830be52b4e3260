/*
 * ViewPager that shows a run of consecutive months, one CalendarView per page, starting at a given
 * month and year. init must be called first: it stores the range, installs the private adapter and
 * reports each page change to the listener as a month and year. A single selected date is shared
 * by all pages. A map of enabled days, keyed by page offset, is pushed into every live page
 * whenever pages are created or the data set changes. Page views are reused through a queue of
 * destroyed pages.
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarSwipeView extends ViewPager {

    /**
     * Optional. Both callbacks are skipped while it is null.
     */
    private OnDateSelectedListener dateSelectedListener = null;
    private DateViewAdapter adapter;
    /**
     * Selection shared by all pages. Null means nothing is selected.
     */
    private Calendar selectedDate = null;
    /**
     * Zero-based month, as used by Calendar.MONTH.
     */
    private int startMonth;
    private int startYear;
    /**
     * Number of pages. It stays 0 until init, and onMeasure rejects 0.
     */
    private int monthCount;
    /**
     * The key is the page position, counted in months after the start month. The value is the set
     * of days enabled in that month.
     */
    private ConcurrentHashMap<Integer, Set<Integer>> enabledDays = new ConcurrentHashMap<>();

    public CalendarSwipeView(Context context) {
        super(context);
    }

    public CalendarSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartYear() {
        return startYear;
    }

    /**
     * Must run before the first measure pass. Calling it again installs a new adapter, so all
     * pages are rebuilt for the new range.
     */
    public void init(int startMonth, int startYear, int monthCount) {
        this.startMonth = startMonth;
        this.startYear = startYear;
        this.monthCount = monthCount;
        adapter = new DateViewAdapter();
        setAdapter(adapter);
        getAdapter().notifyDataSetChanged();
        invalidate();

        setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (dateSelectedListener != null) {
                    Calendar cDisplayed = Calendar.getInstance();
                    // Day 1 first, so today's day cannot roll a shorter start month into the next.
                    cDisplayed.set(Calendar.DAY_OF_MONTH, 1);
                    cDisplayed.set(Calendar.YEAR, startYear);
                    cDisplayed.set(Calendar.MONTH, startMonth);
                    // The position counts months from the start and rolls over into the next year.
                    // For example, startMonth 10 with position 3 gives month 1 of startYear + 1.
                    cDisplayed.add(Calendar.MONTH, position);
                    dateSelectedListener.onMonthDisplayed(position, cDisplayed.get(Calendar.MONTH), cDisplayed.get(Calendar.YEAR));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * If the offset is already present, the days are added into the stored set, which must
     * therefore accept additions. Otherwise the given set object itself is stored, so later
     * changes the caller makes to it show up here. Only the merge branch refreshes the pages
     * itself.
     */
    public synchronized void addEnabledDays(int monthOffset, Set<Integer> days) {
        if (enabledDays.containsKey(monthOffset)) {
            enabledDays.get(monthOffset).addAll(days);
            getAdapter().notifyDataSetChanged();
        } else {
            ArrayList<Integer> addList = new ArrayList<>();
            addList.addAll(days);
            enabledDays.put(monthOffset, days);
        }
    }

    /**
     * Delegates to the adapter, which recreates the pages and reapplies the selection and the
     * enabled days.
     */
    public synchronized void notifyDataSetChanged() {
        getAdapter().notifyDataSetChanged();
    }


    public void setDateSelectedListener(OnDateSelectedListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (monthCount == 0) {
            throw new IllegalStateException(
                    "Must have at least one month to display.  Did you forget to call init()?");
        }

        // The pager height is taken from the first child only
        int h = 0;
        for (int i = 0; i < Math.min(1, getChildCount()); i++) {
            View page = getChildAt(i);
            // Measuring with an UNSPECIFIED height lets the page report its natural height. That
            // height is then forced on the pager as an exact size.
            page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int pageHeight = page.getMeasuredHeight();
            if (pageHeight > h) {
                h = pageHeight;
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Needs init to have run, since the adapter is created there. Every live page is told that
     * nothing is selected.
     */
    public void clearSelection() {
        selectedDate = null;
        adapter.refreshSelections();
        adapter.refreshSlots();
    }

    private int getSelectedOffset() {
        if (selectedDate == null) {
            return -1;
        }
        int offset = 0;
        int yearDiff = selectedDate.get(Calendar.YEAR) - startYear;
        if (yearDiff == 0) {
            offset = selectedDate.get(Calendar.MONTH) - startMonth;
        } else {
            offset = selectedDate.get(Calendar.MONTH);
        }
        offset += yearDiff * 12;

        return offset;
    }

    public interface OnDateSelectedListener {
        public void onDateSelected(Calendar selectedDate);

        public void onMonthDisplayed(int offset, int month, int year);
    }

    private class DateViewAdapter extends PagerAdapter {

        /**
         * Pages the pager removes wait here, and instantiateItem reuses them before it creates a
         * new CalendarView.
         */
        private Queue<View> destroyedViews = new LinkedList<View>();

        @Override
        public int getCount() {
            return monthCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CalendarView v = null;
            if (destroyedViews.size() == 0) {
                v = new CalendarView(getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(500, 5000);
                v.setLayoutParams(params);
            } else {
                v = (CalendarView) destroyedViews.poll();
            }

            Calendar date = Calendar.getInstance();
            // Day 1 first, so today's day cannot roll a shorter start month into the next.
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.set(Calendar.YEAR, startYear);
            date.set(Calendar.MONTH, startMonth);
            date.add(Calendar.MONTH, position);
            container.addView(v, 0);

            // The month is set before the selection, because CalendarView.setSelection compares
            // the date against the month and year stored by its init.
            v.init(date.get(Calendar.MONTH), date.get(Calendar.YEAR));

            v.setSelection(selectedDate);
            v.invalidate();
            v.setDateSelectedListener(new CalendarView.OnDateSelectedListener() {

                @Override
                public void onDateSelected(Calendar date) {
                    // A tap on one page updates the shared date and refreshes every live page, so
                    // a previous selection on a neighbouring page is cleared.
                    selectedDate = date;
                    refreshSelections();
                    refreshSlots();
                    if (dateSelectedListener != null) {
                        dateSelectedListener.onDateSelected(selectedDate);
                    }
                }
            });
            // The tag records the position that refreshSlots uses as the key into enabledDays.
            v.setTag(position);
            // The tag has to be set before this point, because refreshSlots reads it from every
            // child, including this new one.
            refreshSelections();
            refreshSlots();
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate every page on each
            // notifyDataSetChanged, so each page is set up again for its month.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            destroyedViews.add((View) object);
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            refreshSelections();
            refreshSlots();
        }

        private void refreshSelections() {
            // Every pager child is cast to CalendarView. Each one compares the shared date against
            // its own month.
            for (int i = 0; i < getChildCount(); i++) {
                ((CalendarView) getChildAt(i)).setSelection(selectedDate);
                getChildAt(i).invalidate();
            }
        }

        private void refreshSlots() {
            for (int i = 0; i < getChildCount(); i++) {
                CalendarView v = (CalendarView) getChildAt(i);
                int offset = (Integer) v.getTag();
                // A month with no entry in the map gets null.
                v.setEnabledDays(enabledDays.get(offset));
                getChildAt(i).invalidate();
            }
        }
    }
}
