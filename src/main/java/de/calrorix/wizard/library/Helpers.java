/*
 * Static wizard helpers: keyboard show/hide sharing one remembered view, textual input type
 * mapping, a scale-and-round size conversion, and comma list parsing. hideKeyboard acts only on a
 * view recorded by showKeyboard, then forgets it.
 */
package de.calrorix.wizard.library;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Helpers {

	private static View keyboardView = null;

	public static void hideKeyboard() {
		if (keyboardView != null) {
			InputMethodManager imm = (InputMethodManager) keyboardView
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(keyboardView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			keyboardView = null;
		}
	}

	public static void showKeyboard(View view) {
		view.requestFocus();

		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is requested only when no view is recorded or the input method is inactive.
		// A repeat call while one view is recorded keeps that first view.
		if (keyboardView == null || !imm.isActive()) {
			keyboardView = view;
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static int translateInputTypeToAndroidInputType(String inputType) {

		// inputType must be non-null. Matching ignores case, and any unknown name falls back to
		// plain text.
		if (inputType.equalsIgnoreCase("integer")) {
			return InputType.TYPE_CLASS_NUMBER;
		}

		if (inputType.equalsIgnoreCase("phone")) {
			return InputType.TYPE_CLASS_PHONE;
		}

		if (inputType.equalsIgnoreCase("email")) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		}

		if (inputType.equalsIgnoreCase("name")) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
		}

		return InputType.TYPE_CLASS_TEXT;
	}

	public static int getPaddingInDPFromPixels(float scale, int pixels) {
		// Adding 0.5 before truncating rounds the result: a scale of 1.5 and a value of 3 give 4.5
		// + 0.5 = 5.
		return (int) (pixels * scale + 0.5f);
	}

	public static List<String> parseCommaSeperatedList(String list) {
		if (list == null) {
			return new ArrayList<String>();
		}
		// String.split drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b" keeps an
		// empty middle entry.
		return new ArrayList<String>(Arrays.asList(list.split(",")));
	}

	public static boolean isCommaSeperatedList(String text) {
		if (text == null) {
			return false;
		}
		if (text.contains(",")) {
			return true;
		}
		return false;
	}
}
