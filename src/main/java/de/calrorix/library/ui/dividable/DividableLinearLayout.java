package de.calrorix.library.ui.dividable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.calrorix.library.ui.R;

/**
 * DividableLinearLayout - The {@link android.widget.LinearLayout}  can draw a divider line at the
 * bottom (or, in horizontal orientation, the right side) of child views. An offset for the divider
 * line can be specified by implementing the {@link Dividable} interface.
 */
public class DividableLinearLayout extends LinearLayout {
    private Paint dividerPaint;
    private int defaultDividerPadding = 0;

    public DividableLinearLayout(Context context) {
        super(context);
        defaultDividerPadding = 0;
        init();
    }

    public DividableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Attributes are read after init() so the paint already exists. The one-argument
        // constructor has no attributes and keeps padding 0.
        readAttributes(context, attrs);
    }

    public DividableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DividableLinearLayout);

        try {
            defaultDividerPadding = typedArray.getDimensionPixelSize(R.styleable.DividableLinearLayout_defaultDividerPadding, 0);
        } finally {
            // Recycling in finally returns the pooled array even if reading the dimension throws.
            typedArray.recycle();
        }
    }

    /**
     * Returns the default padding at both ends of the divider lines.
     *
     * @return Size of default padding in pixels
     */
    public int getDefaultDividerPadding() {
        return defaultDividerPadding;
    }

    /**
     * Sets the default padding at both ends of the divider lines in pixels.
     *
     * @param defaultDividerPadding Size of default padding in pixels
     */
    public void setDefaultDividerPadding(int defaultDividerPadding) {
        this.defaultDividerPadding = defaultDividerPadding;
    }

    /**
     * Sets the default padding at both ends of the divider lines by resource id from
     * dimensions.
     *
     * @param defaultDividerPaddingRes Resource ID of the size of default padding.
     */
    public void setDefaultDividerPaddingRes(int defaultDividerPaddingRes) {
        setDefaultDividerPadding(getContext().getResources().getDimensionPixelSize(defaultDividerPaddingRes));
    }

    private void init() {
        dividerPaint = new Paint();
        // A stroke width of 0 draws a hairline, one pixel wide regardless of canvas scale.
        dividerPaint.setStrokeWidth(0);
        dividerPaint.setAntiAlias(false);

        // The layout editor preview uses a fixed gray instead of the resource color.
        if (!isInEditMode())
            dividerPaint.setColor(getContext().getResources().getColor(R.color.u_middle_gray));
        else
            dividerPaint.setColor(Color.GRAY);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dividers lie on top of them.
        super.dispatchDraw(canvas);

        if (getOrientation() == LinearLayout.VERTICAL) {
            // The loop stops before the last child, so no divider follows it. Invisible and gone
            // children get no divider.
            for (int i = 0; i < getChildCount() - 1; ++i) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    int startX = defaultDividerPadding;
                    int stopX = getWidth() - defaultDividerPadding;

                    // A Dividable's offsets replace defaultDividerPadding entirely, while the
                    // default padding ignores the layout's own padding. For example, with width
                    // 300 and default padding 16, the line runs from x=16 to x=284.
                    if (child instanceof Dividable) {
                        if (!((Dividable) child).drawDivider())
                            continue;

                        startX = ((Dividable) child).getDividerOffsetLeft(getPaddingLeft());
                        stopX = getWidth() - ((Dividable) child).getDividerOffsetRight(getPaddingRight());
                    }

                    canvas.drawLine(startX, child.getBottom(), stopX, child.getBottom(), dividerPaint);
                }
            }
        } else if (getOrientation() == LinearLayout.HORIZONTAL) {
            // The same rules as the vertical branch apply, drawing a vertical line at each child's
            // right edge.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    int startY = defaultDividerPadding;
                    int stopY = getHeight() - defaultDividerPadding;

                    if (child instanceof Dividable) {
                        if (!((Dividable) child).drawDivider())
                            continue;

                        startY = ((Dividable) child).getDividerOffsetTop(getPaddingTop());
                        stopY = getHeight() - ((Dividable) child).getDividerOffsetBottom(getPaddingBottom());
                    }

                    canvas.drawLine(child.getRight(), startY, child.getRight(), stopY, dividerPaint);
                }
            }
        }
    }
}
