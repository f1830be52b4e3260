/*
 * Shows a key and label list in a spinner whose row 0 is a placeholder, so spinner position equals
 * list index plus one. indexOf maps a key to its list index, or -1 when it is absent or null,
 * which lands on row 0. The value is kept in the base class field; setValue moves the spinner to
 * match, setPlaceholder and setValues rebuild the adapter, and the selection listener writes the
 * picked key and asks the group for the next view.
 */
package de.calrorix.wizard.library.views;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.WizardView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list shown as a spinner, for a list that shares its group with other inputs. The first entry
 * stands for "nothing picked"; picking a row sets its key as the value and moves on in the group.
 */
public class WizardStringListPopup extends BaseWizardView<LinearLayout> {
	private final Spinner spinner;
	private final TextView labelView;
	/**
	 * Pairs of key and label; keys are compared with equals, so a null key here would fail in
	 * indexOf and in the listener.
	 */
	private List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();

	public WizardStringListPopup(Context context, WizardViewGroup group) {
		super(context, group);
		setView((LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_list_popup, this, false));
		spinner = (Spinner) findViewById(R.id.spinner);
		labelView = (TextView) findViewById(R.id.text2);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports the selection it was laid out with; only a newly picked
				// row counts.
				if (position == 0 || values.get(position - 1).first.equals(getValue()))
					return;
				// Goes through the base class directly, since this class's setValue would set the
				// spinner again to the row it already shows.
				WizardStringListPopup.super.setValue(values.get(position - 1).first);
				// Moves on only for a new pick; row 0 or the current value returns before this.
				getGroup().nextStep(WizardStringListPopup.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public WizardView setValues(List<Pair<String, String>> values) {
		this.values = values;
		updateAdapter();
		return this;
	}

	private void updateAdapter() {
		List<String> items = new ArrayList<String>();
		String placeholder = getPlaceholder();
		// Row 0: the placeholder, or the nothing-selected text when the placeholder is null or
		// empty.
		items.add(placeholder != null && placeholder.length() > 0 ? placeholder : getContext().getString(R.string.libwizard_nothing_selected));
		for (Pair<String, String> kv : values)
			items.add(kv.second);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Restores the selection from the value: a key at index 2 gives row 3, an unknown value
		// gives row 0. false turns off the selection animation.
		spinner.setSelection(indexOf(getValue()) + 1, false);
	}

	private int indexOf(String key) {
		for (int i = 0; i < values.size(); i++) {
			// With repeated keys the first match wins.
			if (values.get(i).first.equals(key))
				return i;
		}
		return -1;
	}

	@Override
	public WizardView setValue(String value) {
		super.setValue(value);
		// Moves the spinner without changing the value again; the listener then sees an equal key
		// and returns.
		spinner.setSelection(indexOf(value) + 1, false);
		return this;
	}

	@Override
	public WizardView setPlaceholder(String placeholder) {
		super.setPlaceholder(placeholder);
		// Needed because row 0 carries the placeholder text; the rebuild keeps the selection from
		// the value.
		updateAdapter();
		return this;
	}

	@Override
	public WizardView setLabel(String label) {
		labelView.setText(label);
		return super.setLabel(label);
	}

	@Override
	public String getDisplayValue(String key) {
		// A non-null key is looked up, otherwise the current value; either way an unknown key
		// shows the nothing-selected string.
		int index = indexOf(key != null ? key : getValue());
		return index >= 0 ? values.get(index).second : getContext().getString(R.string.libwizard_nothing_selected);
	}

	@Override
	public boolean isValid() {
		// Row 0 never sets a value, so the view stays invalid until a listed row is picked.
		return getValue() != null && getValue().length() > 0;
	}
}
