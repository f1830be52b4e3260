/*
 * Overlay holding the active search icon and a spinning loading indicator. It turns the icon's
 * position into a map coordinate and reports touches to an optional TouchListener while letting
 * them pass through. Two public flags hold state. loadingAnimationRunning guards starting and
 * stopping the spinner, so repeated calls do nothing. activeSearchIconVisible changes only when a
 * fade animation ends.
 */
package de.calrorix.customer.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import de.calrorix.customer.R;
import de.calrorix.customer.interfaces.TouchListener;

public class ActiveSearchOverlayView extends FrameLayout{

    private static final float SCALE_ANIMATION_ORIGINAL_SCALE = 1.0f;
    private static final float SCALE_ANIMATION_MAX_SCALE = 1.1f;
    private static final long SCALE_ANIMATION_DURATION = 200;
    private static final float ANIMATION_ALPHA_REDUCED = .8f;
    private static final float ANIMATION_ALPHA_MAX = 1.0f;
    private static final float ANIMATION_ALPHA_MIN = 0.0f;
    private static final long FADE_ANIMATION_DURATION = 200;
    private Context context;

    /**
     * Optional; while null, touches are simply not reported and nothing else changes.
     */
    private TouchListener touchListener = null;
    private View activeSearchIcon = null;
    private ImageView loadingIcon = null;
    private View loadingBackground = null;
    public boolean loadingAnimationRunning = false;
    public boolean activeSearchIconVisible = false;

    public ActiveSearchOverlayView(Context context) {
        super(context);
        init(context);
    }

    public ActiveSearchOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActiveSearchOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout into this view itself (attach to root), so the three lookups find its
     * children; findViewById returns null for any id the layout lacks.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_activesearch_overlay, this, true);
        activeSearchIcon = findViewById(R.id.active_search_icon);
        loadingIcon = (ImageView)findViewById(R.id.active_search_loading);
        loadingBackground = findViewById(R.id.active_search_loading_background);
    }

    public void setTouchListener(TouchListener listener){
        touchListener = listener;
    }

    public void showAndAnimateLoadingIcon() {
        if(!loadingAnimationRunning) {
            loadingAnimationRunning = true;
            // The pivot is half the icon's own width and height, so it spins about its centre:
            // linear, endless, one turn per 700 ms, with both fill flags keeping the rotation
            // state at start and end.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(700);
            rotate.setFillBefore(true);
            rotate.setFillAfter(true);
            // The background is shown through alpha alone, so hideAndStopLoadingIcon reverses it
            // by setting alpha 0 rather than changing visibility.
            loadingBackground.setAlpha(ANIMATION_ALPHA_MAX);
            loadingIcon.startAnimation(rotate);
        }
    }

    public void hideAndStopLoadingIcon() {
        if(loadingAnimationRunning) {
            loadingBackground.setAlpha(ANIMATION_ALPHA_MIN);
            // Clearing the animation stops the endless rotation; the flag is reset afterwards so
            // the next show call starts a fresh one.
            loadingIcon.setAnimation(null);
            loadingAnimationRunning = false;
        }
    }

    public LatLng getPositionAsLatLng(Projection projection) {
        // getTop and getLeft are measured in the icon's parent, and fromScreenLocation reads that
        // point as map screen pixels.
        return projection.fromScreenLocation(getActiveSearchIconAnchorPoint());
    }

    /**
     * Returns the icon's top-left corner. For example, left 100 and
     * top 40 give Point(100, 40).
     */
    private Point getActiveSearchIconAnchorPoint() {
        int left;
        int top;
        top = activeSearchIcon.getTop();
        left = activeSearchIcon.getLeft();
        return new Point(left,top);
    }

    public void hideIcon() {
        // The flag changes only when a fade ends, so during a fade it still holds the state from
        // before.
        if(activeSearchIconVisible) {
            fadeOutAnimation(activeSearchIcon);
        }
    }

    public void showIcon() {
        if(!activeSearchIconVisible) {
            fadeInAnimation(activeSearchIcon);
        }
    }

    private void fadeInAnimation(View v){
        // The explicit start value 0 makes the fade begin fully transparent, whatever the current
        // alpha is.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(v,"alpha", ANIMATION_ALPHA_MIN, ANIMATION_ALPHA_MAX);
        fadeIn.setDuration(FADE_ANIMATION_DURATION);
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                activeSearchIconVisible = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeIn.start();
    }

    private void fadeOutAnimation(View v) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(v, "alpha", ANIMATION_ALPHA_MAX, ANIMATION_ALPHA_MIN);
        fadeOut.setDuration(FADE_ANIMATION_DURATION);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                activeSearchIconVisible = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        fadeOut.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // getAction is compared directly, so only down, move and up are reported; other actions
        // such as cancel are not.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(touchListener != null) {
                    touchListener.touchDownDetected(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(touchListener != null) {
                    touchListener.movementDetected(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(touchListener != null) {
                    touchListener.touchUpDetected(event);
                }
                break;
        }
        // The super result is returned, so the listener only observes and this view does not claim
        // the gesture.
        return super.onInterceptTouchEvent(event);
    }
}
