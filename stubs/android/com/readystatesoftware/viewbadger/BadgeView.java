// Stand-in for android-viewbadger (com.readystatesoftware.viewbadger): a small red label with
// white text shown on top of another view. The target view is wrapped in a FrameLayout, in its
// place in its parent, and the badge is the FrameLayout's second child. It starts hidden.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    public static final int POSITION_CENTER = 5;

    private static final int BADGE_COLOR = 0xFFD32F2F;

    private int position = -1; // the default, top right corner of the target

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding((int) (6 * density), 0, (int) (6 * density), 0);
        setMinWidth((int) (20 * density));
        setMinHeight((int) (20 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(10 * density);
        setBackground(background);
        setVisibility(View.GONE);
        wrap(target);
    }

    public void setBadgePosition(int position) {
        this.position = position;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity();
            setLayoutParams(params);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int gravity() {
        return position == POSITION_CENTER ? Gravity.CENTER : Gravity.TOP | Gravity.END;
    }

    /** Puts a FrameLayout holding the target and this badge where the target was. */
    private void wrap(View target) {
        if (!(target.getParent() instanceof ViewGroup)) {
            return; // nothing to draw over yet
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeViewAt(index);

        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, params);
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(target, new FrameLayout.LayoutParams(width, height));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
    }
}
