/*
 * A 6 by 4 grid of the hours 0 to 23 that reports a tapped active hour to one listener, and
 * reports -1 when its selection is cleared.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.util.AttributeSet;

public class HourView extends GridView {

    public interface OnHourSelectedListener {
        void onHourSelected(int hour);
    }

    private OnHourSelectedListener hourSelectedListener = null;

    public HourView(Context context,
                     AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);

        // init runs after the base constructor has set up the paints, and it marks the grid ready
        // for drawing.
        init();
    }

    public HourView(Context context,
                     AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public HourView(Context context) {
        super(context);

        init();
    }

    @Override
    protected void onResetSelection() {
        if ( hourSelectedListener != null ) {
            hourSelectedListener.onHourSelected(-1);
        }
    }

    public void setHourSelectedListener( OnHourSelectedListener hourSelectedListener )
    {
        this.hourSelectedListener = hourSelectedListener;
    }

    @Override
    protected void init() {
        super.init();

        cells = new int[6][];
        cellStates = new int[6][];

        for ( int r = 0; r < 6; r++) {
            cells[r] = new int[4];
            cellStates[r] = new int[4];
            for ( int c = 0; c < 4; c++ ) {

                // Row-major numbering: row 5, column 3 gives 5*4 + 3 = 23.
                cells[r][c] = r*4 + c;
                cellStates[r][c] = STATE_ACTIVE; // initially every hour is selectable
            }
        }

        setInitialized(true);
    }

    @Override
    protected void handleClick(float x, float y, int r, int c, int state) {
        // Only STATE_ACTIVE is reported, so a cell in STATE_TODAY is selected but not reported.
        if (state == STATE_ACTIVE && hourSelectedListener != null) {
            hourSelectedListener.onHourSelected(cells[r][c]);
        }
    }
}
