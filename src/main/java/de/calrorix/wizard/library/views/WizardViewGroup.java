/*
 * A card-style LinearLayout that holds an ordered list of wizard input views and shows them either
 * expanded for editing or collapsed into a summary of key/value rows. The nested Builder creates
 * the group, adds the child views, decides whether an OK button is shown and marks the group as
 * created. After that, setValues, postCreate and the goTo/next methods work on the shared
 * wizardViews list. goToStep focuses a child by index and, once the index passes the end, submits
 * unless an OK button is required. submitGroup checks every child and either flags errors and
 * scrolls to the first invalid one, or clears the errors and hands control to the owning
 * WizardListView. collapse and expand swap the container's content between collapsedView and
 * expandedLayout, animating the header's height and margin and the divider's alpha.
 */
package de.calrorix.wizard.library.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.dividable.DividableLinearLayout;
import de.calrorix.library.ui.views.KeyValueViewFontAwesome;
import de.calrorix.wizard.library.Helpers;
import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.HandleNetworkError;
import de.calrorix.wizard.library.interfaces.NeedsOK;
import de.calrorix.wizard.library.interfaces.WizardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores a group of related parameters
 */
public class WizardViewGroup extends LinearLayout implements HandleNetworkError {

    /**
     * Owning list; used to report the current group, advance past this group, scroll, and reach
     * the sticky button.
     */
    protected WizardListView listView;
    /**
     * Children in the order they were added; a child's index is the step number used by goToStep
     * and nextStep, and its view sits at the same position in expandedLayout.
     */
    private ArrayList<WizardView> wizardViews = new ArrayList<>();
    /**
     * Starts true because init puts expandedLayout into the container, so the first collapse()
     * call proceeds.
     */
    private boolean isExpanded = true;
    /**
     * Full header height that the collapse and expand animations scale; taken from a pre-measure
     * in init and replaced once by the real laid-out height.
     */
    private int headerHeight;
    private int headerMargin;
    /**
     * Decided in build(); drives btnSubmit visibility and stops goToStep from auto-submitting past
     * the last child.
     */
    private boolean needsOKButton = false;
    /**
     * Set at the end of build(); until then collapse() runs with zero duration.
     */
    private boolean isCreated = false;
    /**
     * Overwritten by every Builder.addView call, so only the parameter of the last view added
     * there decides it.
     */
    private boolean manageProgress = false;

    private Fontawesome.IconValue icon = null;

    public boolean manageProgress() {
        return manageProgress;
    }

    private TextView headerText;
    private View header;
    private View divider;
    private TextView headerIcon;
    private View btnSubmit;
    private ViewGroup container;
    /**
     * Built once in init and refilled by collapseChildren on every collapse.
     */
    private DividableLinearLayout collapsedView;
    private LinearLayout expandedLayout;

    /**
     * init() runs before submitBtnHeight is assigned, so init must not read that field.
     */
    protected WizardViewGroup(Context context, WizardListView listView) {
        super(context);
        this.listView = listView;
        init();
        submitBtnHeight = context.getResources().getDimensionPixelSize(R.dimen.btn_submit_height);
    }

