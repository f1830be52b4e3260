package de.calrorix.wizard.library.interfaces;

import android.view.View;

/**
 * One input of a WizardViewGroup. Its value is sent under its property name.
 */
public interface WizardView {
	WizardView setPropertyName(String propertyName);

	String getPropertyName();

	WizardView setPlaceholder(String placeholder);

	WizardView setLabel(String label);

	String getLabel();

	WizardView setValue(String value);

	String getValue();

	/**
	 * The text shown for key (one part of a comma-separated value) in the collapsed group.
	 */
	String getDisplayValue(String key);

	View getView();

	boolean isValid();

	WizardView focus();

	WizardView setIcon(int iconResource);

	/**
	 * Called once the group has all its views.
	 */
	WizardView postAddView();

	WizardView preDestroy();

	void setHasErrors(boolean hasErrors);

	void onExpand();

	void onCollapse();
}
