/*
 * Wraps an inflated layout, holding an EditText and a label TextView, as one wizard input. The
 * value lives only in the EditText: setValue and getValue bypass the base class field, so clear()
 * sets null text, which the EditText shows as empty, and getValue never returns null. Label and
 * placeholder go to the widgets and are also kept by the base class. The keyboard action is fixed
 * in postAddView, once the group holds all its views, and isValid judges the trimmed text.
 */
package de.calrorix.wizard.library.views;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.WizardView;

/**
 * A text input whose value is its text. The keyboard action moves to the next view of the group,
 * or submits the group from its last view.
 */
public class WizardEditText extends BaseWizardView<LinearLayout> {
	private final EditText editText;
	private final TextView labelView;
	/**
	 * Read only by isValid: an empty field passes unless this is set.
	 */
	private boolean mandatory = false;

	public WizardEditText(Context context, WizardViewGroup group) {
		super(context, group);
		// Inflated without attaching, because setView adds it; the findViewById calls below then
		// search that layout.
		setView((LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_edit_text, this, false));
		editText = (EditText) findViewById(R.id.floatlabel_text);
		labelView = (TextView) findViewById(R.id.text2);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (getGroup().isLastViewInGroup(WizardEditText.this))
					getGroup().buildSubmitter().submitGroup();
				else
					getGroup().nextStep(WizardEditText.this);
				// The action is always consumed, so the editor's own handling never runs after the
				// group has moved on or submitted.
				return true;
			}
		});
	}

	public EditText getEditText() {
		return editText;
	}

	public WizardEditText setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	@Override
	public WizardView setValue(String value) {
		// Writes straight to the widget; the base class value field stays unused for this view.
		editText.setText(value);
		return this;
	}

	@Override
	public String getValue() {
		return editText.getText().toString();
	}

	@Override
	public WizardView setLabel(String label) {
		labelView.setText(label);
		return super.setLabel(label);
	}

	@Override
	public WizardView setPlaceholder(String placeholder) {
		editText.setHint(placeholder);
		return super.setPlaceholder(placeholder);
	}

	@Override
	public WizardView postAddView() {
		// All views of the group are known now, so the keyboard action can be chosen.
		editText.setImeOptions(getGroup().isLastViewInGroup(this) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
		return this;
	}

	@Override
	public String getDisplayValue(String key) {
		// A non-null key is shown as given, otherwise the current text; an empty result, e.g. key
		// "" or an empty field, shows the nothing-selected string.
		String text = key != null ? key : getValue();
		return text.length() > 0 ? text : getContext().getString(R.string.libwizard_nothing_selected);
	}

	/**
	 * A mandatory field needs some text. An email field that holds text needs an email address.
	 */
	@Override
	public boolean isValid() {
		// Trimmed, so a field of only spaces counts as empty: invalid when mandatory, valid
		// otherwise.
		String text = getValue().trim();
		if (text.length() == 0)
			return !mandatory;
		int type = editText.getInputType();
		// Both the class and the variation must match, so other input types with the same
		// variation bits are not email-checked.
		if ((type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				&& (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT)
			return Patterns.EMAIL_ADDRESS.matcher(text).matches();
		return true;
	}

	@Override
	public WizardView focus() {
		getGroup().scrollTo(this);
		// Unlike the base focus, which hides the keyboard, this opens it for the field.
		Helpers.showKeyboard(editText);
		return this;
	}

	@Override
	public void setHasErrors(boolean hasErrors) {
		super.setHasErrors(hasErrors);
		// The label turns to the error colour as well as the background tint set by the base
		// class.
		labelView.setTextColor(getResources().getColor(hasErrors ? R.color.u_error : R.color.u_text_dark));
	}
}
