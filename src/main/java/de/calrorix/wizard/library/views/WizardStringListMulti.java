/*
 * A multiple-choice wizard card that shows one checkbox row per option, keeps the chosen option
 * keys in click order and submits them joined by commas. A row click reveals the checkboxes and
 * toggles the key unless the row is disabled. It then recomputes from serviceCompatibility which
 * options can still be chosen and updates the counter on the group's sticky button. Reaching
 * maxPossibleSelections submits at once; otherwise the sticky button submits, and it shows only
 * while the card is expanded and something is selected. postAddView restores an earlier value by
 * checking the matching rows.
 */
package de.calrorix.wizard.library.views;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.dialogs.DialogFactory;
import de.calrorix.wizard.library.interfaces.WizardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WizardStringListMulti extends WizardListMulti<String> {


	private boolean checkboxesVisible=false;
	private List<String> selections;
	/**
	 * Capped at the option count in setListViews. Reaching it submits the card.
	 */
	private int maxPossibleSelections;
    /**
     * Keys of every option row, and so of every row that can be enabled or disabled.
     */
    private List<String> allViewIdsThatCanBeEnabledOrDisabled;
    /**
     * Keys of the rows that can currently be clicked. addAll can repeat keys, which contains and
     * removeAll still handle.
     */
    private List<String> enabledViewIds;
    /**
     * Maps an option key to the keys it may be combined with. A missing or empty list means it
     * combines with nothing.
     */
    private final HashMap<String, List<String>> serviceCompatibility;
    /**
     * Indexed by option position, and filled by setListViews before showCheckboxes can use it.
     */
    private CheckBox[] checkboxes = null;

	public WizardStringListMulti(Context context, WizardViewGroup group, int maxSelections, HashMap<String, List<String>> serviceCompatibility, String placeholder, String freetextValue, String freetextHint, String freetextType) {
		super(context, group);
		selections = new ArrayList<String>();
		this.allViewIdsThatCanBeEnabledOrDisabled = new ArrayList<String>();

		this.enabledViewIds = new ArrayList<String>();
		this.maxPossibleSelections = maxSelections;
		this.serviceCompatibility = serviceCompatibility;
	}

	@Override
	public void selectDefaultValue() {
	    // Noop
	}

	@Override
	protected void setListViews() {
		getContainerView().removeAllViews();

		boolean isFirst = true;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		checkboxes = new CheckBox[this.values.size()];

		// Example: a maximum of 5 with 3 options becomes 3, so picking all three submits.
		if(maxPossibleSelections > this.values.size()) {
			maxPossibleSelections = this.values.size();
		}

		int pos = 0;
		for (Pair<String, String> kv : values) {
			if (!isFirst) {
				View divider = inflater.inflate(R.layout.divider, getContainerView(), false);
				getContainerView().addView(divider);
			}
			View item = inflater.inflate(R.layout.view_list_item_with_checkbox, getContainerView(), false);
			// The row and its inner views all carry the key. findViewWithTag on the container
			// returns the row itself, because the row is checked before its children. Dividers
			// carry no tag.
			item.setTag(kv.first);
			this.allViewIdsThatCanBeEnabledOrDisabled.add(kv.first);
			item.setOnClickListener(mItemClickedListener);
			TextView textView = (TextView) item.findViewById(R.id.textview);
			textView.setTag(kv.first);
			textView.setText(kv.second);

			CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkBox);
			checkBox.setTag(kv.first);
			checkboxes[pos] = checkBox;

			TextView touchView = (TextView) item.findViewById(R.id.touchview);

			touchView.setTag(kv.first);
			touchView.setOnClickListener(mItemClickedListener);

			getContainerView().addView(item);
			isFirst = false;
			pos++;
		}
		// Every option starts out enabled.
		this.enabledViewIds.addAll(this.allViewIdsThatCanBeEnabledOrDisabled);

	}


    @Override
    public WizardView postAddView() {
        // The earlier value is read as a comma-separated list of keys.
        List<String> preSelected = Helpers.parseCommaSeperatedList(getValue());
        if (preSelected != null && preSelected.size() > 0) {
            showCheckboxes();

            for (String s : preSelected) {
                View parentView = getContainerView().findViewWithTag(s);
                // Keys that match no row are skipped.
                if (parentView != null) {
                    CheckBox checkBox = (CheckBox) parentView.findViewById(R.id.checkBox);
                    selections.add((String) parentView.getTag());
                    checkBox.setChecked(true);
                }
            }
            // Runs only when at least one earlier key matched a row.
            if (!selections.isEmpty()) {
                enableOrDisableViewDependingOnServiceCompatible();
                showSubmitButton();
            }
        }
        return this;
    }

	private View.OnClickListener mItemClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {


          // The first click on any row reveals all checkboxes and the sticky button.
          if(!checkboxesVisible) {
              showCheckboxes();
          }
			
			// Resolves the row from whichever tagged view was clicked, whether the row or its
			// touch view.
			View parentView = getContainerView().findViewWithTag(view.getTag());

			// A disabled row changes nothing and explains the conflict in a dialog.
			if (!enabledViewIds.contains(parentView.getTag())) {
				DialogFactory.buildImpossibleCombinationDialog(getContext()).show();
			} else {

				CheckBox checkBox = (CheckBox) parentView.findViewById(R.id.checkBox);
				if (selections.contains(parentView.getTag())) {
					selections.remove(parentView.getTag());
					checkBox.setChecked(false);
				} else {
					selections.add((String) parentView.getTag());
					checkBox.setChecked(true);
				}
				enableOrDisableViewDependingOnServiceCompatible();
				setButtonCounterValue();

				// Example: with a maximum of 2, the second pick sets the value to "a,b" and
				// advances without the button.
				if (selections.size() == maxPossibleSelections) {
					// return the selected values when it has selected the maximum possible options
					setValue(getSelectionsAsCommaSeperatedString());
					getGroup().nextStep(WizardStringListMulti.this);
					hideSubmitButton();
				}
			}

		}
	};

	private String getSelectionsAsCommaSeperatedString() {
		String allSelections = "";
		int pos=0;
		// Example: "a", "b", "c" give "a,b,c". No selections give an empty string.
		for (String s:selections) {
			allSelections+=s;
			if(pos<selections.size()-1) {
				allSelections+=",";
			}
			pos++;
		}
		return allSelections;

	}

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing selected, the button does nothing.
            if (!selections.isEmpty()) {
                setValue(getSelectionsAsCommaSeperatedString());
                getGroup().nextStep(WizardStringListMulti.this);
                hideSubmitButton();
            }
        }
    };

    private void hideSubmitButton() {
		// The listener is removed as well, so the hidden button cannot submit.
		getGroup().getWizardStickyButton().setOnClickListener(null);
        getGroup().getWizardStickyButtonView().setVisibility(View.GONE);


    }

	private void showSubmitButton() {
		if(!this.selections.isEmpty()) {
			Button button = getGroup().getWizardStickyButton();
            getGroup().getWizardStickyButtonView().setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonOnClickListener);
			setButtonCounterValue();
		}
	}

	private void setButtonCounterValue() {
        // The counter only changes while the button is shown. Example: two of three picked shows
        // "2 / 3"; no picks clears the text.
        if(getGroup().getWizardStickyButtonView().getVisibility() != View.GONE) {
            TextView tv = getGroup().getWizardStickyButtonTextView();
            if (!selections.isEmpty() && selections.size() == maxPossibleSelections) {
                tv.setText(selections.size() + " / " + maxPossibleSelections );
                tv.setTextColor(getContext().getResources().getColor(R.color.white));
            } else if (!selections.isEmpty()) {
                tv.setText(selections.size() + " / " + maxPossibleSelections);
                tv.setTextColor(getContext().getResources().getColor(R.color.white));
            } else {
                tv.setText("");
                tv.setTextColor(getContext().getResources().getColor(R.color.white));
            }
        }
	}
    
    private void enableOrDisableViewDependingOnServiceCompatible() {
        if (selections.isEmpty()) {
            // no selection, so enable all
            this.enabledViewIds.addAll(this.allViewIdsThatCanBeEnabledOrDisabled);
            hideSubmitButton();
        } else if (selections.size() == maxPossibleSelections) {
            this.enabledViewIds.clear();
            this.enabledViewIds.addAll(selections);
            showSubmitButton();
        } else {
            // Each selected key narrows the set: a key stays enabled only if it is that selection
            // or is in its compatibility list. Example: options a, b, c with a selected and a
            // mapped to [b] leave a and b enabled.
            this.enabledViewIds.addAll(this.allViewIdsThatCanBeEnabledOrDisabled);
            List<String> toRemove = new ArrayList<>();
            for (String s:selections) {
                List<String> compatibleIds = serviceCompatibility.get(s);
                if (compatibleIds == null || compatibleIds.isEmpty()) {
                    // A selection with no compatibility list disables every other row.
                    toRemove.addAll(this.allViewIdsThatCanBeEnabledOrDisabled);
                    toRemove.remove(s);
                } else {
                    for (String enabledViewId : this.enabledViewIds) {
                        if (!compatibleIds.contains(enabledViewId) && enabledViewId != s) {
                            toRemove.add(enabledViewId);
                        }
                    }
                }
            }
            this.enabledViewIds.removeAll(toRemove);
            showSubmitButton();
        }
        enableOrDisableViews();
    }

    private void enableOrDisableViews() {
        for (int i = 0; i < getContainerView().getChildCount(); i++) {
            View v = getContainerView().getChildAt(i);
            if (this.enabledViewIds.contains(v.getTag())) {
                this.enableView(v);
            } else if (this.allViewIdsThatCanBeEnabledOrDisabled.contains(v.getTag())) {
                this.disableView(v);
            }
        }
    }

    private void disableView(View v) {
        TextView textView = (TextView) v.findViewById(R.id.textview);
        textView.setEnabled(false);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        checkBox.setEnabled(false);
    }

    private void enableView(View v) {
        TextView textView = (TextView) v.findViewById(R.id.textview);
        textView.setEnabled(true);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        checkBox.setEnabled(true);
    }

    private void showCheckboxes() {
    	for (CheckBox c:checkboxes) {
    		c.setVisibility(View.VISIBLE);
    	}
    	// Shows the button when a selection already exists.
    	showSubmitButton();


    }

    @Override
    public String getDisplayValue(String key) {
        int index = -1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).first.equals(key)) {
                index = i;
                break;
            }
        }
        // An unknown key shows the "nothing selected" text.
        return index >= 0 ? values.get(index).second : getContext().getString(R.string.libwizard_nothing_selected);
    }

    @Override
    public void onExpand() {
        super.onExpand();
        // The sticky button belongs to the group, so each card shows it on expand and hides it on
        // collapse.
        showSubmitButton();
    }

    @Override
    public void onCollapse() {
        super.onCollapse();
        hideSubmitButton();
    }

    @Override
    public boolean isValid() {
        // At least one selection is needed.
        return selections.size() != 0;
    }
}
