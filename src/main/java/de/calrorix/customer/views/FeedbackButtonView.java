/*
 * A pair of thumbs-up and thumbs-down image buttons that work as a two-way choice. Each button
 * shows a filled icon when it is selected and an outline icon otherwise, switched by its selected
 * state through a StateListDrawable. A tap, selectPositiveButton or selectNegativeButton selects
 * one button, clears the other and records that a choice exists. Callers should check hasSelection
 * before isFeedbackPositive, because with nothing selected isFeedbackPositive reports false, the
 * same as for a negative choice.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.calrorix.customer.R;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.FontawesomeDrawable;

public class FeedbackButtonView extends LinearLayout implements View.OnClickListener {

    private ImageButton positiveFeedbackButton;
    private ImageButton negativeFeedbackButton;

    /**
     * Starts false and is only ever set to true; nothing in this class clears a choice once made.
     */
    private boolean hasSelection = false;


    public FeedbackButtonView(Context context) {
        super(context);
        init(context);
    }

    public FeedbackButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FeedbackButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_feedback_buttons_view, this, true);
        final int orangeColor = getResources().getColor(R.color.feedback_orange);

        // All four icons are 40 dp and the same orange, so only the glyph, filled or outline,
        // marks the selection.
        FontawesomeDrawable positiveSelected = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_up).sizeDp(40).color(orangeColor);
        FontawesomeDrawable positiveUnSelected = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_o_up).sizeDp(40).color(orangeColor);
        StateListDrawable positiveStates = new StateListDrawable();
        // Order matters here. StateListDrawable uses the first entry that matches, and the empty
        // state set matches every state, so the selected entry has to be added first.
        positiveStates.addState(new int[]{android.R.attr.state_selected}, positiveSelected);
        positiveStates.addState(new int[]{},positiveUnSelected);
        positiveFeedbackButton = (ImageButton) findViewById(R.id.button_positive);
        positiveFeedbackButton.setImageDrawable(positiveStates);
        positiveFeedbackButton.setOnClickListener(this);

        FontawesomeDrawable negativeSelected = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_down).sizeDp(40).color(orangeColor);
        FontawesomeDrawable negativeUnSelected = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_o_down).sizeDp(40).color(orangeColor);
        StateListDrawable negativeStates = new StateListDrawable();
        negativeStates.addState(new int[]{android.R.attr.state_selected}, negativeSelected);
        negativeStates.addState(new int[]{},negativeUnSelected);
        negativeFeedbackButton = (ImageButton) findViewById(R.id.button_negative);
        negativeFeedbackButton.setImageDrawable(negativeStates);
        negativeFeedbackButton.setOnClickListener(this);
    }

    public void selectNegativeButton() {
        hasSelection = true;
        positiveFeedbackButton.setSelected(false);
        negativeFeedbackButton.setSelected(true);
    }

    public void selectPositiveButton() {
        hasSelection = true;
        positiveFeedbackButton.setSelected(true);
        negativeFeedbackButton.setSelected(false);
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    public boolean isFeedbackPositive(){
        return positiveFeedbackButton.isSelected();
    }

    /**
     * A 500 ms bounce around each icon's centre. The icon grows to 1.2 times its size over the
     * first 250 ms, then the second scale, offset by 250 ms, shrinks it back over the next 250 ms.
     */
    public void animateButtonIcons(){
        ScaleAnimation scaleUp = new ScaleAnimation(1.0f,1.2f ,1.0f,1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(250);

        // The set multiplies both scales, so shrinking by 1/1.2 brings the icons back to 1.0.
        ScaleAnimation scaleDown = new ScaleAnimation(1.0f,1/1.2f ,1.0f,1/1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(250);
        scaleDown.setStartOffset(250);
        AnimationSet scaleBounce = new AnimationSet(true);
        // Because the set shares its interpolator, this linear one replaces whatever the two
        // scales would use.
        scaleBounce.setInterpolator(new LinearInterpolator());
        scaleBounce.addAnimation(scaleUp);
        scaleBounce.addAnimation(scaleDown);
        // One AnimationSet instance drives both buttons, so they bounce in step.
        negativeFeedbackButton.startAnimation(scaleBounce);
        positiveFeedbackButton.startAnimation(scaleBounce);
    }


    @Override
    public void onClick(View v) {
        hasSelection = true;
        // Any view other than the positive button counts as negative; only the two buttons
        // register this listener.
        if (v == positiveFeedbackButton) {
            positiveFeedbackButton.setSelected(true);
            negativeFeedbackButton.setSelected(false);
        } else {
            positiveFeedbackButton.setSelected(false);
            negativeFeedbackButton.setSelected(true);
        }
    }
}
