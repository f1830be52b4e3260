package de.calrorix.wizard.library.interfaces;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.calrorix.wizard.library.views.WizardListView;
import de.calrorix.wizard.library.views.WizardViewGroup;

/**
 * Supplies the steps of a WizardListView and receives the values of each submitted group.
 */
public interface WizardController {
	/**
	 * Called before the list moves to newStep, also when it goes back to an earlier step.
	 */
	void preGoToStep(WizardListView wizardListView, int newStep);

	/**
	 * Builds the group for the step and hands it to wizardListView.addViewForStep, at once or
	 * when a request returns. A returned request is cancelled if another step is asked for first.
	 */
	Cancelable getViewForStep(WizardListView wizardListView, int currentStepIndex);

	boolean hasMoreSteps(int currentStepIndex);

	void onFinishWizard();

	void onSubmitGroup(WizardViewGroup group);

	View getWizardStickyButtonView();

	Button getWizardStickyButton();

	TextView getWizardStickyButtonTextView();
}
