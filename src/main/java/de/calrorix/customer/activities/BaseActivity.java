/*
 * Base activity that wraps each screen's layout with an optional shadow and a progress overlay,
 * and drives a translucent action bar. The bar's background is a layered drawable whose background
 * and stroke colours can be set or faded, and whose alpha follows setAlpha unless the bar is
 * forced opaque by the fade or force methods. mActionBarAlpha, mIsActionBarForced and
 * currentAlphaAnimation are shared by all of these. onCreate must run before the colour and alpha
 * methods do anything. The wrapping setContentView must run before the progress and content
 * methods. Back presses go to BaseFragments first.
 */
package de.calrorix.customer.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.BaseFragment;
import de.calrorix.customer.interfaces.ActionBarColors;
import de.calrorix.customer.views.ProgressView;

public abstract class BaseActivity extends CrashReportingActivity implements ActionBarColors {

    /**
     * Read in onCreate, so an activity that starts another can pass its current bar colours and
     * the new one opens with the same look.
     */
    public static final String EXTRA_ACTION_BAR_INITIAL_STROKE_COLOR = "extraActionBarInitialStrokeColor";
    public static final String EXTRA_ACTION_BAR_INITIAL_COLOR = "extraActionBarInitialColor";

    // Action bar related stuff
    private ActionBar mActionBar;
    /**
     * Null when the system title view is not found, so every alpha update checks it.
     */
    private TextView mActionBarText;
    /**
     * Last alpha set by setAlpha, kept even while the bar is forced opaque so
     * fadeForceActionBarOut can return to it.
     */
    private float mActionBarAlpha;

    // We need to store the current colors individually because of their different shade and alpha
    private int mActionBarBackColor;
    /**
     * Both colours are cached because the drawables do not give them back, and updateColor and the
     * colour getters rely on these copies.
     */
    private int mActionBarStrokeColor;

    /**
     * The running force fade, which is cancelled before a new one starts so two animators never
     * write the alpha at once.
     */
    private ValueAnimator currentAlphaAnimation = null;

    // Flag to say if the action bar has been forced to be opaque
    private boolean mIsActionBarForced = false;

    // Drawables used
    private LayerDrawable mActionBarLayers = null;
    /**
     * Layers inside mActionBarLayers; they stay null until onCreate, and the null checks make
     * earlier colour and alpha calls do nothing.
     */
    private GradientDrawable mActionBarBackground = null;
    private GradientDrawable mActionBarStroke = null;

    // View that will have a shaddow under the action bar so we can correctly see it above the tab bar
    private View shadowView;

    /**
     * Added last to the container, so the FrameLayout draws it above the content and the shadow.
     */
    private ProgressView progressView = null;

    /**
     * False until onStart, so fadeToColor sets colours at once instead of animating them.
     */
    private boolean isStarted = false;

    /**
     * Kept so the content can be hidden, shown and animated separately from the progress overlay.
     */
    private View contentView = null;

    @Override
    public void setContentView(int layoutResID) {

        // Inflated without a parent, so the container itself becomes the activity's content view.
        FrameLayout container = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.activity_progress, null, false);

        // The shadow is only needed when the action bar overlays the content.
        if (getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
            shadowView = LayoutInflater.from(this).inflate(R.layout.shadow, container, false);
        } else {
            shadowView = null;
        }
        contentView = LayoutInflater.from(this).inflate(layoutResID, container, false);

        container.addView(contentView);
        if (shadowView != null) {
            container.addView(shadowView);
        }
        progressView = new ProgressView(this);
        container.addView(progressView);

        // Calls the framework overload taking a View, not this method, so there is no recursion.
        setContentView(container);

