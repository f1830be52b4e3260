package de.calrorix.wizard.library.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;

public class DialogFactory {

	public interface DialogListener<T> {
		/**
		 * Called for either button; result is null when the dialog was not confirmed.
		 */
		void onUserInput(T result, boolean didButtonClickWithPositiveResult);
	}

	/**
	 * Asks for a free text. The title is the placeholder, the field shows hint and takes input of
	 * the given value type (null gives plain text).
	 */
	public static AlertDialog buildFreeTextInputDialog(Context ctx, String placeholder, String hint, String type, final DialogListener<String> listener) {
		final EditText input = new EditText(ctx);
		input.setHint(hint);
		if (type != null)
			input.setInputType(Helpers.translateInputTypeToAndroidInputType(type));

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(placeholder);
		builder.setView(input);
		builder.setPositiveButton(R.string.libwizard_submit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onUserInput(input.getText().toString(), true);
			}
		});
		builder.setNegativeButton(R.string.libwizard_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onUserInput(null, false);
			}
		});
		return builder.create();
	}

	public static AlertDialog buildImpossibleCombinationDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.libwizard_selection_not_possible);
		builder.setPositiveButton(R.string.libwizard_back, null);
		return builder.create();
	}
}
