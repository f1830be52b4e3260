/*
 * Same label/value row as the image-icon variant, but inflated from view_key_value_fontawesome,
 * with the icon drawn as text in a TextView. It reports the same divider offsets through
 * Dividable. All constructors call init first, so the compact padding and the initial texts are
 * applied to child views that already exist.
 */
package de.calrorix.library.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.R;
import de.calrorix.library.ui.dividable.Dividable;

public class KeyValueViewFontAwesome extends RelativeLayout implements
		Dividable {

	private TextView tvLabel;
	private TextView tvValue;
	private TextView tvIcon;
	private boolean dividerFullWidth;

	public KeyValueViewFontAwesome(Context context) {
		super(context);
		init();
	}

	public KeyValueViewFontAwesome(final Context ctx, final boolean compact) {
		this(ctx);

		// Zero horizontal padding, and half of padding_card_inner above and below: 16px gives 8px
		// each.
		if (compact) {
			(findViewById(R.id.root)).setPadding(0, getResources()
					.getDimensionPixelSize(R.dimen.padding_card_inner) / 2, 0,
					getResources().getDimensionPixelSize(
							R.dimen.padding_card_inner) / 2);
		}
	}

	public KeyValueViewFontAwesome(final Context ctx, final String label,
			final String value) {
		this(ctx);

		setLabelText(label);
		setValueText(value);
	}

	public KeyValueViewFontAwesome(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KeyValueViewFontAwesome(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_key_value_fontawesome, this);
		tvLabel = (TextView) findViewById(R.id.text2);
		tvValue = (TextView) findViewById(R.id.text1);
		tvIcon = (TextView) findViewById(R.id.tv_icon);
		tvLabel.setText("");
		tvValue.setText("");
		// Unlike the image variant, init does not make the row clickable.
		tvIcon.setText("");
	}

	public void setLabelText(String label) {
		tvLabel.setText(label);
	}

	public void setValueText(String value) {
		tvValue.setText(value);
	}

	@Override
	public int getDividerOffsetLeft(int containerPadding) {
		// The offset is 0 when full width is set. Otherwise it is the value's left edge plus the
		// container padding, for example 40 + 12 = 52. It is valid only after layout.
		return dividerFullWidth ? 0 : tvValue.getLeft() + containerPadding;
	}

	@Override
	public int getDividerOffsetRight(int containerPadding) {
		return 0;
	}

	@Override
	public int getDividerOffsetTop(int containerPadding) {
		return 0;
	}

	@Override
	public int getDividerOffsetBottom(int containerPadding) {
		return 0;
	}

	@Override
	public boolean drawDivider() {
		return true;
	}

	public void setIcon(Fontawesome.IconValue icon) {
		// The glyph is applied by Fontawesome.setIcon to the icon text view, not by setting an
		// image.
		Fontawesome.setIcon(tvIcon, icon);
	}

	public void setDividerFullWidth(boolean dividerFullWidth) {
		this.dividerFullWidth = dividerFullWidth;
	}

	public boolean isDividerFullWidth() {
		return dividerFullWidth;
	}

}
