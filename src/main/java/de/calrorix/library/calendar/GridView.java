/*
 * Abstract base for a tappable grid of numbers: each cell holds an int drawn as centered text, and
 * a parallel state array decides its paint and whether it can be chosen. Subclasses fill cells and
 * cellStates in init() and then call setInitialized(true); drawing before that throws. A short tap
 * is turned into a row and column and ignored on inactive or disabled cells; otherwise the cell is
 * selected and passed to the subclass's handleClick. Clearing an existing selection, through a
 * negative setSelection or by disabling the selected cell, calls onResetSelection so subclasses
 * can report it.
 */
package de.calrorix.library.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Set;

public abstract class GridView extends View {

    /**
     * Drawing treats STATE_TODAY like STATE_ACTIVE. Inactive and disabled cells share the dim
     * paint and cannot be selected.
     */
    public static final int STATE_ACTIVE = 0,
            STATE_INACTIVE = 1,
            STATE_TODAY = 2,
            STATE_DISABLED = 3;

    /**
     * Both arrays hold rows of columns in the same shape; onDraw and handleClick size every column
     * from row 0.
     */
    protected int[][] cells;
    protected int[][] cellStates;

    private boolean isInitialized = false;

    private Paint activeTextPaint;
    private Paint inactiveTextPaint;
    private Paint selectedTextPaint;
    private Paint selectedBackPaint;

    /**
     * Largest finger movement, in event pixels along either axis, that still counts as a tap.
     */
    private final int CLICK_DISTANCE = 10;
    private boolean isClick = false;

    private float downX;
    private float downY;

    /**
     * -1 in either field means no selection.
     */
    private int selectedR = -1;
    private int selectedC = -1;

    public GridView(Context context) {
        super(context);
        isInitialized = false;
        initStyles();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInitialized = false;
        initStyles();
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isInitialized = false;
        initStyles();
    }

