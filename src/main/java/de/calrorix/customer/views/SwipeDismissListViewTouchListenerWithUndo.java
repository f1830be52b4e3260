package de.calrorix.customer.views;

import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-dismiss for rows that turn into an undo row: only the row's dismissable view slides out,
 * and only in the allowed direction. The row keeps its height, since the adapter puts its undo row
 * in the same place. On a SwipeDismissListView the adapter's dismiss view shows behind the sliding
 * row.
 */
public class SwipeDismissListViewTouchListenerWithUndo extends ListViewTouchListenerWithSwipeDismiss {

    public enum DIRECTIONS {
        LEFT, RIGHT, BOTH
    }

    private final int dismissableViewId;
    private final AbsListView.OnScrollListener scrollListener;
    private final DIRECTIONS direction;

    /**
     * @param dismissableViewId id of the view within a row that slides out; rows without it slide
     *                          as a whole
     * @param scrollListener    optional, also hears the list's scrolling through
     *                          {@link #makeScrollListener()}
     */
    public SwipeDismissListViewTouchListenerWithUndo(ListView listView, DismissCallbacks callbacks, int dismissableViewId,
                                                     AbsListView.OnScrollListener scrollListener, DIRECTIONS direction) {
        super(listView, callbacks);
        this.dismissableViewId = dismissableViewId;
        this.scrollListener = scrollListener;
        this.direction = direction;
    }

    @Override
    public AbsListView.OnScrollListener makeScrollListener() {
        final AbsListView.OnScrollListener pausing = super.makeScrollListener();
        if (scrollListener == null) {
            return pausing;
        }
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                pausing.onScrollStateChanged(absListView, scrollState);
                scrollListener.onScrollStateChanged(absListView, scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                scrollListener.onScroll(absListView, first, visible, total);
            }
        };
    }

    @Override
    protected View swipeViewOf(View row) {
        View dismissable = row.findViewById(dismissableViewId);
        return dismissable != null ? dismissable : row;
    }

    @Override
    protected boolean allowsDirection(boolean toRight) {
        return direction == DIRECTIONS.BOTH || (direction == DIRECTIONS.RIGHT) == toRight;
    }

    @Override
    protected boolean canDismissChild(int childIndex) {
        return !(listView instanceof SwipeDismissListView) || ((SwipeDismissListView) listView).isChildDismissable(childIndex);
    }

    @Override
    protected void onSwipeMove(View row, int childIndex, float translationX) {
        if (listView instanceof SwipeDismissListView) {
            SwipeDismissListView list = (SwipeDismissListView) listView;
            list.setDismissChildRect(new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom()), childIndex);
            // the dismiss view shows on the side the row uncovers
            if (translationX > 0) {
                list.setDrawDismissLeft();
            } else if (translationX < 0) {
                list.setDrawDismissRight();
            } else {
                list.disableDrawDismiss();
            }
        }
    }

    @Override
    protected void onSwipeFinished() {
        if (listView instanceof SwipeDismissListView) {
            ((SwipeDismissListView) listView).disableDrawDismiss();
            ((SwipeDismissListView) listView).setDismissChildRect(null);
        }
    }

    @Override
    protected void performDismiss(View row, View swipeView, int position, boolean toRight) {
        callbacks.onDismiss(listView, !toRight, new int[]{position});
        swipeView.setAlpha(1f);
        swipeView.setTranslationX(0);
        onSwipeFinished();
    }
}
