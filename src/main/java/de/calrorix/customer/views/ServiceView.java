/*
 * Expandable row for a service, showing a name, a price, a book button and an optional
 * description. Tapping anywhere on the row toggles the description, which slides in from above and
 * back out with a short translate animation. isExpanded tracks the logical state. setDescription
 * resets that state to collapsed and shows the info icon only when there is text to expand.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calrorix.customer.R;

import org.apache.commons.lang3.StringUtils;

public class ServiceView extends RelativeLayout {
    /**
     * Length of both slide animations in milliseconds.
     */
    public static final int ANIMATE_DURATION = 250;
    private TextView tvName;
    private TextView btnBook;
    private TextView tvDescriptionBig;
    private TextView tvPrice;
    /**
     * Logical state. It changes as soon as an animation starts, not when it ends, and init sets it
     * to false to match the hidden description.
     */
    private boolean isExpanded = true;
    private View ivI;


    public ServiceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ServiceView(final Context context) {
        super(context);
        init();
    }

    public ServiceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_service, this, true);
        tvName = (TextView) findViewById(R.id.tv_name);
        btnBook = (TextView) findViewById(R.id.btn_book);
        tvDescriptionBig = (TextView) findViewById(R.id.tv_description);
        ivI = findViewById(R.id.iv_i);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvName.setText("");
        tvPrice.setText("");
        tvPrice.setText("");
        // The row's own click listener drives toggle. A host that calls setOnClickListener on this
        // view replaces it, and tapping then no longer expands the row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
        isExpanded = false;
        tvDescriptionBig.setVisibility(GONE);
    }

    public void setPrice(final String price) {
        tvPrice.setText(price);
    }

    public void setName(final String name) {
        tvName.setText(name);
        // StringUtils.isBlank is true for null, empty or whitespace-only text. Such names hide the
        // view so it takes no space.
        tvName.setVisibility(StringUtils.isBlank(name) ? GONE : VISIBLE);
    }

    public void setDescription(final String description) {
        tvDescriptionBig.setText(description);
        // A new description always collapses the row at once, without animation, even if it was
        // expanded.
        tvDescriptionBig.setVisibility(GONE);
        isExpanded = false;

        ivI.setVisibility(canExpand() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * A non-empty description is the only condition for expanding. With empty text, expand and
     * retract do nothing.
     */
    private boolean canExpand() {
        return tvDescriptionBig.getText().length() > 0;
    }

    public void expand() {
        if (canExpand() && !isExpanded) {
            // Clearing first cancels any slide still running, so the new animation starts from the
            // view's real position.
            tvDescriptionBig.clearAnimation();
            tvDescriptionBig.setVisibility(VISIBLE);
            // Y runs from -1 to 0 of the description's own height. The view starts one full height
            // above its place and slides down, and fillAfter true keeps the final frame.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setFillAfter(true);
            animation.setDuration(ANIMATE_DURATION);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    tvDescriptionBig.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
            tvDescriptionBig.startAnimation(animation);
        isExpanded = true;
    }
    }

    /**
     * Reverse slide from 0 to -1 of its own height, moving upward. fillAfter is false and the view
     * is set GONE when the animation ends, so it keeps its space in the layout until the slide
     * finishes.
     */
    public void retract() {
        if (canExpand()) {
            tvDescriptionBig.clearAnimation();
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            animation.setFillAfter(false);
            animation.setDuration(ANIMATE_DURATION);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    tvDescriptionBig.setVisibility(GONE);
                    invalidate();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
            tvDescriptionBig.startAnimation(animation);
            isExpanded = false;
        }
    }

    /**
     * Decides by the logical flag, so a tap during an animation reverses it straight away.
     */
    public void toggle() {
        if (isExpanded) {
            retract();
        } else {
            expand();
        }
    }

    /**
     * Exposed so the host can attach the booking action. This view sets no listener on it.
     */
    public View getBookButton() {
        return btnBook;
    }
}
