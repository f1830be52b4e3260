/*
 * Hosts the login screen: a LoginFragment placed in the activity_login layout, receiving the
 * launching intent's extras as its arguments.
 */
package de.calrorix.customer.activities;

import android.os.Bundle;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.LoginFragment;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A saved state means the fragment manager already restores the earlier LoginFragment, so
        // adding is skipped to avoid a second copy.
        if (savedInstanceState == null) {
            LoginFragment fragment = new LoginFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
