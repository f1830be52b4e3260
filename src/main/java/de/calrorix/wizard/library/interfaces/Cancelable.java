package de.calrorix.wizard.library.interfaces;

/**
 * A pending step request that the list view may drop when a newer one replaces it.
 */
public interface Cancelable {
	void cancel();
}
