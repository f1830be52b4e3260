/*
 * Puts a full-height, clickable blank header in front of the list rows, so a separate parallax
 * view behind the list shows through it, and moves that view at half the scroll speed. setAdapter
 * requires a ParallaxAdapter, and onMeasure subtracts its first-row height from the header height.
 * setParallaxView installs the scroll listener that moves the view, fades the action bar through
 * ActionBarColors and slides the overlay. dispatchTouchEvent sends gestures that start above the
 * first row or overlay while the list is at its top to the parallax view, and on release decides
 * whether to fling to the minimum offset or snap back to full. The view only follows scrolling
 * after showInitial's entry animation ends and sets isShowing.
 */
package de.calrorix.customer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import de.calrorix.customer.R;
import de.calrorix.customer.interfaces.ActionBarColors;
import de.calrorix.customer.interfaces.ParallaxAdapter;
import de.calrorix.library.ui.dividable.Dividable;

import java.security.InvalidParameterException;

public class ParallaxListView extends PaginatedListView {

    /**
     * Share of the header height scrolled off in the minimized position: a 1000 px header gives an
     * offset of 600 px.
     */
    private static final double DEFAULT_PARALLAX_PERCENT = 0.6;

    /**
     * Share of the header scrolled off in the default position that showInitial jumps to: a 1000
     * px header leaves 400 px scrolled off.
     */
    private static final double MIN_PARALLAX_PERCENT = 0.4;

    private static final double PARALLAX_FACTOR = .5;

    /**
     * Release speed threshold in pixels per millisecond, the unit set by computeCurrentVelocity(1)
     * in dispatchTouchEvent.
     */
    private static final double FLING_VELOCITY = 3;

    /**
     * Created on the first event the list handles and recycled on UP or CANCEL, so each tracker
     * covers one gesture.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * True while position 0 is the first visible item, so the fake header is at least partly on
     * screen; onScroll keeps it current.
     */
    private boolean isHeaderVisible = false;

    /**
     * Decided on ACTION_DOWN and kept until UP or CANCEL, so a whole gesture goes either to the
     * parallax view or to the list.
     */
    private boolean forwardTouchesToParallax = false;

    /**
     * True only when the header top is exactly 0; only then can an ACTION_DOWN start forwarding
     * touches to the parallax view.
     */
    private boolean isScrollTop = true;

    /**
     * Set when showInitial's entry animation ends; until then scrolling neither moves the parallax
     * view nor changes the action bar alpha.
     */
    private boolean isShowing = false;

    private FakeHeaderView fakeHeader;

    private View parallaxView;

    private ParallaxAdapter parallaxAdapter = null;

    private MoveCallbacks callbacks = null;

    private ActionBarColors mActionBarColors = null;

    private View overlayView = null;

    /**
     * Fraction from 0 to 1 set by calculateOverlayVisibility; dispatchDraw shifts the overlay down
     * by this times its height, so 1 moves it a full height below its laid-out place.
     */
    private double overlayVisibility = 0.0;

    /**
     * Distance in pixels over which the overlay slides. It is read from a dimension resource when
     * the overlay is set and used as a divisor in calculateOverlayVisibility.
     */
    private int overlayOffset = 0;

    private Paint dividerPaint;

