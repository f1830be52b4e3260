/*
 * Lets a caller set or clear a text badge on a drawer button.
 */
package de.calrorix.customer.interfaces;

public interface DrawerBadger {

    public void setDrawerButtonBadge(int drawerButtonId, String badge);
    public void clearDrawerButtonBadge(int drawerButtonId);
}