        // The progress overlay starts hidden; showProgress must be called to display it.
        hideProgress();
    }

    public void hideProgress() {
        if (progressView != null) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isStarted = false;

        // Getting action bar and the TextView if any
        mActionBar = getActionBar();
        // The system title id is looked up by name, and the result can be zero or not found, which
        // leaves mActionBarText null.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        mActionBarText = (TextView) findViewById(actionBarTitleId);

        // Getting drawables
        mActionBarLayers = (LayerDrawable) getResources().getDrawable(R.drawable.ab_background);
        // The ids must match layers in ab_background; the casts assume both layers are
        // GradientDrawables.
        mActionBarBackground = (GradientDrawable) mActionBarLayers.findDrawableByLayerId(R.id.ab_back);
        mActionBarStroke = (GradientDrawable) mActionBarLayers.findDrawableByLayerId(R.id.ab_stroke);

        // Set the colors (it give default but if parent Activity forgets to set up the intent, it would remain like this)
        setColor(
                getIntent().getIntExtra(EXTRA_ACTION_BAR_INITIAL_COLOR, getResources().getColor(R.color.action_bar_back_default)),
                getIntent().getIntExtra(EXTRA_ACTION_BAR_INITIAL_STROKE_COLOR, getResources().getColor(R.color.action_bar_stroke_default)));

        // Weird bug where the drawval update didn't work
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and below the callback re-sets the layered drawable on the bar each time
            // it is invalidated.
            mActionBarLayers.setCallback(mDrawableCallback);
        }
        // Set after setColor, so the first frame already shows the initial colours.
        mActionBar.setBackgroundDrawable(mActionBarLayers);
    }

    @Override
    public void setColor(int color, int accentColor) {
        if (mActionBarBackground != null) {
            mActionBarBackColor = color;
            mActionBarStrokeColor = accentColor;
            // The cached colours are written before the drawables, so getCurrentBackColor reports
            // each frame of a running fade.
            mActionBarBackground.setColor(color);
            mActionBarStroke.setColor(accentColor);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        if (mActionBarBackground != null) {
            mActionBarAlpha = alpha;

            // While forced, the alpha is only stored and is applied when the force fade-out ends
            // on it.
            if (!mIsActionBarForced) {

                if (mActionBarText != null)
                    mActionBarText.setAlpha(5f * mActionBarAlpha);
                if (shadowView != null) {
                    shadowView.setAlpha(1 - mActionBarAlpha);
                }
                // Maps 0..1 to the 0..255 drawable range; for example, 0.5 gives 127.
                mActionBarLayers.setAlpha((int) (255 * mActionBarAlpha));
            }
        }
    }

    @Override
    public void updateColor() {
        if (mActionBarBackground != null) {
            // Re-applies the cached colours, shadow and alpha and sets the drawable on the bar
            // again, for cases where the bar no longer shows them.
            mActionBarBackground.setColor(mActionBarBackColor);
            mActionBarStroke.setColor(mActionBarStrokeColor);
            if(shadowView != null){
                shadowView.setAlpha(1 - mActionBarAlpha);
            }
            mActionBarLayers.setAlpha((int) (255 * mActionBarAlpha));
            if (mActionBarText != null)
                mActionBarText.setAlpha(5f * mActionBarAlpha);
            mActionBar.setBackgroundDrawable(mActionBarLayers);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Colours set until now, such as the first page's, jump; later changes fade.
        isStarted = true;
    }

    @Override
    public int getHeight() {
        // Returns 0 when the activity has no action bar.
        return getActionBar() != null ? getActionBar().getHeight() : 0;
    }

    @Override
    public void fadeForceActionBar() {

        // A second call while the bar is already forced does nothing, so the fade is never
        // restarted from full opacity.
        if (mActionBarBackground != null && !mIsActionBarForced) {

            if (currentAlphaAnimation != null) {
                currentAlphaAnimation.cancel();
                currentAlphaAnimation = null;
            }

            mIsActionBarForced = true;
            ValueAnimator alphaAnimation =
                    ValueAnimator.ofFloat(mActionBarAlpha, 1f);
            alphaAnimation.setDuration(400);
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (shadowView != null)
                        shadowView.setAlpha(1 - (Float) animation.getAnimatedValue());
                    mActionBarLayers.setAlpha((int) (255 * (Float) animation.getAnimatedValue()));
                    if (mActionBarText != null)
                        mActionBarText.setAlpha(((Float) animation.getAnimatedValue()) * 5f);
                }
            });

            currentAlphaAnimation = alphaAnimation;
            alphaAnimation.start();
        }
    }

    public void setForceAlpha(float value) {

        // Any positive value forces the bar, so later setAlpha calls only store their value; zero
        // releases it.
        mIsActionBarForced = value > 0;

        // The bar is never drawn more transparent than the scroll alpha; with a value of 0.3 and a
        // stored 0.6, 0.6 is used and the layers get 153.
        value = Math.max(value, mActionBarAlpha);

        if (shadowView != null)
            shadowView.setAlpha(1 - value);
        mActionBarLayers.setAlpha((int) (255 * value));
        if (mActionBarText != null)
            mActionBarText.setAlpha(value * 5f);
    }

    @Override
    public void fadeForceActionBarOut() {

        // This has no forced check, so it can run when the bar is not forced and will briefly show
        // it fully opaque.
        if (mActionBarBackground != null) {

            if (currentAlphaAnimation != null) {
                currentAlphaAnimation.cancel();
                currentAlphaAnimation = null;
            }

            ValueAnimator alphaAnimation =
                    ValueAnimator.ofFloat(1, mActionBarAlpha);
            alphaAnimation.setDuration(400);
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (shadowView != null)
                        shadowView.setAlpha(1 - (Float) animation.getAnimatedValue());
                    mActionBarLayers.setAlpha((int) (255 * (Float) animation.getAnimatedValue()));
                    if (mActionBarText != null)
                        mActionBarText.setAlpha(((Float) animation.getAnimatedValue()) * 5f);
                }
            });
            alphaAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The forced flag is cleared only when the fade ends normally; if it is
                    // cancelled, the bar stays forced.
                    mIsActionBarForced = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            currentAlphaAnimation = alphaAnimation;
            alphaAnimation.start();
        }
    }

    @Override
    public boolean isActionBarForced() {
        return mIsActionBarForced;
    }

    @Override
    public void fadeToColor(final int toBackColor, final int toStrokeColor) {

        if (mActionBarBackground != null) {

            // If not started yet, we simply set the colors without animation
            if (!isStarted) {
                setColor(toBackColor, toStrokeColor);
            } else {

                final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                // The start colours are captured once, so each frame blends from the colours shown
                // when the fade began, not from the previous frame.
                final int fromColor = mActionBarBackColor;
                final int fromColorStroke = mActionBarStrokeColor;

                ValueAnimator colorAnimation =
                        ValueAnimator.ofFloat(0, 1);

                colorAnimation.setDuration(400);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ArgbEvaluator blends each ARGB channel by the animated fraction, so
                        // halfway between two colours each channel is about the midpoint.
                        final int colorBack = (Integer) argbEvaluator.evaluate(animation.getAnimatedFraction(), fromColor, toBackColor);
                        final int colorStroke = (Integer) argbEvaluator.evaluate(animation.getAnimatedFraction(), fromColorStroke, toStrokeColor);
                        setColor(colorBack, colorStroke);
                    }
                });
                colorAnimation.start();
            }
        }
    }

    @Override
    public int getCurrentBackColor() {
        return mActionBarBackColor;
    }

    @Override
    public int getCurrentStrokeColor() {
        return mActionBarStrokeColor;
    }

    public void animateContentIn() {
        animateContentIn(null);
    }

    public void animateContentIn(Animation.AnimationListener listener) {
        if (contentView != null) {
            AnimationSet content = new AnimationSet(true);
            if (listener != null) {
                content.setAnimationListener(listener);
            }
            content.setInterpolator(new DecelerateInterpolator());

            // Slides from one parent height below to its own place while fading from 0 to 1, both
            // over 400 ms with the shared decelerate interpolator.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
            translateAnimation.setDuration(400);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(400);

            // The bar fades from 0 up to the stored scroll alpha, in step with the content; the
            // listener is attached only to the content set, not to this animator.
            ValueAnimator actionBarAlphaAnimation = ValueAnimator.ofFloat(0, mActionBarAlpha).setDuration(400);
            actionBarAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (mActionBarText != null)
                        mActionBarText.setAlpha(((Float) animator.getAnimatedValue()) * 5f);
                    if (shadowView != null)
                        shadowView.setAlpha(1 - (Float) animator.getAnimatedValue());
                    mActionBarLayers.setAlpha((int) (255 * (Float) animator.getAnimatedValue()));
                }
            });

            content.addAnimation(translateAnimation);
            content.addAnimation(alphaAnimation);

            actionBarAlphaAnimation.start();
            contentView.startAnimation(content);
            // Made visible after the animation starts, because hideContent leaves the view
            // INVISIBLE.
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void showContent() {
        if (contentView != null) {
            // Also sets the stored bar alpha to 1, so a later animateContentIn fades the bar to
            // full opacity.
            setAlpha(1f);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void hideContent() {
        if (contentView != null) {
            // Also sets the stored bar alpha to 0, unless the bar is forced, in which case only
            // the stored value changes.
            setAlpha(0f);
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // The first BaseFragment whose onBackPressed returns true consumes the press; null entries
        // in the list fail the instanceof check and are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                if(((BaseFragment)fragment).onBackPressed()){
                    return;
                }
            }
        }
        super.onBackPressed();
    }


    /*
    * An attempt to set correctly the action bar, because SetBackgroundDrawable doesn't do anything
    * upon LayerDrawable mutation of it's child components
    * Maybe there's something smarter to do (help needed here)
    * */
    private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            // Setting the drawable again makes the bar redraw with the changed layer colours and
            // alpha.
            mActionBar.setBackgroundDrawable(who);
        }

        // Scheduling requests are ignored, so runnables posted by the layers never run.
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };
}
