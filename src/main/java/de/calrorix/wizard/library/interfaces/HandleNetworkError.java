/*
 * Declares a single no-argument callback that an implementing class runs when a network error
 * occurs.
 */
package de.calrorix.wizard.library.interfaces;

public interface HandleNetworkError {
	void handleNetworkError();
}
