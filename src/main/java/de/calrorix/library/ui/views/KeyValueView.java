/*
 * Shows one label/value row with an optional image icon, inflated from view_key_value. Through
 * Dividable it reports where a dividing container should draw the separator under it. Every
 * constructor runs init first, so the compact and label/value constructors can rely on the child
 * views existing.
 */
package de.calrorix.library.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.library.ui.R;
import de.calrorix.library.ui.dividable.Dividable;

public class KeyValueView extends RelativeLayout implements Dividable {
	
	private TextView tvLabel;
	private TextView tvValue;
	private ImageView ivIcon;
	private boolean dividerFullWidth;
	
	public KeyValueView(Context context) {
		super(context);
		init();
	}
	
	public KeyValueView(final Context ctx, final boolean compact) {
		this(ctx);
		
		// Compact mode sets the root's left and right padding to zero and its top and bottom
		// padding to half of padding_card_inner. Integer division turns 15px into 7px on each
		// side.
		if ( compact ) {
			(findViewById(R.id.root)).setPadding(0, getResources().getDimensionPixelSize(R.dimen.padding_card_inner) / 2
				, 0
				, getResources().getDimensionPixelSize(R.dimen.padding_card_inner) / 2);
		}
	}
	
	public KeyValueView(final Context ctx, final String label, final String value) {
		this(ctx);
		
		setLabelText(label);
		setValueText(value);
	}
	
	public KeyValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public KeyValueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		inflate(getContext(), R.layout.view_key_value, this);
		// The label is bound to text2 and the value to text1.
		tvLabel = (TextView) findViewById(R.id.text2);
		tvValue = (TextView) findViewById(R.id.text1);
		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		tvLabel.setText("");
		tvValue.setText("");
		ivIcon.setImageDrawable(null);
		// Clickable by default, so the row takes touch feedback even without a listener.
		setClickable(true);
	}
	
	public void setLabelText(String label) {
		tvLabel.setText(label);
	}
	
	public void setValueText(String value) {
		tvValue.setText(value);
	}
	
	@Override
	public int getDividerOffsetLeft(int containerPadding) {
		// Unless full width is set, the divider starts at the value column. With the value at left
		// 48 and a container padding of 16, the offset is 64. getLeft is meaningful only after
		// layout.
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
	
	public void setIcon(int icon) {
		ivIcon.setImageResource(icon);
	}
	
	public void setDividerFullWidth(boolean dividerFullWidth) {
		this.dividerFullWidth = dividerFullWidth;
	}
	
	public boolean isDividerFullWidth() {
		return dividerFullWidth;
	}

}
