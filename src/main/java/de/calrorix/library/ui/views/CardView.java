/*
 * Builds a card from the view_card layout. It has a header text view above an inner
 * DividableLinearLayout, which callers fill through getContainer. The XML constructor runs init
 * before it reads headerText, so the header view already exists when the attribute is applied.
 */
package de.calrorix.library.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrorix.library.ui.R;
import de.calrorix.library.ui.dividable.DividableLinearLayout;

public class CardView extends LinearLayout {
	
	private TextView headerView;
	private DividableLinearLayout container;
	
	public CardView(Context context) {
		super(context);
		init();
	}
	
	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardView);
		try {
			if (a.hasValue(R.styleable.CardView_headerText)) {
				setHeaderText(a.getString(R.styleable.CardView_headerText));
			}
		} finally {
			// Recycling happens in finally, so the TypedArray is returned even if setHeaderText
			// throws.
			a.recycle();
		}
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_card, this, true);
		headerView = (TextView) findViewById(R.id.tv_header);
		container = (DividableLinearLayout) findViewById(R.id.container);
		// The header starts hidden and is shown only by the XML headerText or a later setter call.
		setHeaderText(null);
	}

	public void setHeaderText(String text) {
		if (text != null && text.length() > 0) {
			headerView.setText(text);
			headerView.setVisibility(VISIBLE);
		} else {
			// Hiding leaves the old text in the view, and only a later non-empty call shows the
			// header again.
			headerView.setVisibility(GONE);
		}
	}
	
	public void setHeaderText(int textRes) {
		setHeaderText(getContext().getString(textRes));
	}

	public ViewGroup getContainer() {
		return container;
	}

}
