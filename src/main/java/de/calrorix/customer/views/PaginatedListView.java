/*
 * Extends a list so that pulling past its bottom reveals a spinning progress icon and asks a
 * callback for the next page. overScrollBy caps the overscroll at the spinner's height plus
 * padding. onOverScrolled starts a one-off animation that scrolls the spinner into view and then
 * requests the page, and scrollBack animates the list back and stops the spinner. The flags
 * isOverscrolled and shouldDrawProgress, the last animated offset overscrollY and the page counter
 * are shared across these steps. All of this applies only when a callback is set and the list is
 * not stacked from the bottom.
 */
package de.calrorix.customer.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import de.calrorix.customer.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PaginatedListView extends ListView {

    /**
     * When onNextPageRequested returns false, the list scrolls back by itself after one second;
     * when it returns true, the spinner keeps showing until scrollFinished is called.
     */
    public static interface PaginationCallback {
        void loadInitialPage();
        boolean onNextPageRequested(int page, @Nonnull PaginatedListView listView);
    }

    @Nonnull private Drawable progressDrawable;
    @Nullable private PaginationCallback paginationCallback = null;
    private int progressPadding = 0;
    private static final float progressScale = .6f;
    private boolean shouldDrawProgress = false;
    private boolean isOverscrolled = false;
    private int overscrollY = 0;
    /**
     * Starts at 1, so the first pull requests page 2; reset returns it to 1.
     */
    private int currentPage = 1;

    public PaginatedListView(Context context) {
        super(context);
        init();
    }

    public PaginatedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaginatedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        progressDrawable = getContext().getResources().getDrawable(R.drawable.spinner_48_inner_holo);
        // 16 dp converted to pixels, for example 32 px at density 2, used as the gap above and
        // below the spinner.
        progressPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isFirstPage() {
        return currentPage == 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progressDrawable != null) {
            // draw the rotating spinner below the last list item
            canvas.save();
            // The drawable is scaled to 60%, so for a 48 px icon on a 480 px wide list the left
            // edge sits at 240 - 14.4 = 225.6; the top lies below the list's own height and only
            // comes into view while the content is overscrolled.
            canvas.translate(getWidth()/2 - progressDrawable.getIntrinsicWidth()*progressScale/2,
                             getHeight() + progressPadding);
            // The angle is the drawing time in milliseconds modulo 360, so the spinner turns one
            // degree per millisecond around the centre of the scaled icon.
            canvas.rotate(getDrawingTime()%360,
                          progressDrawable.getIntrinsicWidth()*progressScale/2,
                          progressDrawable.getIntrinsicHeight()*progressScale/2);
            canvas.scale(progressScale, progressScale);
            progressDrawable.setBounds(0, 0, progressDrawable.getIntrinsicWidth(), progressDrawable.getIntrinsicHeight());
            progressDrawable.draw(canvas);
            canvas.restore();
            // Requesting another frame while progress is shown keeps the rotation moving;
            // scrollBack clears the flag when it ends, which stops this redraw loop.
            if (shouldDrawProgress) {
                invalidate();
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        int newMaxY = maxOverScrollY;

        if (!isStackFromBottom() && paginationCallback != null) {

            // Overscroll is capped to the room the spinner needs: with 32 px padding and a 96 px
            // icon, 64 + 57 = 121 px, since 96 × 0.6 = 57.6 is truncated.
            newMaxY = progressPadding*2 + (int) (progressDrawable.getIntrinsicHeight() * progressScale);

            super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                               scrollRangeY, maxOverScrollX, newMaxY, isTouchEvent);
            // The base class still applies the overscroll, but false is returned whether or not it
            // clamped.
            return false;

        } else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                                      maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    @Override
    protected synchronized void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (!isStackFromBottom() && paginationCallback != null) {

            // The reveal starts once per pull: scrollY above 1 px, not already overscrolled and
            // not at the clamp. The base handler is not called in this branch, so the visible
            // offset comes only from the animation frames.
            if (scrollY > 1 && !isOverscrolled && !clampedY) {
                isOverscrolled = true;
                shouldDrawProgress = true;

                // Scroll the entire height of the progress bar (plus padding) into view
                ValueAnimator animator = ValueAnimator.ofInt(0, progressPadding * 2 + (int) (progressDrawable.getIntrinsicHeight() * progressScale));

                animator.setDuration(300).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Recorded so scrollBack can animate back from the offset actually
                        // reached.
                        PaginatedListView.this.overscrollY = (int) animation.getAnimatedValue();
                        PaginatedListView.this.superOverScrolled(0, (int) animation.getAnimatedValue());
                    }
                });

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    // After the 300 ms reveal the counter is advanced before the callback sees it,
                    // so the first pull passes 2.
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // send request for next result page
                        if (!paginationCallback.onNextPageRequested(++currentPage, PaginatedListView.this)) {
                            // nothing more to do...
                            // let the spinner spin for another second
                            PaginatedListView.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PaginatedListView.this.scrollBack();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });

                animator.start();

            }

            overscrollY = Math.max(overscrollY, 0);

        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Calls the base handler directly, bypassing the override above, so animation frames move the
     * list instead of starting another reveal.
     */
    private void superOverScrolled(int scrollX, int scrollY) {
        super.onOverScrolled(scrollX, scrollY, false, false);
    }

    /**
     * Acts only after a reveal has set isOverscrolled, so extra calls do nothing; the flag is
     * cleared first, so a new pull can start another reveal even while the 300 ms return is still
     * running.
     */
    private void scrollBack() {
        if (isOverscrolled) {
            isOverscrolled = false;

            ValueAnimator animator = ValueAnimator.ofInt(overscrollY, 0);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    PaginatedListView.this.superOverScrolled(0, (int) animation.getAnimatedValue());
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Stopping the redraw loop only after the list is back keeps the spinner
                    // turning while it slides out of view.
                    shouldDrawProgress = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            animator.setDuration(300);

            animator.start();
        }

    }

    @Nullable
    public PaginationCallback getPaginationCallback() {
        return paginationCallback;
    }

    public void setPaginationCallback(@Nullable PaginationCallback paginationCallback) {
        this.paginationCallback = paginationCallback;
    }

    /**
     * Ends a reveal whose callback returned true by scrolling the list back.
     */
    public void scrollFinished(boolean enablePagination) {
        scrollBack();
    }

    /**
     * Only the page counter is reset; a reveal or scroll-back that is running continues.
     */
    public void reset() {
        currentPage = 1;
    }
}
