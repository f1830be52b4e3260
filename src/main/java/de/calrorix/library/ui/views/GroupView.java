/*
 * Inflates the view_group layout into itself and exposes a header text view and an inner
 * DividableLinearLayout, to which children are added through getContainer. Only a code constructor
 * exists. setHeader just replaces the text and never hides the header.
 */
package de.calrorix.library.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrorix.library.ui.R;
import de.calrorix.library.ui.dividable.DividableLinearLayout;

public class GroupView extends LinearLayout {
	
	private TextView header;
	private DividableLinearLayout container;
	
	public GroupView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_group, this, true);
		header = (TextView) findViewById(R.id.tv_header);
		container = (DividableLinearLayout) findViewById(R.id.container);
	}
	
	public void setHeader(String header) {
		this.header.setText(header);
	}
	
	public ViewGroup getContainer() {
		return container;
	}

}
