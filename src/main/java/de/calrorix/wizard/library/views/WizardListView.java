/*
 * Shows wizard steps as a vertical stack of cards in a scroll view and asks a WizardController for
 * each next card. goToStep picks one of three cases: an existing step drops the cards after it and
 * focuses it; a step the controller still has fades in the loading view and keeps the Cancelable
 * from getViewForStep; otherwise the wizard finishes. The controller answers through
 * addViewForStep, setErrors or handleNetworkError, and each of them turns the loading view off.
 * The loading view is not a child: onLayout sizes it to the space left beside the last card, and
 * dispatchDraw paints it below that card through an offscreen bitmap. setController has to run
 * before navigation, since it starts at step 0 and most methods call the controller.
 */
package de.calrorix.wizard.library.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.interfaces.Cancelable;
import de.calrorix.wizard.library.interfaces.HandleNetworkError;
import de.calrorix.wizard.library.interfaces.WizardController;

import java.util.ArrayList;
import java.util.List;

public class WizardListView extends ScrollView implements HandleNetworkError {
	private WizardController controller;
	private LinearLayout mContainer;
	/**
	 * One group per step, in the order their views were added to mContainer, so a group's index is
	 * its step number.
	 */
	private List<WizardViewGroup> views;
	/**
	 * Stays -1 until the first goToStep. It is set to the requested step even while that card is
	 * still loading, so it can equal views.size().
	 */
	public int currentStep = -1;
	private ViewGroup mHeaderContainer = null;
	private View loadingView = null;
	private boolean drawLoadingView = false;
	/**
	 * Created on the first draw at the loading view's size and reused for every later frame.
	 */
	private Bitmap progressBitmap = null;
	/**
	 * The pending card request from controller.getViewForStep. It is cancelled when another step
	 * is chosen and cleared when a card arrives.
	 */
	private Cancelable viewRequest = null;
	private boolean wasLaidOut = false;
	private boolean allowOverScroll = true;
	/**
	 * Screen height in pixels, set in init and used as the bottom padding while overscroll is
	 * allowed.
	 */
	private int overscrollPadding = 0;

	public WizardListView(Context context) {
		super(context);
		views = new ArrayList<WizardViewGroup>();
		init();
	}

