/*
 * Lets a caller show or hide a progress indicator on demand.
 */
package de.calrorix.customer.interfaces;

public interface ProgressCallbacks {

    void showProgress();

    void hideProgress();
}
