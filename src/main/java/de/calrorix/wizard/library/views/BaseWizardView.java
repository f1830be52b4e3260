package de.calrorix.wizard.library.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.WizardView;

/**
 * A wizard view that shows one content view of type T and keeps the property name, label and
 * value for its group.
 */
public abstract class BaseWizardView<T extends View> extends FrameLayout implements WizardView {
	private final WizardViewGroup group;
	private T view;
	private String propertyName;
	private String label;
	private String placeholder;
	private String value;

	public BaseWizardView(Context context, WizardViewGroup group) {
		super(context);
		this.group = group;
	}

	public void setView(T view) {
		removeAllViews();
		this.view = view;
		addView(view);
	}

	public T getContainerView() {
		return view;
	}

	public WizardViewGroup getGroup() {
		return group;
	}

	/**
	 * Drops the value, so the view is invalid until a new one is picked.
	 */
	public void clear() {
		setValue(null);
	}

	@Override
	public WizardView setPropertyName(String propertyName) {
		this.propertyName = propertyName;
		return this;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public WizardView setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
		return this;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	@Override
	public WizardView setLabel(String label) {
		this.label = label;
		return this;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public WizardView setValue(String value) {
		this.value = value;
		return this;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * The views here draw no icon of their own; the group header shows the group's icon.
	 */
	@Override
	public WizardView setIcon(int iconResource) {
		return this;
	}

	/**
	 * Scrolls the group to this view; a view without text input hides the keyboard.
	 */
	@Override
	public WizardView focus() {
		getGroup().scrollTo(this);
		Helpers.hideKeyboard();
		return this;
	}

	@Override
	public WizardView postAddView() {
		return this;
	}

	@Override
	public WizardView preDestroy() {
		return this;
	}

	@Override
	public void setHasErrors(boolean hasErrors) {
		setBackgroundColor(hasErrors ? getResources().getColor(R.color.u_error_light) : Color.TRANSPARENT);
	}

	@Override
	public void onExpand() {
	}

	@Override
	public void onCollapse() {
	}
}
