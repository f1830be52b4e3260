package de.calrorix.wizard.library.interfaces;

/**
 * Marks a wizard view whose group needs the OK button, because picking a value does not end the
 * step by itself.
 */
public interface NeedsOK {
}
