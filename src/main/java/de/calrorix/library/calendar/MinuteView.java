/*
 * A 6 by 2 grid of minutes in steps of five, from 0 to 55, that reports a tapped minute to one
 * listener, and reports -1 when its selection is cleared.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.util.AttributeSet;

public class MinuteView extends GridView {

    public interface OnMinuteSelectedListener {
        void onMinuteSelected(int minute);
    }

    private OnMinuteSelectedListener minuteSelectedListener = null;

    public MinuteView(Context context,
                     AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public MinuteView(Context context,
                     AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MinuteView(Context context) {
        super(context);

        init();
    }

    @Override
    protected void onResetSelection() {
        if ( minuteSelectedListener != null ) {
            minuteSelectedListener.onMinuteSelected(-1);
        }
    }

    public void setMinuteSelectedListener( OnMinuteSelectedListener minuteSelectedListener )
    {
        this.minuteSelectedListener = minuteSelectedListener;
    }

    @Override
    protected void init() {
        super.init();

        cells = new int[6][];
        cellStates = new int[6][];

        for ( int r = 0; r < 6; r++) {
            cells[r] = new int[2];
            cellStates[r] = new int[2];
            for ( int c = 0; c < 2; c++ ) {
                // Row-major index times five: row 5, column 1 gives (5*2 + 1) * 5 = 55.
                cells[r][c] = (r*2 + c) * 5;
                cellStates[r][c] = STATE_ACTIVE; // initially every minute is selectable
            }
        }

        // Marking the grid ready lets onDraw run.
        setInitialized(true);
    }

    @Override
    protected void handleClick(float x, float y, int r, int c, int state) {
        // GridView already drops taps on disabled and inactive cells, so both active and today
        // cells reach the listener.
        if (state != STATE_INACTIVE && minuteSelectedListener != null) {
            minuteSelectedListener.onMinuteSelected(cells[r][c]);
        }
    }
}
