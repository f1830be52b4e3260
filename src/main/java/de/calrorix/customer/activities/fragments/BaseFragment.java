/*
 * Gives fragments a base that forwards action bar color calls and progress or content calls to the
 * host activity. Color calls reach the activity only when it implements ActionBarColors, and
 * progress calls only when it is a BaseActivity; otherwise, including while detached, each call
 * just logs an error. Getters then return a fallback instead: height 0, forced true and the
 * default stroke or back color resource.
 */
package de.calrorix.customer.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.BaseActivity;
import de.calrorix.customer.interfaces.ActionBarColors;

import roboguice.fragment.RoboFragment;

public class BaseFragment extends RoboFragment implements ActionBarColors {
	/**
	 * Adds nothing to the superclass behaviour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//##########
	//##########   Color
	//##########
	
	public void setColor(int backColor, int strokeColor) {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).setColor(backColor, strokeColor);
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
	}
		
	public void setAlpha(float alpha) {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).setAlpha(alpha);
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}	
	}
	
	public void updateColor() {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).updateColor();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}		
	}
		
	public void fadeForceActionBar() {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).fadeForceActionBar();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}		
	}
	
	public void fadeForceActionBarOut() {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).fadeForceActionBarOut();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}		
	}
	
	/**
	 * Returns 0 when the host cannot answer.
	 */
	public int getHeight() {
		if (getActivity() instanceof ActionBarColors) {
			return ((ActionBarColors) getActivity()).getHeight();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
		
		return 0;
	}
	
	/**
	 * Falls back to true when the host cannot answer.
	 */
	public boolean isActionBarForced() {
		if (getActivity() instanceof ActionBarColors) {
			return ((ActionBarColors) getActivity()).isActionBarForced();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
		
		return true;
	}
	
	public void fadeToColor(int newBackColor, int newStrokeColor) {
		if (getActivity() instanceof ActionBarColors) {
			((ActionBarColors) getActivity()).fadeToColor(newBackColor, newStrokeColor);
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
	}
	
	/**
	 * Without a suitable host the default stroke color resource is returned, which still needs the
	 * fragment's resources.
	 */
	public int getCurrentStrokeColor() {
		if (getActivity() instanceof ActionBarColors) {
			return ((ActionBarColors) getActivity()).getCurrentStrokeColor();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
		
		return getResources().getColor(R.color.action_bar_stroke_default);
	}
	
	/**
	 * Without a suitable host the default back color resource is returned.
	 */
	public int getCurrentBackColor() {
		if (getActivity() instanceof ActionBarColors) {
			return ((ActionBarColors) getActivity()).getCurrentBackColor();
		} else {
			Log.e(getClass().getSimpleName(), "Parent is no ActionBarColors");
		}
		
		return getResources().getColor(R.color.action_bar_back_default);
	}
	
	//##########
	//##########   Loading
	//##########
	
	public void showProgress() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showProgress();
		} else {
			Log.e("BaseFragment", "showProgress(): Parent Activity is no BaseActivity!");
		}
	}
	
	public void hideProgress() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideProgress();
		} else {
			Log.e("BaseFragment", "hideProgress(): Parent Activity is no BaseActivity!");
		}
	}
	
	/**
	 * These content calls act on the activity's content; subclasses may override them to act on
	 * their own view.
	 */
	public void animateContentIn() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).animateContentIn();
		} else {
			Log.e("BaseFragment", "animateContentIn(): Parent Activity is no BaseActivity!");
		}
	}

	public void animateContentIn(Animation.AnimationListener listener) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).animateContentIn(listener);
		} else {
			Log.e("BaseFragment", "animateContentIn(): Parent Activity is no BaseActivity!");
		}
	}
	
	public void hideContent() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideContent();
		} else {
			Log.e("BaseFragment", "hideContent(): Parent Activity is no BaseActivity!");
		}
	}

	public void showContent() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showContent();
		} else {
			Log.e("BaseFragment", "showContent(): Parent Activity is no BaseActivity!");
		}
	}	
	
	//#########
	//#########   Fragment Management
	//#########
	
	public ActionBarColors getActionBarColors() {
		return this;
	}
	
	
	/**
	 * Returns false, so by default the fragment does not handle back presses.
	 */
	public boolean onBackPressed() {
		return false;
	}

}
