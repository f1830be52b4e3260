/*
 * A single-choice wizard card that shows one text row per option and, on a click, stores the row's
 * key as the value and advances the group. The free-text option opens an input dialog instead,
 * whose confirmed text becomes the value. getDisplayValue turns the stored value back into a
 * label.
 */
package de.calrorix.wizard.library.views;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.dialogs.DialogFactory;

public class WizardStringListSingle extends WizardListSingle<String> {
	private final String freetextValue;
	private final String freetextHint;
	private final String freetextType;
	private final String placeholder;

	public WizardStringListSingle(Context context, WizardViewGroup group, String placeholder, String freetextValue, String freetextHint, String freetextType) {
		super(context, group);
		this.freetextHint = freetextHint;
		this.freetextValue = freetextValue;
		this.freetextType = freetextType;
		this.placeholder = placeholder;
	}

	@Override
	public void selectDefaultValue() {
	}

	@Override
	protected void setListViews() {
		getContainerView().removeAllViews();
		boolean isFirst = true;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (Pair<String, String> kv : values) {
			if (!isFirst) {
				View divider = inflater.inflate(R.layout.divider, getContainerView(), false);
				getContainerView().addView(divider);
			}
			TextView item = (TextView)inflater.inflate(R.layout.view_list_item, getContainerView(), false);
			item.setText(kv.second);
			item.setTag(kv.first);
			item.setOnClickListener(mItemClickedListener);

			getContainerView().addView(item);
			isFirst = false;
		}
	}

	private View.OnClickListener mItemClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			for (int i = 0; i < getContainerView().getChildCount(); i++) {
				// Clears every row's id and gives R.id.text1 only to the clicked row, so just the
				// latest pick carries it.
				getContainerView().getChildAt(i).setId(0);
			}
			view.setId(R.id.text1);
			// The option whose key equals freetextValue asks for typed input instead of using its
			// key.
			if (freetextValue != null && freetextValue.equals(view.getTag())) {
				DialogFactory.buildFreeTextInputDialog(getContext(), placeholder, freetextHint, freetextType, new DialogFactory.DialogListener<String>() {
					@Override
					public void onUserInput(String result, boolean didButtonClickWithPositiveResult) {
						// Cancel keeps the earlier value and the step.
						if (didButtonClickWithPositiveResult) {
							setValue(result);
							getGroup().nextStep(WizardStringListSingle.this);
						}
					}
				}).show();
			}
			else {
				// The row's key becomes the value.
				setValue((String) view.getTag());
				getGroup().nextStep(WizardStringListSingle.this);
			}
		}
	};

	@Override
	public String getDisplayValue(String key) {
		int index = -1;
		// The label is looked up for the stored value, not for the key argument.
		String value = getValue();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).first.equals(value)) {
				index = i;
				break;
			}
		}
		// An unmatched whole number for "required_capacity" is shown as a count with the singular
		// or plural person text, e.g. "1" gives "1 " plus the singular form. Any other property or
		// value (none yet, or free text that is no number) shows "nothing selected".
		return index >= 0 ? values.get(index).second : getPropertyName().equalsIgnoreCase("required_capacity") && value != null && value.matches("\\d{1,9}") ? Integer.valueOf(value) == 1 ? value + " " + getContext().getString(R.string.libwizard_person) : value + " " + getContext().getString(R.string.libwizard_persons) : getContext().getString(R.string.libwizard_nothing_selected);
	}
}
