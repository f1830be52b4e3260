/*
 * MonthView lays out one month as a 6-by-7 grid of day numbers with columns starting on Monday,
 * and marks days of that month active and days of the neighbouring months inactive. init(month,
 * year) fills cells and cellStates and then flags the view as initialized. A click on an active
 * cell is turned into a Calendar for that day and passed to the listener, and a selection reset
 * sends it null. initStyles loads the header size, paint and day names that getHeaderHeight and
 * drawHeader use.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Calendar;

public class MonthView extends GridView
{
	public interface OnDateSelectedListener
	{
		public void onDateSelected(Calendar date);
	}
	/**
	 * When null, clicks and selection resets are ignored.
	 */
	private OnDateSelectedListener dateSelectedListener = null;
	private int year, month;
	private int headerHeight;
	private Paint headerPaint;
    private int headerLinePadding;
    private String[] dayNames;

	public MonthView(Context context)
	{
		super(context);
	}

    public MonthView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    public MonthView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

    public void setDateSelectedListener(OnDateSelectedListener dateSelectedListener)
	{
		this.dateSelectedListener = dateSelectedListener;
	}

    @Override
    protected void handleClick(float x, float y, int r, int c, int state)
    {
        // state 0: a day of the displayed month
        if(state == STATE_ACTIVE && dateSelectedListener != null)
        {
            // Only year, month and day are set, so the time of day stays at the current time.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, cells[r][c]);
            dateSelectedListener.onDateSelected(cal);
        }
    }

    @Override
    protected void initStyles()
    {
        super.initStyles();

        Resources res = getContext().getResources();
        headerHeight = res.getDimensionPixelSize(R.dimen.month_header_height);
        headerPaint = new Paint();
        headerPaint.setTextSize(res.getDimensionPixelSize(R.dimen.month_header_text_size));
        headerPaint.setColor(res.getColor(R.color.month_header_color));
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setAntiAlias(true);
        headerPaint.setStrokeWidth(res.getDimension(R.dimen.month_header_line_width));
        headerLinePadding = res.getDimensionPixelSize(R.dimen.month_header_line_padding);
        dayNames = res.getStringArray(R.array.day_names);
     }

	public void init(int month, int year)
	{
        super.init();

        this.year = year;
		this.month = month;

		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		// For example, February in a non-leap year gives 28.
		int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDayOffset = getFirstDayOffset(calendar);
		// Steps back to the Monday on or before the 1st: if the 1st is a Thursday, the offset is 3
		// and the grid starts three days earlier, in the previous month.
		calendar.add(Calendar.DATE, -firstDayOffset);

		boolean pastLastDay = false;
		int lastDayRow = -1;
		cells = new int[6][];
        cellStates = new int[6][];

		for(int r = 0; r < 6; r++)
		{
            cells[r] = new int[7];
            cellStates[r] = new int[7];
			for(int c = 0; c < 7; c++)
			{
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.add(Calendar.DAY_OF_MONTH, 1);

				cells[r][c] = day;

				// Row 0 cells before the offset belong to the previous month, and every cell after
				// the last day belongs to the next month.
				if((r == 0 && c < firstDayOffset) || pastLastDay)
				{
                    // day outside the displayed month
                    cellStates[r][c] = STATE_INACTIVE;
					// calendar moved in next month, fill remaining cells with empty
					if(lastDayRow <= 4 && pastLastDay && r > lastDayRow)
					{
						// Rows after the last day's row are blanked with -1 when that row is 0 to
						// 4, so a row made only of next-month days shows nothing. Next-month days
						// that share the last day's row keep their numbers.
						cells[r][c] = -1;
					}
				}
				else
				{
					// Only reached for days of the displayed month, so the first match with
					// lastDay starts the trailing part of the grid.
					if(day == lastDay)
					{
						pastLastDay = true;
						lastDayRow = r;
					}
                    cellStates[r][c] = STATE_ACTIVE;
				}
			}
		}
        setInitialized(true);
	}

    @Override
    protected String getCellText(int cell)
    {
        // Blank cells marked -1 are drawn as empty text.
        return cell < 0 ? "" : super.getCellText(cell);
    }

	@Override
	protected void onResetSelection()
	{
		if(dateSelectedListener != null)
		{
			// Passing null tells the listener that no date is selected.
			dateSelectedListener.onDateSelected(null);
		}
	}

    private int getFirstDayOffset(Calendar cal)
    {
        // Maps the weekday to a Monday-based column, 0 to 6, and Sunday falls through to 6.
        int firstDay = cal.get(Calendar.DAY_OF_WEEK);
        if(firstDay == Calendar.MONDAY)
        {
            return 0;
        }
        else if (firstDay == Calendar.TUESDAY)
        {
            return 1;
        }
        else if (firstDay == Calendar.WEDNESDAY)
        {
            return 2;
        }
        else if (firstDay == Calendar.THURSDAY)
        {
            return 3;
        }
        else if (firstDay == Calendar.FRIDAY)
        {
            return 4;
        }
        else if (firstDay == Calendar.SATURDAY)
        {
            return 5;
        }
        else return 6;
    }

    @Override
    protected int getHeaderHeight()
    {
        return headerHeight;
    }

    @Override
    protected void drawHeader(Canvas canvas)
    {
        // Integer division, so any leftover pixels stay on the right edge.
        int cellWidth = getWidth()/7;
        for(int c = 0; c < 7; c++)
        {
            int x = c * cellWidth + cellWidth/2;
            // Each name's baseline sits two paddings above the header bottom, and the divider line
            // sits one padding above it.
            canvas.drawText(dayNames[c], x, headerHeight-2*headerLinePadding, headerPaint);
            canvas.drawLine(0, headerHeight - headerLinePadding,
                    getWidth(), headerHeight - headerLinePadding, headerPaint);
        }
    }
}
