/*
 * Search bar view that inflates its layout into itself, wires a clear button and the keyboard's
 * search action, and lets its host switch the progress spinner and cancel button on and off. Text
 * entry goes through the EditText, and pressing the IME search action hands the current text to
 * the registered OnSearchListener. Setting a click listener turns the whole bar into a button by
 * covering it with the click-trap overlay, which then takes every tap.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.library.ui.dividable.DividableLinearLayout;

public class SearchView extends RelativeLayout {
    private EditText searchText;
    private TextView tvLocation;
    private ProgressBar progressBar;
    private View btnCancel;
    private DividableLinearLayout buttonLayout;
    private ImageView ivSearch;
    private View btnX;
    private FrameLayout clickTrap;
    /**
     * Null until setSearchListener is called. While it is null, the search action is left to the
     * default handling.
     */
    private OnSearchListener searchListener = null;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchView(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor. The views are looked up after inflating with attachToRoot
     * true, so they are children of this view itself. The click trap starts GONE and unclickable,
     * so the text field receives touches until setOnClickListener is used.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_search, this, true);
        buttonLayout = (DividableLinearLayout) findViewById(R.id.btn_container);
        btnX = findViewById(R.id.btn_x);
        btnCancel = findViewById(R.id.btn_cancel);
        searchText = (EditText) findViewById(R.id.tv_search);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        tvLocation = (TextView) findViewById(R.id.tv_location);

        clickTrap = (FrameLayout) findViewById(R.id.clicktrap);
        clickTrap.setClickable(false);
        clickTrap.setVisibility(GONE);

        btnX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only when there is text, so an empty field is left untouched.
                if (getEditText().getText().length() > 0) {
                    getEditText().setText("");
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // Returning true consumes the action. For any other action, or when no listener is
                // set, false lets the framework handle the key as usual.
                boolean result = false;
                if ((actionID == EditorInfo.IME_ACTION_SEARCH) && (searchListener != null)) {
                    searchListener.onSearch(textView.getText().toString());
                    result = true;
                }
                return result;
            }
        });

        // Starting state: the search icon is shown instead of the spinner and cancel is hidden.
        // The clear button keeps the visibility its layout gives it.
        hideProgress();
        hideCancel();
    }

    public void setSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * The spinner and the search icon take turns: one is visible and the other GONE, and
     * hideProgress swaps them back.
     */
    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
        ivSearch.setVisibility(GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
        ivSearch.setVisibility(VISIBLE);
    }

    public void setLocationText(String location) {
        tvLocation.setText(location);
    }

    public void showX() {
        btnX.setVisibility(VISIBLE);
    }

    public void hideX() {
        btnX.setVisibility(GONE);
    }

    public void showCancel() {
        btnCancel.setVisibility(VISIBLE);
    }

    public void hideCancel() {
        btnCancel.setVisibility(GONE);
    }

    /**
     * The listener is not set on this view itself. Instead the text field stops taking clicks and
     * the click trap is shown to receive every tap on the bar. Nothing in this class hides the
     * trap again.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        searchText.setClickable(false);
        clickTrap.setClickable(true);
        clickTrap.setVisibility(View.VISIBLE);
        clickTrap.setOnClickListener(l);
    }

    public EditText getEditText() {
        return searchText;
    }

    public void setCancelClickedListener(final OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }

    public interface OnSearchListener {
        void onSearch(String searchQuery);
    }
}
