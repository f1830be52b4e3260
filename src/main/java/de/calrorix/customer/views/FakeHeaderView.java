package de.calrorix.customer.views;

import android.content.Context;
import android.view.View;

/**
 * Empty list header of ParallaxListView that reserves the space over which the parallax view
 * shows. Its size is set by the list, not by its content.
 */
public class FakeHeaderView extends View {

    private int width = 0;
    private int height = 0;

    public FakeHeaderView(Context context) {
        super(context);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }
}
