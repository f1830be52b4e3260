package de.calrorix.wizard.library.views;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.WizardView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows of which several are picked. The value is the comma-separated keys.
 * Each entry of values is (key, label); subclasses build one row per entry into the container.
 */
public abstract class WizardListMulti<T> extends BaseWizardView<LinearLayout> {
	protected List<Pair<String, T>> values = new ArrayList<Pair<String, T>>();

	public WizardListMulti(Context context, WizardViewGroup group) {
		super(context, group);
		setView((LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_list, this, false));
	}

	public WizardView setValues(List<Pair<String, T>> values) {
		this.values = values;
		setListViews();
		if (getValue() == null)
			selectDefaultValue();
		return this;
	}

	protected abstract void setListViews();

	public abstract void selectDefaultValue();
}
