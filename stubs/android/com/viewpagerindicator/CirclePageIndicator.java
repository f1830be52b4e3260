// Stand-in for ViewPagerIndicator (com.viewpagerindicator): a row of circles under a ViewPager,
// one per page, the current page's circle filled. It listens to the pager and passes the page
// events on to the listener set with setOnPageChangeListener. The layout attributes fillColor,
// pageColor, strokeColor, strokeWidth and radius are honoured when the app declares them.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Takes the page count from the attached pager's adapter on every measure and draw and follows the
 * selected page through onPageSelected. Each circle is drawn as a page-colour disc with a stroke
 * ring inset by half the stroke width, and the filled circle is drawn last at the current page,
 * clamped to the last one. Colours and sizes are read once, in the constructor.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = attrDimension(attrs, "radius", 3 * density);
        fillPaint.setColor(attrColor(attrs, "fillColor", 0xFF666666));
        pagePaint.setColor(attrColor(attrs, "pageColor", 0x00000000));
        strokePaint.setColor(attrColor(attrs, "strokeColor", 0xFF666666));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(attrDimension(attrs, "strokeWidth", density));
    }

    /**
     * The library's indicator throws when the pager has no adapter; this stub accepts such a pager
     * and draws nothing while the count is zero.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float spacing = 3 * radius;
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float firstX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) / 2;
        float y = getPaddingTop() + contentHeight / 2f;
        float strokeInset = strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++) {
            float x = firstX + i * spacing;
            canvas.drawCircle(x, y, radius, pagePaint);
            canvas.drawCircle(x, y, radius - strokeInset, strokePaint);
        }
        canvas.drawCircle(firstX + Math.min(currentPage, count - 1) * spacing, y, radius, fillPaint);
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    /** The app's own attribute of that name, as the layout sets it, if both exist. */
    private TypedArray appAttribute(AttributeSet attrs, String name) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        if (attrs == null || id == 0) {
            return null;
        }
        TypedArray values = getContext().obtainStyledAttributes(attrs, new int[]{id});
        if (!values.hasValue(0)) {
            values.recycle();
            return null;
        }
        return values;
    }

    private int attrColor(AttributeSet attrs, String name, int defaultColor) {
        TypedArray values = appAttribute(attrs, name);
        if (values == null) {
            return defaultColor;
        }
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }

    private float attrDimension(AttributeSet attrs, String name, float defaultSize) {
        TypedArray values = appAttribute(attrs, name);
        if (values == null) {
            return defaultSize;
        }
        float size = values.getDimension(0, defaultSize);
        values.recycle();
        return size;
    }
}
