/*
 * Single-line suggestion row that shows a text and carries an arbitrary item object, which callers
 * read back with getItem. The divider is inset by the padding on both sides and has no vertical
 * offset.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.library.ui.dividable.Dividable;

public class AutocompleteView extends FrameLayout implements Dividable {

    private TextView textView;
    private Object item;

    public AutocompleteView(Context context, Object item, String text) {
        super(context);
        // init must come first because setText writes to textView, which init looks up.
        init();
        setText(text);
        setItem(item);
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_autocomplete, this, true);
        textView = (TextView) findViewById(R.id.text1);
    }

    public void setItem(Object value, String text) {
        setItem(value);
        setText(text);
    }

    @Override
    public int getDividerOffsetLeft(int padding) {
        return padding;
    }

    @Override
    public int getDividerOffsetRight(int padding) {
        return padding;
    }

    @Override
    public int getDividerOffsetTop(int padding) {
        return 0;
    }

    @Override
    public int getDividerOffsetBottom(int padding) {
        return 0;
    }

    @Override
    public boolean drawDivider() {
        return true;
    }
}