    //region Constructors
    public ParallaxListView(Context context) {
        super(context);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    //endregion

    //region Getter & Setter
    public ActionBarColors getActionBarColors() {
        return mActionBarColors;
    }

    public void setActionBarColors(ActionBarColors mActionBarColors) {
        this.mActionBarColors = mActionBarColors;
    }

    public MoveCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(MoveCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    //endregion

    /**
     * Init method to add the fake header to the ListView
     */
    private void init() {
        // While the header is on screen it is child 0, which is why other methods read the first
        // adapter row as getChildAt(1).
        fakeHeader = new FakeHeaderView(getContext());
        fakeHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the blank header scrolls back until the header fills the list;
                // setOnFakeHeaderClicked replaces this listener.
                showParallaxFull();
            }
        });
        addHeaderView(fakeHeader);
        dividerPaint = new Paint();
        // The list's own divider is switched off below, and dispatchDraw draws lines with this
        // paint instead, so they appear on top of the overlay.
        dividerPaint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.separator_height));
        dividerPaint.setColor(getContext().getResources().getColor(R.color.u_middle_gray));
        setDivider(null);
        setDividerHeight(0);
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
        overlayOffset = getResources().getDimensionPixelSize(R.dimen.parallax_default_overlay_offset);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter is rejected, and so is null, because instanceof is false for null;
        // onMeasure needs the adapter's first-row height.
        if (!(adapter instanceof ParallaxAdapter)) {
            throw new InvalidParameterException("adapter must be a ParallaxAdapter!");
        }
        parallaxAdapter = (ParallaxAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (overlayView != null) {
            canvas.save();
            // The overlay is not a child of the list: onMeasure and onLayout size and place it,
            // and it is drawn here after the rows, lowered by overlayVisibility times its height.
            canvas.translate(0, overlayView.getTop() + (float) overlayVisibility * overlayView.getHeight());
            overlayView.draw(canvas);
            canvas.restore();
        }

        //region DIVIDER
        //Draw divider on top of the overlay
        for (int i = 0; i < getChildCount() - 1; i++) {
            // The last child gets no line, so lines only separate neighbouring children. A
            // Dividable child can skip its line or inset it on either side, and it receives the
            // padding to work from.
            View child = getChildAt(i);
            int startX = 0;
            int stopX = getWidth();
            if (child instanceof Dividable) {
                if (!((Dividable) child).drawDivider()) {
                    continue;
                }
                startX = ((Dividable) child).getDividerOffsetLeft(getPaddingLeft());
                stopX = getWidth() - ((Dividable) child).getDividerOffsetRight(getPaddingRight());
            }
            // Each line lies on the child's bottom edge and spans the full width for children that
            // are not Dividable.
            canvas.drawLine(startX, child.getBottom(), stopX, child.getBottom(), dividerPaint);
        }
        //endregion
    }

    public void setOnFakeHeaderClicked(OnClickListener fakeHeaderClicked) {
        if (fakeHeader != null) {
            fakeHeader.setOnClickListener(fakeHeaderClicked);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean toReturn = true;

        // Only an ACTION_DOWN with the list fully at its top can start forwarding, so a gesture
        // that begins mid-scroll stays with the list.
        if (!forwardTouchesToParallax && parallaxView != null && ev.getAction() == MotionEvent.ACTION_DOWN && isScrollTop) {
            View firstChild = getChildAt(1);
            if (overlayView != null) {
                // With an overlay, the overlay's top is the boundary; otherwise the first adapter
                // row's top is, and with no such row every touch goes to the parallax view. For
                // example, with the row top at 800 a touch at y 500 is forwarded.
                forwardTouchesToParallax = ev.getY() < overlayView.getTop();
            } else if (firstChild == null) {
                forwardTouchesToParallax = true;
            }
            else forwardTouchesToParallax = ev.getY() < firstChild.getTop();
        }
        if (forwardTouchesToParallax) {
            parallaxView.dispatchTouchEvent(ev);

            // Clearing the flag on UP or CANCEL lets the next DOWN decide again.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                forwardTouchesToParallax = false;
            }
        } else if (!forwardTouchesToParallax) {

            toReturn = super.dispatchTouchEvent(ev);

            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                mVelocityTracker.computeCurrentVelocity(1);
                // A fast upward fling (negative y velocity) scrolls to the minimized position only
                // if the header has not yet passed it: a 1000 px header with top -200 gives -200 +
                // 600 = 400 > 0.
                if (Math.abs(mVelocityTracker.getYVelocity()) > FLING_VELOCITY) {
                    if (mVelocityTracker.getYVelocity() < 0) {
                        int distanceToMove = (int) -(-fakeHeader.getTop() - (fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
                        if (distanceToMove > 0) {
                            showParallaxMin(mVelocityTracker.getYVelocity());
                        }
                    }
                } else if (isHeaderVisible && parallaxView != null) {
                    // A slow release with the header visible snaps back to full when less than a
                    // sixth of the header is scrolled off, for example top -100 of a 1000 px
                    // header.
                    if (-fakeHeader.getTop() < (fakeHeader.getHeight() / 6)) {
                        showParallaxFull();
                    }
                }
                // The tracker is recycled and set to null before the addMovement check below, so
                // the release event is not added and the next event obtains a new tracker.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
            }
        }
        // Forwarded events still report handled, so the list keeps receiving the rest of the
        // gesture and can pass it on.
        return toReturn;
    }

    public void setParallaxView(View v) {
        parallaxView = v;
        // Scroll tracking starts only once a parallax view is set; the listener drives the
        // translation, the action bar alpha and the overlay.
        setOnScrollListener(parallaxScrollListener);
    }

    private float calculateActionBarAlpha() {
        // Alpha rises from 0 with the header at the top to 1 once the header has scrolled by its
        // height minus the bar's: header 1000, bar 100 and top -450 give 0.5. Callers only reach
        // this when mActionBarColors is set.
        int headerHeight = fakeHeader.getHeight() - mActionBarColors.getHeight();
        double ratio = Math.min(Math.max(-(double) fakeHeader.getTop() / headerHeight, 0), 1);

        return (float) ratio;
    }

    private void calculateOverlayVisibility() {
        if (parallaxView == null || overlayView == null) return;
        View firstRow = getChildAt(1);
        if (firstRow != null) {
            // Distance from the list's bottom edge up to the first row's top. With offset 200 and
            // a distance of 100, the ratio is (200 - 100) / 200 = 0.5, so visibility is 0.5.
            int rowFromBottom = getHeight() - firstRow.getTop();
            overlayVisibility = 1.0 - Math.min(Math.max(((double) overlayOffset - rowFromBottom) / overlayOffset, 0), 1);
        }
    }

    private AbsListView.OnScrollListener parallaxScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int actionBarHeight = 0;
            if (mActionBarColors != null) {
                actionBarHeight = mActionBarColors.getHeight();
            }
            if (callbacks != null) {
                // Rectangle runs from the action bar's bottom down to the header's bottom edge as
                // it currently sits on screen.
                callbacks.onParallaxChanged(ParallaxListView.this, new Rect(0, actionBarHeight, parallaxView.getWidth(), fakeHeader.getHeight() + fakeHeader.getTop()));
            }
            //TODO check why firstVisibleItem == 0
            if (parallaxView != null && firstVisibleItem == 0) {
                isScrollTop = fakeHeader.getTop() == 0;
                if (isShowing) {
                    // The parallax view moves at half the scroll speed: header top -300 gives
                    // translation -150. Before showInitial's animation ends it does not move.
                    parallaxView.setTranslationY((int) (fakeHeader.getTop() * PARALLAX_FACTOR));
                }
                if (isScrollTop && callbacks != null && isShowing) {
                    //Callback Listener: ParallaxViewMaximized (Parallax View at Top)
                    callbacks.onParallaxMax(ParallaxListView.this, new Rect(0, -(int) parallaxView.getTranslationY() + actionBarHeight, parallaxView.getWidth(), fakeHeader.getHeight()));
                }
                isHeaderVisible = true;
            } else {
                // Once position 0 scrolls out of view, isScrollTop is cleared too, so touches are
                // no longer forwarded to the parallax view.
                isHeaderVisible = false;
                isScrollTop = false;
            }
            //change alpha
            if (mActionBarColors != null && parallaxView != null && isShowing) {
                mActionBarColors.setAlpha(calculateActionBarAlpha());
            }
            // The overlay position is recomputed on every scroll event, even before showInitial
            // has finished.
            calculateOverlayVisibility();
        }
    };

    public void showParallaxMin(double flingAmount) {
        if (parallaxView != null) {
            if (isHeaderVisible) {
                // Same distance formula as in dispatchTouchEvent. The duration is the distance
                // divided by the fling speed, made positive by abs: 400 px at -2 px/ms gives 200
                // ms.
                double distanceToMove = (int) -(-fakeHeader.getTop() - (fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
                double time = Math.abs((1 / flingAmount) * distanceToMove);
                smoothScrollBy((int) distanceToMove, (int) time);
            } else {
                // With the header off screen, the list returns to position 0 with the header's top
                // at minus 60% of its height.
                smoothScrollToPositionFromTop(0, (int) (-fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
            }
            // The min callback is sent straight away, not when the scroll finishes.
            notifyParallaxMin((int) (fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
        }
    }

    private void notifyParallaxMin(int headerOffset) {
        if (callbacks != null && parallaxView != null) {
            //Callback Listener: ParallaxViewMinimized (parallax View at min, but not at top)
            int actionBarHeight = 0;
            if (mActionBarColors != null) {
                actionBarHeight = mActionBarColors.getHeight();
            }
            // The rectangle starts below the scrolled-off part of the header and the bar, and ends
            // at the header's full height.
            callbacks.onParallaxMin(ParallaxListView.this, new Rect(0, headerOffset + actionBarHeight, parallaxView.getWidth(), fakeHeader.getHeight()));
        }
    }

    public void showParallaxFull() {
        // Position 0 at offset 0 puts the header top at 0, so the resulting scroll sets
        // isScrollTop and can report onParallaxMax.
        smoothScrollToPositionFromTop(0, 0);
    }

    public void showParallaxMin() {
        if (parallaxView != null) {
            smoothScrollToPositionFromTop(0, ((int) (-fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT)));
            notifyParallaxMin((int) (fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
        }
    }

    public void showParallaxMinInstant() {
        if (parallaxView != null) {
            // A duration of 0 jumps to the position instead of animating.
            smoothScrollToPositionFromTop(0, ((int) (-fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT)), 0);
            notifyParallaxMin((int) (fakeHeader.getHeight() * DEFAULT_PARALLAX_PERCENT));
        }
    }

    public void showParallaxDefaultInstant() {
        if (parallaxView != null) {
            // Uses the 40% share, and still reports through onParallaxMin.
            smoothScrollToPositionFromTop(0, ((int) (-fakeHeader.getHeight() * MIN_PARALLAX_PERCENT)), 0);
            notifyParallaxMin((int) (fakeHeader.getHeight() * MIN_PARALLAX_PERCENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The fake header fills the measured height, leaving room for the first row if an adapter is set
        if (parallaxAdapter != null) {
            // Header height is the list's height minus the first row's height, so at the top
            // exactly one row shows below the header: a 1200 px list and a 150 px row give a 1050
            // px header.
            fakeHeader.setHeight(getMeasuredHeight() - parallaxAdapter.getFirstRowHeight());
        } else {
            fakeHeader.setHeight(getMeasuredHeight());
        }
        fakeHeader.setWidth(getMeasuredWidth());
        fakeHeader.invalidate();

        if (overlayView != null) {
            // The overlay is measured with the list's own specs even though it is not a child.
            measureChild(overlayView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (overlayView != null) {
            // Pinned to the list's bottom edge across the full measured width; dispatchDraw then
            // moves it down from here.
            overlayView.layout(0, getMeasuredHeight() - overlayView.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
        }
    }

    public void showInitial() {
        setVisibility(VISIBLE);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on the next layout, when the header has its measured height, then removes
                // itself so later layouts do not reset the position.
                showParallaxDefaultInstant();
                ParallaxListView.this.removeOnLayoutChangeListener(this);
            }
        });
        requestLayout();

        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_bottom);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // From this point, scrolling moves the parallax view and changes the alpha.
                isShowing = true;
                if (parallaxView != null) {
                    // Overwritten by the next statement.
                    parallaxView.setTranslationY((int) (fakeHeader.getTop() * PARALLAX_FACTOR));
                    // Matches the onScroll rule at the default offset: a 1000 px header has top
                    // -400, giving a translation of -200.
                    parallaxView.setTranslationY((float) (-PARALLAX_FACTOR * fakeHeader.getHeight() * MIN_PARALLAX_PERCENT));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(inAnimation);

        if (mActionBarColors != null) {
            // Animates from 0 to the 40% default offset of the header. Alpha is that value over the
            // header height minus the bar height, at most 1, as calculateActionBarAlpha gives it.
            ValueAnimator actionBarAnimator = ValueAnimator.ofInt(0, (int) (fakeHeader.getHeight() * MIN_PARALLAX_PERCENT));
            // Uses the entry animation's duration so the bar fades in while the list slides.
            actionBarAnimator.setDuration(inAnimation.getDuration());
            actionBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int headerHeight = fakeHeader.getHeight() - mActionBarColors.getHeight();
                    float ratio = (float) Math.min((double) ((Integer) valueAnimator.getAnimatedValue()).intValue() / headerHeight, 1);
                    mActionBarColors.setAlpha(ratio);
                }
            });
            actionBarAnimator.start();
        }

        invalidate();
    }

    public boolean isParallaxFull() {
        // Counts as full while the translation is within 10 px of zero, and always without a
        // parallax view.
        return !(parallaxView != null && Math.abs(parallaxView.getTranslationY()) > 10);
    }

    /**
     * Rectangles passed to receivers start at left 0 and are as wide as the parallax view.
     */
    public interface MoveCallbacks {

        public void onParallaxMax(ParallaxListView parallaxListView, Rect parallaxViewRect);

        public void onParallaxMin(ParallaxListView parallaxListView, Rect parallaxViewRect);

        public void onParallaxHidden(ParallaxListView parallaxListView);

        public void onParallaxChanged(ParallaxListView parallaxListView, Rect parallaxViewRect);
    }
}