    protected void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
        forceLayout();
        invalidate();
    }

    /**
     * Four paints from resources. The text paints are centered horizontally, so the x passed to
     * drawText is the cell center.
     */
    protected void initStyles() {

        // Set up Paints
        activeTextPaint = new Paint();
        {
            Resources res = getContext().getResources();
            activeTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.cell_text_size));
            activeTextPaint.setColor(res.getColor(R.color.active_cell_text));
            activeTextPaint.setTextAlign(Paint.Align.CENTER);
            activeTextPaint.setAntiAlias(true);
        }

        inactiveTextPaint = new Paint();
        {
            Resources res = getContext().getResources();
            inactiveTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.inactive_cell_text_size));
            inactiveTextPaint.setColor(res.getColor(R.color.inactive_cell_text));
            inactiveTextPaint.setTextAlign(Paint.Align.CENTER);
            inactiveTextPaint.setAntiAlias(true);
        }

        selectedTextPaint = new Paint();
        {
            Resources res = getContext().getResources();
            selectedTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.selected_cell_text_size));
            selectedTextPaint.setColor(res.getColor(R.color.selected_cell_text));
            selectedTextPaint.setTextAlign(Paint.Align.CENTER);
            selectedTextPaint.setAntiAlias(true);
        }

        selectedBackPaint = new Paint();
        {
            Resources res = getContext().getResources();
            selectedBackPaint.setColor(res.getColor(R.color.selected_cell_back));
            selectedBackPaint.setAntiAlias(true);
        }
    }

    /**
     * Clears only the selection; subclasses build their cells after calling this.
     */
    protected void init() {
        selectedR = -1;
        selectedC = -1;

        invalidate();
    }

    /**
     * Selects the first selectable cell holding the value, scanning rows top to bottom. A negative
     * value clears an existing selection. A value that is absent, or present only in inactive or
     * disabled cells, leaves the current selection unchanged.
     */
    public void setSelection(int cell) {
        if (cell < 0 && selectedC >= 0 && selectedR >= 0) {
            resetSelection();
        }

        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {

                if (cells[r][c] == cell &&
                        cellStates[r][c] != STATE_INACTIVE &&
                        cellStates[r][c] != STATE_DISABLED) {
                    setSelection(r, c);
                    return;
                }
            }
        }
    }

    /**
     * Redraws only when the position actually changes.
     */
    protected void setSelection(int r, int c) {
        if (selectedR != r || selectedC != c) {
            selectedC = c;
            selectedR = r;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInitialized) {
            throw new RuntimeException("Not Initialized!!");
        }

        int headerHeight = getHeaderHeight();

        if (headerHeight > 0) {
            drawHeader(canvas);
        }

        // Integer division: a grid 400 px wide and 600 px high, with 6 rows by 4 columns and no
        // header, gives 100 by 100 cells. Leftover pixels stay empty at the right and bottom.
        int cellWidth = getWidth() / cells[0].length;
        int cellHeight = (getHeight() - headerHeight) / cells.length;

        // Draw Background
        {
            // Draw Selected Circle
            if (selectedR >= 0 && selectedC >= 0) {
                int x = cellWidth * selectedC;
                int y = selectedR * cellHeight + headerHeight;
                // The circle's radius is half the shorter cell side, centered in the cell. Row 1,
                // column 2 in the grid above gives center (250, 150) and radius 50.
                canvas.drawCircle(cellWidth / 2 + x,
                        cellHeight / 2 + y,
                        Math.min(cellHeight, cellWidth) / 2,
                        selectedBackPaint);
            }
        }

        // Draw Text
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {

                Paint textPaint;
                switch (cellStates[r][c]) {

                    case STATE_INACTIVE:
                    case STATE_DISABLED: {
                        textPaint = inactiveTextPaint;
                    }
                    break;

                    default: {
                        // Selected Cell paints differently.
                        if (c == selectedC && r == selectedR) {
                            textPaint = selectedTextPaint;
                        } else {
                            textPaint = activeTextPaint;
                        }
                    }
                    break;
                }

                String text = getCellText(cells[r][c]);

                Rect textBounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), textBounds);

                int x = c * cellWidth + cellWidth / 2;
                // Adding half the text bounds' height lowers the baseline so the glyphs sit
                // roughly centered vertically.
                int y = r * cellHeight + cellHeight / 2 + textBounds.height() / 2 + headerHeight;

                canvas.drawText(text, x, y, textPaint);
            }
        }
    }

    /**
     * Every cell that is not inactive becomes active if its value is in the set and disabled
     * otherwise. A null or empty set therefore disables them all, and any today state is replaced.
     */
    public void setEnabledCells(Set<Integer> enabledCells) {
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {

                if (cellStates[r][c] != STATE_INACTIVE) {
                    cellStates[r][c] = (enabledCells != null && enabledCells.contains(cells[r][c])) ?
                            STATE_ACTIVE : STATE_DISABLED;
                }
            }
        }

        // Reset Selection if the selected cell is no longer active
        if (selectedR >= 0 &&
                selectedC >= 0 &&
                cellStates[selectedR][selectedC] != STATE_ACTIVE) {
            resetSelection();
        }

        invalidate();
    }

    protected String getCellText(int cell) {
        return Integer.toString(cell);
    }

    protected abstract void onResetSelection();

    private void resetSelection() {
        selectedC = -1;
        selectedR = -1;
        onResetSelection();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index, so multi-touch actions match the plain constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                isClick = true;
                downX = event.getX();
                downY = event.getY();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (isClick) {
                    if (Math.abs(downX - event.getX()) > CLICK_DISTANCE ||
                            Math.abs(downY - event.getY()) > CLICK_DISTANCE) {

                        isClick = false;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // The click is placed at the down point, not the up point.
                if (isClick) {
                    handleClick(downX, downY);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                isClick = false;
            }
            break;
        }

        // Always consuming the event keeps the following move and up events coming to this view.
        return true;
    }

    protected int getHeaderHeight() {
        return 0;
    }

    protected void drawHeader(Canvas canvas) {
        // to be overridden
    }

    /**
     * Clamping keeps taps on the edges or in the header inside the grid. With 4 columns of 100 px,
     * x = 410 gives floor 4.1 = 4, clamped to 3; a tap in the header gives a negative row, clamped
     * to 0.
     */
    private void handleClick(float x, float y) {

        int cellWidth = getWidth() / cells[0].length;
        int cellHeight = (getHeight() - getHeaderHeight()) / cells.length;

        int c = Math.min(cells[0].length - 1, Math.max(0, (int) Math.floor(x / cellWidth)));
        int r = Math.min(cells.length - 1, Math.max(0, (int) Math.floor((y - getHeaderHeight()) / cellHeight)));

        int state = cellStates[r][c];
        if ( state == STATE_INACTIVE || state == STATE_DISABLED ) {
            // Ignore.
        } else {
            setSelection(r, c);
            handleClick(x, y, r, c, state);
        }
    }

    protected abstract void handleClick(float x, float y, int r, int c, int state);
}
