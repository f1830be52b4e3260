/*
 * ListView that paints a dismiss background for one row while that row is being swiped. The code
 * handling the swipe tells it which visible child and which area to use, and which side to draw.
 * dispatchDraw then asks the SwipeDismissAdapter for a view for that row and side and renders it
 * before the normal children. The adapter also decides which rows may be dismissed.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.calrorix.customer.interfaces.SwipeDismissAdapter;

/**
 * This ListView is ONLY made for the SwipeDismissAdapter
 */
public class SwipeDismissListView extends ListView {


    /**
     * Index among the currently visible children, not an adapter position. It is -1 until
     * setDismissChildRect is called with an index.
     */
    private int dismissChildIndex = -1;
    /**
     * Area of the swiped child in list coordinates. Only its top and its height are used, and the
     * drawn view always spans the full list width.
     */
    private Rect cDismissChildRect = null; // for drawing
    private boolean drawDismissLeft = false;
    private boolean drawDismissRight = false;
    private SwipeDismissAdapter swipeDismissAdapter = null;


    public SwipeDismissListView(Context context) {
        super(context);
    }

    public SwipeDismissListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeDismissListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing before super.dispatchDraw puts the dismiss view underneath the rows, so it shows
        // through where the swiped row moves aside.
        if (drawDismissLeft || drawDismissRight) {
            if (swipeDismissAdapter != null) {
                // Adding the first visible position turns a child index into an adapter position.
                // For example, child 2 with first visible position 10 asks for row 12.
                final View dismissView = swipeDismissAdapter.getDismissView(getFirstVisiblePosition() + dismissChildIndex, drawDismissLeft);
                if (cDismissChildRect != null && dismissView != null) {
                    drawDismissView(dismissView, canvas);

                }
            }
        }
        super.dispatchDraw(canvas);
    }


    private void drawDismissView(final View drawDismissView, final Canvas canvas) {
        // The view is not attached to the list, so it is measured and laid out by hand. It gets
        // exactly the list's width and the child's height, and is then shifted down to the child's
        // top.
        drawDismissView.measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), // Force parent size
                MeasureSpec.makeMeasureSpec(cDismissChildRect.bottom - cDismissChildRect.top, MeasureSpec.EXACTLY) // Force child size
        );
        drawDismissView.layout(0, 0, getWidth(), cDismissChildRect.bottom - cDismissChildRect.top);
        canvas.save();
        canvas.translate(0, cDismissChildRect.top);

        drawDismissView.draw(canvas);
        canvas.restore();
    }

    public Rect getDismissChildRect() {
        return cDismissChildRect;
    }


    /**
     * Stores the index and then delegates, so the index and the rect are both in place for the
     * next redraw.
     */
    public void setDismissChildRect(Rect cDismissChildRect, final int forChildIndex) {
        dismissChildIndex = forChildIndex;
        setDismissChildRect(cDismissChildRect);
    }

    public void setDismissChildRect(final Rect cDismissChildRect) {
        this.cDismissChildRect = cDismissChildRect;
        invalidate();
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // set Adapter but check if it's a SwipeDismissAdapter
        if (adapter instanceof SwipeDismissAdapter) {
            swipeDismissAdapter = (SwipeDismissAdapter) adapter;
        } else {
            swipeDismissAdapter = null;
            Log.w("SwipeDismissAmazingListView", "setAdapter(): Your Adapter is no SwipeDismiss Adapter!");
        }
        super.setAdapter(adapter);
    }


    public boolean isDrawDismissLeft() {
        return drawDismissLeft;
    }

    /**
     * Left and right exclude each other: choosing one clears the other. Each change requests a
     * redraw.
     */
    public void setDrawDismissLeft() {
        drawDismissRight = false; // Disable right draw
        drawDismissLeft = true;
        invalidate();
    }

    public boolean isDrawDismissRight() {
        return drawDismissRight;
    }

    public void setDrawDismissRight() {
        drawDismissLeft = false; // Disable left draw
        drawDismissRight = true;
        invalidate();
    }

    public void disableDrawDismiss() {
        drawDismissLeft = false;
        drawDismissRight = false;
        invalidate();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Without a SwipeDismissAdapter, every row counts as dismissable.
     */
    public boolean isChildDismissable(final int index) {
        return (swipeDismissAdapter == null) ? true : swipeDismissAdapter.isDismissable(getFirstVisiblePosition() + index);
    }
}
