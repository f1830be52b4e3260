package de.calrorix.customer.interfaces;

import android.view.View;

/**
 * Decides per adapter position whether swiping may dismiss an item, and which view is animated
 * away.
 */
public interface SwipeDismissAdapter {

    /**
     * Return {@code false} to disable dismissing the item at the specified
     * position.
     */
    boolean isDismissable(int position);

    /**
     * Return the view at the given position to be hidden by an animation.
     * @param leftSide View is left of the center
     */
    View getDismissView(int position, boolean leftSide);

}