	public WizardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		views = new ArrayList<WizardViewGroup>();
		init();
	}

	public WizardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		views = new ArrayList<WizardViewGroup>();
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_wizard_list_view, this, true);
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
        display.getSize(size);

		mContainer = (LinearLayout) findViewById(R.id.container);
		mHeaderContainer = (ViewGroup) findViewById(R.id.layout_header);

		// The padding starts at zero even though allowOverScroll starts true. The screen-height
		// padding is applied only by setAllowOverScroll.
		overscrollPadding = size.y;
		mContainer.setPadding(0, 0, 0, 0);
	}

	public void setHeaderView(View view) {
		mHeaderContainer.removeAllViews();
		mHeaderContainer.addView(view);
	}

	public Button getWizardStickyButton() {
		return controller.getWizardStickyButton();
	}

	public TextView getWizardStickyButtonTextView() {
	    return controller.getWizardStickyButtonTextView();
	}

	public View getWizardStickyButtonView () {
        return controller.getWizardStickyButtonView();
	}
	public int getHeaderHeight() {
		return mHeaderContainer.getHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (this.loadingView != null) {
			if (this.drawLoadingView) {
				// The loading view takes the full width and the height the last card leaves free,
				// floored at 0. Example: a view 1000 tall with a last card 400 tall gives 1000
				// wide by 600 high.
				this.loadingView.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - lastChildHeight()), MeasureSpec.EXACTLY));
				this.loadingView.layout(0, 0, this.loadingView.getMeasuredWidth(), this.loadingView.getMeasuredHeight());
			}
		}
	}

	public WizardController getController() {
		return controller;
	}

	/**
	 * Forgets the known groups and starts again at step 0, which asks the new controller for its
	 * first card.
	 */
	public void setController(WizardController controller) {
		this.controller = controller;
		this.views.clear();
		goToStep(0);
	}

	private int lastChildHeight() {
		return mContainer.getChildCount() <= 0 ? 0 : mContainer.getChildAt(mContainer.getChildCount() - 1).getHeight();
	}

	private int lastChildBottom() {
		return mContainer.getChildCount() <= 0 ? 0 : mContainer.getChildAt(mContainer.getChildCount() - 1).getBottom();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (allowOverScroll) {
			int allowedMax = 0;
			if (mContainer.getChildCount() > 0) {
				View lastChild = mContainer.getChildAt(mContainer.getChildCount() - 1);
				// Scrolling stops at the last card's top plus whatever part of that card, extended
				// by half the view height, exceeds the view height. Example: view 1000, card 300
				// gives 300+500-1000 = -200, floored to 0. Card 800 gives 300 extra pixels.
				int extraScroll = Math.max(0, (int) (lastChild.getHeight() + getHeight() * 0.5) - getHeight());
				allowedMax = lastChild.getTop() + extraScroll;
			}
			super.onScrollChanged(l, t, oldl, oldt);
			// The clamp runs after the normal scroll handling and pulls any larger scroll back to
			// allowedMax.
			setScrollY(Math.min(allowedMax, getScrollY()));
		}
		else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// A last card as tall as the view leaves the loading view no height, and a bitmap
		// needs one, so nothing is drawn then.
		if (this.loadingView != null && this.drawLoadingView && loadingView.getWidth() > 0 && loadingView.getHeight() > 0) {
			canvas.save();
			// The loading view is laid out at 0,0, so this shift is what places it just below the
			// last card.
			canvas.translate(0, lastChildBottom());

			if (this.progressBitmap == null) {
				this.progressBitmap = Bitmap.createBitmap(loadingView.getWidth(), loadingView.getHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas c = new Canvas(this.progressBitmap);
			// The reused bitmap still holds the previous frame, so it is cleared before drawing.
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			loadingView.draw(c);

			Paint paint = new Paint();
			// View.draw does not apply the view's own alpha, so the fade that showLoadingView
			// animates reaches the screen through this paint.
			paint.setAlpha((int) (loadingView.getAlpha() * 255));
			canvas.drawBitmap(this.progressBitmap, 0, 0, paint);

			canvas.restore();

			// Requests another frame for as long as the loading view is shown, so its fade and
			// animation keep progressing. This stops once drawLoadingView becomes false in
			// addViewForStep, goToStep, setErrors or handleNetworkError.
			invalidate();
		}
	}
	public synchronized void addViewForStep(final WizardViewGroup view, int step) {
		if (view == null) {
			// A null view means the controller has no further card, so the wizard finishes.
			controller.onFinishWizard();
		}
		else {
			if (views.size() > 0) {
				// The previous newest card collapses and loses its error display before the new
				// card is added.
				views.get(views.size() - 1).collapse();
				views.get(views.size() - 1).setErrors(null);
			}
			viewRequest = null;
			view.preAddView(this);
			views.add(view);
			View groupView = view.getView();
			// Read before the new view is added, so this is the previous card, or null for the
			// first card.
			final View lastChild = mContainer.getChildAt(mContainer.getChildCount() - 1);
			final int scrollYStart = getScrollY();
			mContainer.addView(groupView);
			groupView.setAlpha(0);
			// The new card starts transparent and one view height lower, then slides up and fades
			// in over 300 ms.
			groupView.setTranslationY(getHeight());
			groupView.animate()
					.alpha(1)
					.setDuration(300)
					.translationY(0)
					.setInterpolator(new DecelerateInterpolator());

			if (lastChild != null) {
				final int scrollOffset = getContext().getResources().getDimensionPixelSize(R.dimen.last_card_visible);
				ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(500);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						// diff is the distance from the start scroll to the position that leaves
						// last_card_visible pixels of the previous card at the top. Example:
						// bottom 900, container top 100, offset 60, start 200 gives diff 740; at
						// fraction 0.5 the scroll is 570.
						int diff = lastChild.getBottom() - scrollOffset + mContainer.getTop() - scrollYStart;
						if (diff > 0) {
							setScrollY((int) (diff * valueAnimator.getAnimatedFraction()) + scrollYStart);
						}
						else {
							// When the target lies above the start, every frame jumps straight to
							// it instead of animating.
							WizardListView.this.setScrollY(scrollYStart + diff);
						}
					}
				});
				anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) { }

					@Override
					public void onAnimationEnd(Animator animator) {
						// The new card takes focus only once the scroll has settled.
						view.focus();
					}

					@Override
					public void onAnimationCancel(Animator animator) { }

					@Override
					public void onAnimationRepeat(Animator animator) { }
				});
				anim.start();
			}
			else {
				view.focus();
			}

			// Ends the per-frame redraw that dispatchDraw requests while the loading view shows.
			drawLoadingView = false;
		}
	}
	
	/**
	 * Moves linearly from the current scroll to y over 500 ms with an accelerate-decelerate curve;
	 * x is ignored. Example: from 100 to 500 at fraction 0.25 gives 200.
	 */
	public void smoothScrollTo(int x, final int y, Animator.AnimatorListener listener) {
		final int scrollYStart = getScrollY();
		ValueAnimator anim = ValueAnimator.ofFloat(0, 1).setDuration(500);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				setScrollY((int) (scrollYStart + valueAnimator.getAnimatedFraction() * (y - scrollYStart)));
			}
		});
		if (listener != null) anim.addListener(listener);
		anim.start();		
	}

	public LinearLayout getContainer() {
		return mContainer;
	}
	
	public View getLoadingView() {
		return loadingView;
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}

	public void nextStep(WizardViewGroup current) {
		int viewStep = views.indexOf(current);
		int currentStep = current.listView.currentStep;
		// The controller sees the submitted group before any navigation happens.
		controller.onSubmitGroup(current);
		// When an earlier card is resubmitted while later cards exist, the wizard continues after
		// the furthest step, not after the edited card. indexOf returns -1 for an unknown group,
		// which also takes this branch then. Without later cards (the last card's request failed)
		// the card itself is sent again.
		if (viewStep < currentStep && currentStep < views.size()) {
			// Example: three cards, currentStep 2, and card 0 submitted again: 0 < 2 and 2 < 3, so
			// step 3 is requested.
			goToStep(currentStep + 1);
		}
		else {
			// Example: the newest card 2 submitted with currentStep 2 requests step 3, which is
			// past views.size() and so is loaded from the controller.
			goToStep(viewStep + 1);
		}
	}

	public void goToStep(WizardViewGroup current) {
		int viewStep = views.indexOf(current);
		// A group that is not in the list gives -1, which goToStep logs and ignores.
		goToStep(viewStep);
	}

	public void goToStep(int step) {
		if (step < 0) {
			Log.e("WizardListView", "Could not go to step:" + step);
		}
		else {
			// The controller is told before currentStep changes.
			controller.preGoToStep(this, step);
			currentStep = step;
			if (this.viewRequest != null) {
				this.viewRequest.cancel();
				this.viewRequest = null;
			}
			if (step < views.size()) {
				drawLoadingView = false;
				// Walks backwards so removing by index leaves the lower indices valid, and keeps
				// views and mContainer matched. Example: four cards and step 1 removes cards 3 and
				// then 2.
				for (int i = views.size() - 1; i > currentStep; i--) {
					mContainer.removeView(views.get(i).getView());
					views.remove(i);
				}
				views.get(step).focus();
			}
			else if (controller.hasMoreSteps(currentStep)) {
				// Normally reached with step equal to views.size(). The loading view shows while
				// the controller builds the card.
				this.showLoadingView();
				this.viewRequest = controller.getViewForStep(this, currentStep);
			}
			else {
				controller.onFinishWizard();
			}
		}
	}
	
	private void showLoadingView() {
		if (loadingView != null) {
			loadingView.setAlpha(0);
			loadingView.animate()
					.alpha(1)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(300);
			// Turns on the per-frame drawing in dispatchDraw. Without a loading view, nothing is
			// shown while a card loads.
			this.drawLoadingView = true;
		}
	}
	
	public void finishWizard() {
		if (controller != null) controller.onFinishWizard();
	}
	
	public void setErrors(List<String> errors) {
		// The rejected request brings no card either.
		drawLoadingView = false;
		invalidate();
		if (views.size() != 0)
			views.get(views.size() - 1).setErrors(errors);
	}
	
	public boolean goBack() {
		boolean wentBack = false;
		// Step 0, and -1 before any step, cannot go back and return false.
		if (this.currentStep > 0) {
			goToStep(this.currentStep - 1);
			// goToStep has just dropped the later cards, so the card at the new currentStep is now
			// the newest one and opens again.
			views.get(this.currentStep).expand();
			views.get(this.currentStep).focus();
			wentBack = true;
		}
		return wentBack;
	}

	public boolean isAllowOverScroll() {
		return allowOverScroll;
	}

	public void setAllowOverScroll(boolean allowOverScroll) {
		this.allowOverScroll = allowOverScroll;
		if (allowOverScroll) {
			// The screen-height padding gives the room that onScrollChanged lets the user scroll
			// into below the last card.
			mContainer.setPadding(0, 0, 0, overscrollPadding);
		}
		else {
			mContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_wizard_nooverscroll));
		}
		mContainer.forceLayout();
	}

	public void removeAllBottomMargins(){
		// Removes the bottom padding whatever allowOverScroll is, and leaves the flag itself
		// unchanged.
		mContainer.setPadding(0, 0, 0, 0);
		mContainer.forceLayout();
	}

	
	public boolean currentStepManageProgress() {
		// Returns false while a card is loading (currentStep equals views.size()) and before the
		// first step (-1).
		if (views != null && currentStep <= views.size() - 1 && currentStep >= 0) {
			return views.get(currentStep).manageProgress();
		}
		else {
			return false;
		}
	}
	
	@Override
	public void handleNetworkError() {
		// The failed request brings no card, so the loading view goes. Errors go to the newest
		// card only, and only if it implements HandleNetworkError.
		drawLoadingView = false;
		invalidate();
		if (views.size() != 0) {
			WizardViewGroup v = views.get(views.size() - 1);
			if (v instanceof HandleNetworkError) {
				((HandleNetworkError) v).handleNetworkError();
			}
		}
	}
}
