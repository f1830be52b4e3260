package de.calrorix.customer.activities;

import net.hockeyapp.android.CrashManager;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.HockeySDKCrashManagerListener;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of every activity: registers the HockeyApp crash reporting, which uploads stored crash
 * reports and records new ones.
 */
public abstract class CrashReportingActivity extends RoboFragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        CrashManager.register(this, getString(R.string.hockeyapp_app_id), new HockeySDKCrashManagerListener());
    }
}
