/*
 * Exposes the height of an adapter's first row as an int.
 */
package de.calrorix.customer.interfaces;

public interface ParallaxAdapter {

    int getFirstRowHeight();
}
