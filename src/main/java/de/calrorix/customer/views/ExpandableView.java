/*
 * A collapsible section: a header row with a title, a child count and an arrow icon sits above a
 * container that starts hidden. Tapping the header calls toggle, which chooses expand or retract
 * from the isExpanded flag. expand shows the container, slides it down from one of its own heights
 * above and turns the arrow to 180 degrees. retract slides the container up and hides it once the
 * slide ends, and turns the arrow back to 0. Children go in through addChild, so the count label
 * stays in step with the container.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.customer.R;

public class ExpandableView extends RelativeLayout {

    /**
     * Length in milliseconds shared by the arrow rotation and the container slide, so both finish
     * together.
     */
    public static final int ANIMATE_DURATION = 300;
    private ImageView mExpandImageView;
    private TextView mChildCount;
    private TextView mTitle;
    private ViewGroup mContainer;
    private ViewGroup mHeader;

    /**
     * Flips as soon as expand or retract starts, not when the animation ends, so a second tap
     * during a slide reverses it at once.
     */
    private boolean isExpanded = false;

    public ExpandableView(Context context) {
        super(context);
        init();
    }


    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here. The layout is inflated straight into this view, so each view
     * found below is a descendant of it. The section starts collapsed with a count of 0.
     */
    private void init() {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.view_custom_expandable, this, true);
        mExpandImageView = (ImageView) findViewById(R.id.iv_expand);
        mChildCount = (TextView) findViewById(R.id.tv_count);
        mTitle = (TextView) findViewById(R.id.tv_category_name);
        mContainer = (ViewGroup) findViewById(R.id.layout_expand_container);
        mHeader = (ViewGroup) findViewById(R.id.layout_header);

        mContainer.setVisibility(GONE);
        mHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        setChildCount(0);
    }


    public ViewGroup getContainer() {
        return mContainer;
    }

    private void setChildCount(int count) {
        mChildCount.setText(Integer.toString(count));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * The count is read back from the container, so views added directly through getContainer are
     * only counted at the next addChild.
     */
    public void addChild(View view) {
        mContainer.addView(view);
        setChildCount(mContainer.getChildCount());
    }

    public void toggle() {
        if (isExpanded) {
            retract();
        } else {
            expand();
        }
    }

    public void expand() {
        // Cancels any rotation or slide still running from an earlier toggle before the new one
        // starts.
        mExpandImageView.clearAnimation();
        mContainer.clearAnimation();
        // The container has to be visible before the slide begins, so that it is laid out and
        // drawn while it moves.
        mContainer.setVisibility(VISIBLE);

        mExpandImageView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).rotation(180.0f).setDuration(ANIMATE_DURATION).start();
        // Y moves from -1.0 to 0.0 of the container's own height and X stays 0. For example, a 300
        // px container starts 300 px above its place and comes down into it.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setFillAfter(true);
        animation.setDuration(ANIMATE_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mContainer.startAnimation(animation);
        isExpanded = true;
    }

    public void retract() {
        mExpandImageView.clearAnimation();
        mContainer.clearAnimation();

        mExpandImageView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).rotation(0.0f).setDuration(ANIMATE_DURATION).start();
        // This mirrors expand, with Y going from 0.0 to -1.0 of its own height. Without fill-after
        // the container would snap back into place at the end, which is why onAnimationEnd sets it
        // GONE.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        animation.setFillAfter(false);
        animation.setDuration(ANIMATE_DURATION);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the collapsed section takes no space in the
                // layout.
                mContainer.setVisibility(GONE);
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mContainer.startAnimation(animation);
        isExpanded = false;
    }

}
