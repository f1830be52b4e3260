package de.calrorix.customer.activities;

import android.os.Bundle;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.SelectLocationFragment;

public class SelectLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form draws its own bar with up button and logo.
        getActionBar().hide();
        setContentView(R.layout.activity_fragment);

        // The fragment reads its inputs from its arguments, which are the intent's extras.
        if (savedInstanceState == null) {
            SelectLocationFragment fragment = new SelectLocationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
