/*
 * Turns sideways drags on ListView rows into dismissals. ACTION_DOWN finds the touched row and
 * asks the callbacks and canDismissChild whether it may move. ACTION_MOVE starts a swipe once the
 * finger has passed the slop mostly sideways, then moves and fades the row's swipe view. ACTION_UP
 * either slides the view out and hands it to performDismiss, or snaps it back. reset() clears the
 * per-gesture fields after every gesture, while pendingDismisses and the reference count outlive
 * single gestures, so rows swiped in quick succession are reported together in one onDismiss call.
 */
package de.calrorix.customer.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touch listener for a ListView: a row dragged sideways follows the finger. Dragged past half its
 * width (or flung) it slides out, its height collapses and the callbacks hear of it; otherwise it
 * slides back.
 */
public class ListViewTouchListenerWithSwipeDismiss implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * @param reverseSortedPositions list positions of the dismissed rows, highest first
         */
        void onDismiss(ListView listView, boolean wasLeft, int[] reverseSortedPositions);
    }

    protected final ListView listView;
    protected final DismissCallbacks callbacks;
    protected final long animationTime;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /**
     * Starts at 1 so that the first touch reads the list's real width; any value below 2 counts as
     * not yet measured.
     */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downRow;
    private View downView;
    /**
     * Set by the scroll listener while the user drags the list; while it is set, no swipe begins
     * and moves are ignored.
     */
    private boolean paused;

    private final List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * The number of collapse animations still running; the shared onDismiss call happens only when
     * it falls back to 0.
     */
    private int dismissAnimationRefCount = 0;

    public ListViewTouchListenerWithSwipeDismiss(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the platform's minimum fling speed, so only a clear flick dismisses a row
        // that was not dragged past half its width.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener for the list: no swipe starts while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /** The view that moves with the finger within the touched row. */
    protected View swipeViewOf(View row) {
        return row;
    }

    /** Whether a row may be swiped out to the right (or to the left). */
    protected boolean allowsDirection(boolean toRight) {
        return true;
    }

    /** Called while the row follows the finger. */
    protected void onSwipeMove(View row, int childIndex, float translationX) {
    }

    /** Called when a swipe ends without dismissing, or once a dismissal is done. */
    protected void onSwipeFinished() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                Rect rect = new Rect();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Clears and recycles whatever the previous gesture left behind before the hit
                // test.
                reset();
                // The first child whose hit rectangle contains the touch point becomes the touched
                // row; if none does, downRow stays null and the gesture is ignored.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downRow = child;
                        break;
                    }
                }
                if (downRow != null) {
                    downPosition = listView.getPositionForView(downRow);
                    // A row with no adapter position, or one refused by the callbacks or by
                    // canDismissChild, gets no velocity tracker, so the later events of this
                    // gesture fall through.
                    if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)
                            && canDismissChild(listView.indexOfChild(downRow))) {
                        downView = swipeViewOf(downRow);
                        downX = event.getX();
                        downY = event.getY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downRow = null;
                    }
                }
                // Returns false so the list still gets the down event and can scroll or press the
                // row as usual.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (downView != null && swiping) {
                    snapBack();
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // The distance test comes first. With viewWidth 1000, a drag that ends at deltaX
                // 600 passes the limit of 500 and dismisses to the right, whatever the speed.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // a fling counts only towards the side the row was dragged
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // With deltaX 80 and velocityX -3000, the drag and the fling point to
                    // different sides, so dismiss is false and the row snaps back.
                    dismissRight = velocityX > 0;
                }
                // A dismissal towards a side that allowsDirection refuses falls through to the
                // snap-back branch.
                if (dismiss && allowsDirection(dismissRight)) {
                    // Copied into final locals because reset() below clears the fields long before
                    // the slide-out ends.
                    final View row = downRow;
                    final View swipeView = downView;
                    final int position = downPosition;
                    final boolean toRight = dismissRight;
                    swipeView.animate()
                            .translationX(toRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Removes the listener from the view's property animator, so a
                                    // later animate() on the reused view does not dismiss it
                                    // again.
                                    swipeView.animate().setListener(null);
                                    performDismiss(row, swipeView, position, toRight);
                                }
                            });
                } else if (swiping) {
                    snapBack();
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // A swipe starts only when the finger has moved more than the slop sideways and
                // less than half as far vertically. For example, deltaX 30 passes with deltaY 10
                // but not with deltaY 20.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                        && allowsDirection(deltaX > 0)) {
                    swiping = true;
                    // Keeps the slop with the drag's sign so that the row starts moving from 0
                    // instead of jumping.
                    swipingSlop = deltaX > 0 ? slop : -slop;
                    // Stops the list's parents from taking over the gesture while the row moves.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // the list stops scrolling and pressing the row
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // With slop 16 and deltaX 20, the row moves only 4 px.
                    float translationX = deltaX - swipingSlop;
                    // the row does not move towards a side it may not leave by
                    if (!allowsDirection(translationX > 0)) {
                        translationX = 0;
                    }
                    downView.setTranslationX(translationX);
                    // Alpha falls linearly and reaches 0 at half the width. With viewWidth 1000
                    // and translation 250, alpha is 1 - 0.5 = 0.5; the clamp keeps it between 0
                    // and 1 beyond that.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(translationX) / viewWidth)));
                    onSwipeMove(downRow, listView.indexOfChild(downRow), translationX);
                    // Consumes the move so the list does not scroll while a row is being swiped.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    protected boolean canDismissChild(int childIndex) {
        return true;
    }

    private void snapBack() {
        final View swipeView = downView;
        swipeView.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        swipeView.animate().setListener(null);
                        onSwipeFinished();
                    }
                });
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
        downRow = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Collapses the row's height, then tells the callbacks once every running dismissal is done
     * and restores the rows for reuse.
     */
    protected void performDismiss(final View row, final View swipeView, final int position, final boolean toRight) {
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        // The collapse starts from the measured pixel height, while the restore later uses the
        // saved layout height, which may be a size constant rather than pixels.
        final int originalHeight = row.getHeight();
        ++dismissAnimationRefCount;

        // Shrinks the row from its measured height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --dismissAnimationRefCount;
                // Other collapses are still running; the last one to end reports every pending row
                // at once.
                if (dismissAnimationRefCount > 0) {
                    return;
                }
                int[] positions = new int[pendingDismisses.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = pendingDismisses.get(i).position;
                }
                // Sorting and then swapping end for end gives highest first: pending positions 5,
                // 2, 7 become 7, 5, 2, so removing items in that order leaves the positions still
                // to be handled unchanged.
                Arrays.sort(positions);
                for (int i = 0; i < positions.length / 2; i++) {
                    int highest = positions[positions.length - 1 - i];
                    positions[positions.length - 1 - i] = positions[i];
                    positions[i] = highest;
                }
                // wasLeft comes from whichever collapse ended last, even if earlier pending rows
                // left by the other side.
                callbacks.onDismiss(listView, !toRight, positions);

                // Runs after the callback: it restores alpha, translation and height so that the
                // list's recycled row views come back visible and full size.
                for (PendingDismiss pending : pendingDismisses) {
                    pending.swipeView.setAlpha(1f);
                    pending.swipeView.setTranslationX(0);
                    ViewGroup.LayoutParams rowParams = pending.row.getLayoutParams();
                    rowParams.height = pending.originalHeight;
                    pending.row.setLayoutParams(rowParams);
                }
                pendingDismisses.clear();
                onSwipeFinished();
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });

        // Saved before start(), while lp.height still holds the value from before the collapse.
        pendingDismisses.add(new PendingDismiss(position, row, swipeView, lp.height));
        animator.start();
    }

    private static class PendingDismiss {
        final int position;
        final View row;
        final View swipeView;
        final int originalHeight;

        PendingDismiss(int position, View row, View swipeView, int originalHeight) {
            this.position = position;
            this.row = row;
            this.swipeView = swipeView;
            this.originalHeight = originalHeight;
        }
    }
}
