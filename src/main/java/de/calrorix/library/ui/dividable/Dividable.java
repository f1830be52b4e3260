package de.calrorix.library.ui.dividable;

/**
 * Dividable - The <code>Dividable</code> class provides the information for a {@link android.view.View} to
 * what point the divider line at the bottom of the <code>View</code> should be drawn.
 */

public interface Dividable {
    /**
     * Each getter receives the layout's padding on that side and returns the divider inset. Right
     * and bottom insets count from the far edge.
     */
    public int getDividerOffsetLeft(int paddingLeft);
    public int getDividerOffsetTop(int paddingTop);
    public int getDividerOffsetRight(int paddingRight);
    public int getDividerOffsetBottom(int paddingBottom);

    /**
     * Returning false suppresses this child's divider.
     */
    public boolean drawDivider();
}
