/*
 * Shows an OnboardingFragment, given the launching intent's extras, in the single-container
 * layout; it extends CrashReportingActivity directly rather than BaseActivity.
 */
package de.calrorix.customer.activities;

import android.os.Bundle;
import android.view.Window;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.OnboardingFragment;

/**
 * Full-screen intro shown after the splash screen, without an action bar.
 */
public class OnboardingActivity extends CrashReportingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; Android rejects the
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fragment);

        if (savedInstanceState == null) {
            OnboardingFragment fragment = new OnboardingFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
