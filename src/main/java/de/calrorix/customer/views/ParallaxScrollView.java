/*
 * Moves a child with the parallax id at a fraction of the scroll distance, fades an action bar as
 * the view scrolls, and pins a chosen row under the bar once it has scrolled past.
 * setActionBarColors adds the bar height to the top padding and makes touches shift up by that
 * height for the pinned row; enableParallax removes all padding again. onScrollChanged sets the
 * translation, the alpha and whether the pinned row is drawn, and dispatchDraw then draws it at
 * the bar's bottom edge. While the pinned row is drawn, a gesture it accepts on ACTION_DOWN goes
 * only to it until ACTION_UP.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import de.calrorix.customer.R;
import de.calrorix.customer.interfaces.ActionBarColors;

public class ParallaxScrollView extends ScrollView {

    private static final int MIN_ALPHA = 130;

    private View parallaxView = null;

    private ActionBarColors mActionBarColors = null;

    /**
     * Translation per scrolled pixel: at 0.7 the parallax view moves 70 px down for every 100 px
     * scrolled, so on screen it moves up at 30% of the speed.
     */
    private float parallaxFactor = .7f;

    /**
     * Stays -1 unless setStickyIndex finds a row at the given index.
     */
    private int stickyIndex = -1;

    private boolean drawStickyView = false;

    private View stickyView = null;

    private static final float PARALLAX_FACTOR = 0.7f;

    private boolean forwardTouches = false;

    private ScrollListener scrollListener = null;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ActionBarColors getActionBarColors() {
        return mActionBarColors;
    }

    public void setActionBarColors(ActionBarColors mActionBarColors) {
        this.mActionBarColors = mActionBarColors;
        // Adds the bar height to the current top padding so the content starts below the bar.
        setPadding(getPaddingLeft(), getPaddingTop() + mActionBarColors.getHeight(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (stickyView != null && mActionBarColors != null && drawStickyView) {
            canvas.save();
            // Adding getScrollY keeps the row at the bar's bottom on screen while the canvas uses
            // content coordinates.
            canvas.translate(0, mActionBarColors.getHeight() + getScrollY());
            stickyView.draw(canvas);
            canvas.restore();
        }
    }

    public float getParallaxFactor() {
        return parallaxFactor;
    }

    public void setParallaxFactor(float parallaxFactor) {
        this.parallaxFactor = parallaxFactor;
    }

    public int getStickyIndex() {
        return stickyIndex;
    }

    public void setStickyIndex(int stickyIndex) {
        setClipChildren(false);
        // The row is looked up in the scroll view's single child; without that child, or with no
        // row at that index, the index resets to -1.
        ViewGroup container = (ViewGroup) getChildAt(0);
        if (container != null) {
            stickyView = container.getChildAt(stickyIndex);
            if (stickyView != null) {
                this.stickyIndex = stickyIndex;
                return;
            }
        }
        stickyView = null;
        this.stickyIndex = -1;
    }

    public void enableParallax() {
        // Drops all padding, including the bar height that setActionBarColors added.
        setPadding(0,0,0,0);
        parallaxView = findViewById(R.id.parallax);
        if (parallaxView == null) {
            Log.e("ParallaxScrollView", "Could not enable Parallax for View: " + 0 + "; There is none");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The copy is moved up by the bar height to match where the row is drawn; it is recycled
        // below whenever it is a copy.
        MotionEvent stickyEvent = moveMotionEvent(ev);
        if (drawStickyView && stickyView != null) {
            //Forward the event to the sticky view
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The row keeps the gesture only if it handles ACTION_DOWN.
                forwardTouches = stickyView.dispatchTouchEvent(stickyEvent);
            } else if (ev.getAction() == MotionEvent.ACTION_UP && forwardTouches) {
                forwardTouches = false;
                stickyView.dispatchTouchEvent(stickyEvent);
            } else if (forwardTouches) {
                stickyView.dispatchTouchEvent(stickyEvent);
            }
            if (forwardTouches) {
                invalidate();
            }
        } else {
            forwardTouches = false;
        }
        if (stickyEvent != ev) {
            stickyEvent.recycle();
        }
        if (!forwardTouches) {
            // The scroll view gets no event from a gesture the pinned row took, and the method
            // always reports handled.
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    private float calculateActionBarAlpha(int scrollTop) {

        // Alpha is the scroll offset divided by the parallax view's height minus the bar's height,
        // clamped to 0..1: a 600 px view, a 100 px bar and a scroll of 250 give 0.5. Without a
        // parallax view the bar is fully opaque.
        return parallaxView == null ? 1 : (float)Math.min(Math.max((double)scrollTop / (parallaxView.getHeight() - mActionBarColors.getHeight()), 0), 1);
    }

    private MotionEvent moveMotionEvent(MotionEvent ev) {
        if (mActionBarColors != null) {
            MotionEvent event = MotionEvent.obtain(ev);
            event.setLocation(event.getX(), event.getY() - mActionBarColors.getHeight());
            return  event;
        }
        return ev;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
        // The row is pinned once the scroll offset reaches the row's top within the content.
        drawStickyView = stickyView != null && mActionBarColors != null && t >= stickyView.getTop();
        if (parallaxView != null) {
            parallaxView.setTranslationY(t * parallaxFactor);
        }

        if (mActionBarColors != null) {
            mActionBarColors.setAlpha(calculateActionBarAlpha(t));
        }
    }

    public void updateActionBarAlpha () {
        if(mActionBarColors != null) {
            mActionBarColors.setAlpha(calculateActionBarAlpha(getScrollY()));
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public static interface ScrollListener {
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
