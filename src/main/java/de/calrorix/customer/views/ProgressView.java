/*
 * Shows a spinner by playing the spinner animator on one image view again and again, showing the
 * next of five drawables at the start of each run. init inflates layout_progress into this view
 * and loads the drawables once. A listener restarts the animator when it ends unless stop has set
 * willCancel, and start clears that flag and runs the animator if it is idle.
 */
package de.calrorix.customer.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.calrorix.customer.R;

public class ProgressView extends RelativeLayout {


    private RelativeLayout rootLayout;
    private ImageView flipView;

    private boolean willCancel = false;

    private static final int[] imageDrawables = new int[]{R.drawable.ic_spinner_logo, R.drawable.ic_spinner_calendar, R.drawable.ic_spinner_customer, R.drawable.ic_spinner_envelope, R.drawable.ic_spinner_telephone};

    /**
     * Loaded once in init, in the same order as imageDrawables, so the listener can use one index
     * for both.
     */
    Drawable[] loadedDrawables;

    private Animator animator = null;
    private View parent = null;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_progress, this, true);
        flipView = (ImageView) findViewById(R.id.iv_animation);

        rootLayout = (RelativeLayout) findViewById(R.id.background);

        loadedDrawables = loadDrawables();

        // On the first call from a constructor animator is still null, so the listener is added
        // once; a later init call restarts the existing animator instead.
        if (animator == null) {
            animator = AnimatorInflater.loadAnimator(getContext(), R.animator.spinner);
            animator.setTarget(flipView);
            animator.addListener(new Animator.AnimatorListener() {

                // Index of the drawable for the next run, wrapping after the last one: 4 goes back
                // to 0.
                int currentIndex = 0;

                @Override
                public void onAnimationStart(Animator animation) {
                    flipView.setImageDrawable(loadedDrawables[currentIndex]);
                    // Set before the first frame, so each run shows the next image.
                    currentIndex = ++currentIndex % ProgressView.imageDrawables.length;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() also ends the animation; only loop when not stopped
                    if (!willCancel) {
                        // Restarting from the end callback is what makes the runs loop.
                        animator.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            animator.start();
        }
    }


    private Drawable[] loadDrawables() {
        Drawable[] toReturn = new Drawable[imageDrawables.length];
        for (int i = 0; i < imageDrawables.length; i++) {
            toReturn[i] = getResources().getDrawable(imageDrawables[i]);
        }
        return toReturn;
    }

    public void stop() {
        // The flag is set before cancel because cancel leads to onAnimationEnd, which reads it.
        willCancel = true;
        animator.cancel();
    }

    public void start() {
        willCancel = false;
        // A running animator is left alone; otherwise starting it fires onAnimationStart and the
        // next drawable.
        if (!animator.isRunning()) {
            animator.start();
        }
    }
}