    protected void init() {
        // attachToRoot is true, so the card becomes a child of this group and the findViewById
        // calls below resolve inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.wizard_view_card, this, true);
        container = (ViewGroup) findViewById(R.id.container);
        expandedLayout = new LinearLayout(getContext());
        expandedLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(expandedLayout);
        btnSubmit = findViewById(R.id.btn_submit);
        headerText = (TextView) findViewById(R.id.tv_header);
        headerIcon = (TextView) findViewById(R.id.tv_icon);
        headerIcon.setText("");
        header = findViewById(R.id.layout_header);
        // Pre-measure with UNSPECIFIED specs so headerHeight has a value before the first layout
        // pass.
        header.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.headerHeight = header.getMeasuredHeight();
        this.headerMargin = ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin;

        // Replaces the pre-measured size with the laid-out one, then removes itself so later
        // layouts, such as the collapse animation setting height to 0, cannot overwrite the full
        // size.
        header.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                headerHeight = v.getHeight();
                headerMargin = ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin;
                v.removeOnLayoutChangeListener(this);
            }
        });

        divider = findViewById(R.id.divider);
        // Hidden while expanded; the animations set it to 1 minus the fraction, so it is opaque
        // only when collapsed.
        divider.setAlpha(0.f);
        btnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGroup();
            }
        });
        collapsedView = new DividableLinearLayout(getContext());
        collapsedView.setOrientation(VERTICAL);
        collapsedView.setBackgroundColor(Color.WHITE);

    }

    public void setHeaderText(String header) {
        headerText.setText(header);
    }

    public Fontawesome.IconValue getIcon() {
        return icon;
    }

    public void setIcon(Fontawesome.IconValue icon) {
        this.icon = icon;
        Fontawesome.setIcon(headerIcon, icon);
    }

    public void preAddView(WizardListView wizardListView) {
        // do nothing
    }

    /**
     * Called from build() after needsOKButton is set; groups that need no button keep it GONE.
     */
    public void preCreate() {
        if (!needsOKButton)
            btnSubmit.setVisibility(GONE);
    }

    public Submitter buildSubmitter() {
        return new Submitter(this);
    }

    /**
     * Gives callers a handle that can only trigger submitGroup on its group.
     */
    public static class Submitter {

        private Submitter(WizardViewGroup group) {
            mGroup = group;
        }

        private WizardViewGroup mGroup = null;

        public void submitGroup() {
            if (mGroup != null)
                mGroup.submitGroup();
        }
    }

    /**
     * Each Builder owns one group from construction; getGroup returns it even before build() has
     * run.
     */
    public static class Builder {
        private WizardViewGroup group;

        public Builder(Context ctx, WizardListView listView) {
            group = new WizardViewGroup(ctx, listView);
        }

        public WizardViewGroup getGroup() {
            return group;
        }

        /**
         * Once forceSubmit is called, build() uses isForceOKButtonValue and skips the scan of
         * children.
         */
        private boolean forceOKButton = false;
        private boolean isForceOKButtonValue = false;

        public Builder addView(WizardView view, String parameter, String placeholder, String label, String value) {
            view.setPropertyName(parameter);
            // parameter must be non-null because equals is called on it; adding "datetime" and
            // then "name" leaves manageProgress false.
            if (parameter.equals("datetime"))
                group.manageProgress = true;
            else
                group.manageProgress = false;

            view.setPlaceholder(placeholder);
            view.setLabel(label);
            if (value != null) {
                view.setValue(value);
            }

            group.addWizardView(view);
            return this;
        }

        public Builder setLabel(String label) {
            group.setHeaderText(label);
            return this;
        }

        public Builder forceSubmit(boolean value) {
            // Calling forceSubmit(false) still counts as forcing, so build() hides the button even
            // when a NeedsOK child is present.
            forceOKButton = true;
            isForceOKButtonValue = value;
            return this;
        }

        public Builder setIcon(final Fontawesome.IconValue icon) {
            group.setIcon(icon);
            return this;
        }

        /**
         * Without forceSubmit, the OK button is needed when the group holds two or more
         * WizardStringListPopup children or any NeedsOK child. A single list on its own submits without
         * it.
         */
        public WizardViewGroup build() {
            // Example: children [popup, edit text, popup] reach listCount 2 at the third child and
            // set the flag; [popup, edit text] leave it false unless one is NeedsOK.
            if (!forceOKButton) {
                group.needsOKButton = false;
                int listCount = 0;
                for (WizardView v : group.wizardViews) {
                    if (v instanceof WizardStringListPopup) {
                        ++listCount;
                        if (listCount >= 2) {
                            group.needsOKButton = true;
                            break;
                        }
                    }
                    if (v instanceof NeedsOK) {
                        group.needsOKButton = true;
                        break;
                    }

                }
            } else {
                group.needsOKButton = isForceOKButtonValue;
            }

            // Runs once per child after all children are added and the OK-button decision is made.
            for (WizardView v : group.wizardViews) {
                v.postAddView();
            }

            // Only the first child gets the accept icon; an empty group skips this.
            if (!group.wizardViews.isEmpty()) {
                WizardView view = group.wizardViews.get(0);
                view.setIcon(R.drawable.ic_action_accept);
            }


            group.preCreate();

            // Set after preCreate, so later collapse() calls animate for 400 ms.
            group.isCreated = true;
            return group;
        }

        /**
         * A null or empty value leaves the field at its default; a value_type not listed below,
         * including null, keeps the default input type.
         */
        public Builder addEditText(String property, String value, String placeholder, String label, String value_type, boolean mandatory) {
            WizardEditText editText = new WizardEditText(group.getContext(), group);
            editText.setPropertyName(property);
            if (value != null && value.length() > 0)
                editText.setValue(value);

            editText.setPlaceholder(placeholder);
            editText.setMandatory(mandatory);
            editText.setLabel(label);

            if ("email".equals(value_type))
                editText.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            else if ("phone".equals(value_type))
                editText.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
            else if ("integer".equals(value_type))
                editText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            else if ("date".equals(value_type))
                editText.getEditText().setInputType(InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_CLASS_DATETIME);
            else if ("name".equals(value_type))
                editText.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);

            group.addWizardView(editText);

            return this;
        }


        /**
         * Delegates with null freetext value, hint and type.
         */
        public Builder addListSingle(String property, String placeholder, String label, boolean listIsOnlyInput, String value, List<Pair<String,
                String>> values, String type) {
            return addListSingle(property, placeholder, label, listIsOnlyInput, value, values, type, null, null, null);
        }

        /**
         * With listIsOnlyInput false a popup is used and its placeholder is the label; such popups
         * count toward the two-list OK-button rule in build().
         */
        public Builder addListSingle(String property, String placeholder, String label, boolean listIsOnlyInput, String value, List<Pair<String,String>> values, String type, String freetextValue, String freetextHint, String freetextType) {
            if (!listIsOnlyInput) {
                WizardStringListPopup wizardView = new WizardStringListPopup(group.getContext(), group);
                wizardView.setValues(values);
                wizardView.setPropertyName(property);
                if (value != null && value.length() > 0)
                    wizardView.setValue(value);
                wizardView.setPlaceholder(label);
                wizardView.setLabel(label);
                group.addWizardView(wizardView);

            } else {
                // Only the inline single list receives the freetext arguments.
                WizardListSingle<String> wizardView = new WizardStringListSingle(group.getContext(), group, placeholder, freetextValue, freetextHint, freetextType);
                wizardView.setValues(values);
                wizardView.setPropertyName(property);
                if (value != null && value.length() > 0)
                    wizardView.setValue(value);
                wizardView.setPlaceholder(placeholder);
                wizardView.setLabel(label);
                group.addWizardView(wizardView);
            }

            return this;
        }

        public Builder addListMulti(String property, String placeholder, String label, boolean listIsOnlyInput, String value, List<Pair<String,String>> values,
                int maxPossibleSelections, HashMap<String, List<String>> serviceCompatibility, String type) {
            return addListMulti(property, placeholder, label, listIsOnlyInput, value, values, maxPossibleSelections, serviceCompatibility, type, null, null, null);
        }

        /**
         * Only the inline multi list receives maxPossibleSelections, serviceCompatibility and the
         * freetext arguments; the popup branch matches addListSingle's except that it uses the
         * given placeholder.
         */
        public Builder addListMulti(String property, String placeholder, String label, boolean listIsOnlyInput, String value, List<Pair<String,String>> values,
                                    int maxPossibleSelections, HashMap<String, List<String>> serviceCompatibility, String type,
                                    String freetextValue, String freetextHint, String freetextType) {
            if (!listIsOnlyInput) {
                WizardStringListPopup wizardView = new WizardStringListPopup(group.getContext(), group);
                wizardView.setValues(values);
                wizardView.setPropertyName(property);
                if (value != null && value.length() > 0)
                    wizardView.setValue(value);
                wizardView.setPlaceholder(placeholder);
                wizardView.setLabel(label);
                group.addWizardView(wizardView);

            } else {
                WizardStringListMulti wizardView = new WizardStringListMulti(group.getContext(), group, maxPossibleSelections, serviceCompatibility, placeholder, freetextValue, freetextHint, freetextType);
                wizardView.setValues(values);
                wizardView.setPropertyName(property);

                if (value != null && value.length() > 0)
                    wizardView.setValue(value);

                wizardView.setPlaceholder(placeholder);
                wizardView.setLabel(label);
                group.addWizardView(wizardView);
            }

            return this;
        }

        public Context getContext() {
            return group.getContext();
        }
    }

    /**
     * Matches children by property name; keys without a matching child are ignored, children
     * without a key keep their value, and a null map changes nothing.
     */
    public void setValues(HashMap<String, String> userValues) {
        if (userValues != null) {
            for (WizardView v: wizardViews) {
                if (userValues.containsKey(v.getPropertyName())) {
                    v.setValue(userValues.get(v.getPropertyName()));
                }
            }
        }
    }

    public void postCreate() {
        // A group whose only child is a single-choice list that already holds a valid value
        // submits itself and moves the wizard on.
        if (wizardViews.size() == 1 && wizardViews.get(0) instanceof WizardListSingle && wizardViews.get(0).isValid())
            submitGroup();
    }

    /**
     * Only the first child is checked here, but submitGroup then validates all of them; an empty
     * group throws IndexOutOfBoundsException.
     */
    public void forceNext() {
        if (wizardViews.get(0).isValid())
            submitGroup();
    }

    /**
     * Keys are property names, so if two children share one, the later child's value wins.
     */
    public Map<String, String> getValues() {
        Map<String, String> result = new HashMap<>();
        for (WizardView v : wizardViews) {
            result.put(v.getPropertyName(), v.getValue());
        }

        return result;
    }

    /**
     * The list and expandedLayout are appended together so that list indexes match view order.
     */
    public void addWizardView(WizardView view) {
        wizardViews.add(view);

        expandedLayout.addView(view.getView());
    }

    public View getView() {
        return this;
    }

    /**
     * Throws on an empty group.
     */
    public void focus() {
        wizardViews.get(0).focus();
    }

    /**
     * Example: in a three-child group, a view at index 2 leads to goToStep(3), which is past the
     * end and submits unless an OK button is needed; an unknown view gives index -1 and step 0.
     */
    public void nextStep(WizardView view) {
        int indexOfView = wizardViews.indexOf(view);
        goToStep(indexOfView + 1);
    }

    public void goToStep(WizardView view) {
        int indexOfView = wizardViews.indexOf(view);
        goToStep(indexOfView);
    }

    /**
     * collapseChildren swaps the content first, then the animation shrinks the header; the flag
     * check makes repeated calls no-ops.
     */
    public synchronized void collapse() {
        if (!isExpanded)
            return;

        isExpanded = false;

        collapseChildren();

        ValueAnimator collapseAnimator = ValueAnimator.ofFloat(1.f, 0.f);
        collapseAnimator.setDuration(isCreated ? 400 : 0);
        collapseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();

                // Example: headerHeight 120 at fraction 0.5 gives 60; at the end the header is 0
                // high with no top margin and the divider is fully shown.
                header.getLayoutParams().height = (int) (headerHeight * fraction);
                ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin = (int) (headerMargin * fraction);
                header.requestLayout();

                divider.setAlpha(1.f - fraction);


            }
        });

        // Only groups that use the button hide it, since groups without one already keep it GONE.
        if (needsOKButton)
            btnSubmit.setVisibility(GONE);

        collapseAnimator.start();
    }

    public View getWizardStickyButtonView() {
        return listView.getWizardStickyButtonView();
    }

    public Button getWizardStickyButton() {
        return listView.getWizardStickyButton();
    }

    public void enableOkButton() {
        btnSubmit.setEnabled(true);
        btnSubmit.setBackgroundColor(getResources().getColor(R.color.u_action_orange));
    }

    public void disableOkButton() {
        btnSubmit.setEnabled(false);
        btnSubmit.setBackgroundColor(Color.GRAY);
    }

    public TextView getWizardStickyButtonTextView() {
        return listView.getWizardStickyButtonTextView();
    }

    /**
     * Each child yields one summary row per comma-separated value, or a single row from
     * getDisplayValue(null) when it has none; only the very first row of the group gets the icon.
     */
    private void collapseChildren() {
        collapsedView.removeAllViews();

        boolean isFirst = true;

        for (final WizardView child : wizardViews) {
            // Example: a value "a,b" gives two rows, both with the child's label and display
            // values for "a" and "b".
            List<String> selectedValues = Helpers.parseCommaSeperatedList(child.getValue());
            if (selectedValues.isEmpty()) {
                KeyValueViewFontAwesome collapsedChild = new KeyValueViewFontAwesome(getContext(), child.getLabel(), child.getDisplayValue(null));
                if (isFirst)
                    collapsedChild.setIcon(icon);

                collapsedChild.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding before goToStep lets the chosen child's view be back in the
                        // container when it is focused.
                        expand();
                        goToStep(child);
                    }
                });
                collapsedView.addView(collapsedChild);
                isFirst = false;
            } else
                for (String displayValue : selectedValues) {
                    KeyValueViewFontAwesome collapsedChild = new KeyValueViewFontAwesome(getContext(), child.getLabel(), child.getDisplayValue(displayValue));
                    if (isFirst)
                        collapsedChild.setIcon(icon);

                    collapsedChild.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expand();
                            goToStep(child);
                        }
                    });
                    collapsedView.addView(collapsedChild);
                    isFirst = false;
                }

            // Each child gets its onCollapse call after its rows are built.
            child.onCollapse();
        }


        container.removeAllViews();
        container.addView(collapsedView);
    }

    /**
     * Children get onExpand before expandedLayout is put back into the container.
     */
    private void expandChildren() {
        container.removeAllViews();
        for (WizardView view : wizardViews) {
            view.onExpand();
        }

        container.addView(expandedLayout);

    }

    /**
     * Zero duration restores the header to headerHeight and margin at once and sets the divider
     * alpha to 0.
     */
    public synchronized void expand() {
        if (isExpanded)
            return;

        isExpanded = true;

        expandChildren();


        ValueAnimator expandAnimator = ValueAnimator.ofFloat(0.f, 1.f);
        expandAnimator.setDuration(0);
        expandAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();

                header.getLayoutParams().height = (int) (headerHeight * fraction);
                ((LinearLayout.LayoutParams) header.getLayoutParams()).topMargin = (int) (headerMargin * fraction);
                header.requestLayout();

                divider.setAlpha(1.f - fraction);
            }
        });

        if (needsOKButton)
            btnSubmit.setVisibility(VISIBLE);

        expandAnimator.start();

    }

    //region goto

    public void goToStep(int step) {
        // The list view is told this group is current before a child is focused or the group is
        // submitted.
        listView.goToStep(this);

        // Past the end with an OK button nothing more happens, so the user has to tap the button.
        if (step < wizardViews.size()) {
            expand();
            WizardView currentView = wizardViews.get(step);
            currentView.focus();
        } else if (!needsOKButton)
            submitGroup();
    }

    /**
     * For a view not in the list indexOf is -1, which matches only when the group is empty.
     */
    public boolean isLastViewInGroup(WizardView view) {
        int index = wizardViews.indexOf(view);

        return index == wizardViews.size() - 1;
    }
    //endregion

    //region Validation
    public void setErrors() {
        // Marks each child by its own validity and scrolls only to the first invalid one.
        boolean isFirst = true;

        for (WizardView v : wizardViews) {
            boolean hasError = !v.isValid();
            v.setHasErrors(hasError);
            if (hasError && isFirst) {
                isFirst = false;
                scrollTo(v);
            }
        }
    }

    /**
     * Flags children whose property name is in params; null clears every flag and causes no
     * scroll, which submitGroup relies on.
     */
    public void setErrors(List<String> params) {
        boolean isFirst = true;

        for (WizardView v : wizardViews) {
            boolean hasError = params != null && params.contains(v.getPropertyName());
            v.setHasErrors(hasError);
            if (hasError && isFirst) {
                isFirst = false;
                scrollTo(v);
            }
        }
    }

    /**
     * Stops at the first invalid child; an empty group counts as valid.
     */
    public boolean isValid() {
        boolean result = true;
        for (WizardView view : wizardViews) {
            result &= view.isValid();
            if (!result)
                break;
        }

        return result;
    }
    //endregion

    @Override
    public void handleNetworkError() {
        // Forwards the error only to children that implement HandleNetworkError.
        for (WizardView v : wizardViews) {
            if (v instanceof HandleNetworkError) {
                ((HandleNetworkError) v).handleNetworkError();
            }
        }

    }

    /**
     * Shared by the OK button, Submitter, postCreate, forceNext and goToStep past the last child.
     */
    public void submitGroup() {
        if (!isValid()) {
            setErrors();
        } else {
            setErrors(null);
            listView.nextStep(this);
        }
    }

    public void scrollTo(WizardView view) {
        scrollTo(view, null);
    }

    /**
     * Pixel height from the btn_submit_height dimension, set in the constructor after init.
     */
    private final int submitBtnHeight;

    public void scrollTo(WizardView view, Animator.AnimatorListener listener) {
        scrollTo(view, listener, 0);
    }

    public void scrollTo(WizardView view, int offset) {
        scrollTo(view, null, offset);
    }

    public void scrollTo(WizardView view, Animator.AnimatorListener listener, int offset) {
        // getTop is relative to the child's parent, so the group's own top, the full headerHeight
        // and the list header height are added below.
        int top = view.getView().getTop() + offset;
        // Example: group top 500, child top 40, offset 0, headerHeight 120 and list header 60 give
        // a target y of 720.
        listView.smoothScrollTo(0, this.getTop() + top + headerHeight + listView.getHeaderHeight(), listener);
    }

    public void hideOkButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used by collapse and
        // preCreate.
        btnSubmit.setVisibility(INVISIBLE);
    }

    public void showOkButton() {
        btnSubmit.setVisibility(VISIBLE);
    }
}
