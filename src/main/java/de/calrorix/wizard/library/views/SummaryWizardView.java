package de.calrorix.wizard.library.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.calrorix.library.ui.Fontawesome;
import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;

/**
 * The last card of the wizard: the shop's hint, the closing text and the terms. It holds no inputs,
 * so it replaces the card layout of WizardViewGroup with its own.
 */
public class SummaryWizardView extends WizardViewGroup {
	// Set by init(), which the super constructor calls, so these fields carry no initializers.
	private View infoLayout;
	private View dividerBottom;
	private TextView infoText;
	private TextView finishText;
	private TextView agbText;

	private SummaryWizardView(Context context, WizardListView listView) {
		super(context, listView);
	}

	@Override
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_wizard_display, this, true);
		infoLayout = findViewById(R.id.info_layout);
		dividerBottom = findViewById(R.id.divider_bottom);
		infoText = (TextView) findViewById(R.id.info_layout_text);
		finishText = (TextView) findViewById(R.id.tv_finish_text);
		agbText = (TextView) findViewById(R.id.tv_AGB);
		agbText.setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) findViewById(R.id.check_termin_title)).setText(R.string.libwizard_last_step);
		Fontawesome.setIcon((TextView) findViewById(R.id.info_Font_Awesome), Fontawesome.IconValue.fa_info_circle);
		Fontawesome.setIcon((TextView) findViewById(R.id.check_Font_Awesome), Fontawesome.IconValue.fa_check);
	}

	@Override
	public void focus() {
		Helpers.hideKeyboard();
	}

	public static class Builder {
		private final SummaryWizardView view;

		public Builder(Context ctx, WizardListView listView) {
			view = new SummaryWizardView(ctx, listView);
		}

		/**
		 * Shows the shop's hint under a title made of infosLabel and the shop's name.
		 */
		public Builder setHintText(String hint, String merchantName, String infosLabel) {
			view.infoText.setText(infosLabel + " " + merchantName + "\n" + hint);
			view.infoLayout.setVisibility(VISIBLE);
			view.dividerBottom.setVisibility(VISIBLE);
			return this;
		}

		public Builder setText(CharSequence text) {
			view.finishText.setText(text);
			return this;
		}

		public Builder setAgbText(CharSequence text) {
			view.agbText.setText(text);
			return this;
		}

		public SummaryWizardView build() {
			return view;
		}
	}
}
