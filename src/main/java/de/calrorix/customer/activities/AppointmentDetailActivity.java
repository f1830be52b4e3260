/*
 * Shows one appointment: inflates the single-container layout and places an
 * AppointmentDetailFragment in it, passing the launching intent's extras on as the fragment's
 * arguments.
 */
package de.calrorix.customer.activities;

import android.os.Bundle;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.AppointmentDetailFragment;

public class AppointmentDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // The fragment reads its inputs from its arguments, which are the intent's extras.
        if (savedInstanceState == null) {
            AppointmentDetailFragment fragment = new AppointmentDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            // Runs only on a fresh start; after recreation the fragment manager restores the
            // fragment it already holds, and adding again would stack a second copy.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
