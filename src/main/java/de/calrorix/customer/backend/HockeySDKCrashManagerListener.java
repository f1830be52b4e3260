/*
 * Configures the HockeyApp crash manager to upload crash reports automatically, ignore the default
 * handler, and tag reports with the ID from CustomerApplication.getUrbanAirshipIdentifier().
 */
package de.calrorix.customer.backend;

import de.calrorix.customer.CustomerApplication;

import net.hockeyapp.android.CrashManagerListener;

public class HockeySDKCrashManagerListener extends CrashManagerListener {

    @Override
    public boolean shouldAutoUploadCrashes() {
        return true;
    }

    @Override
    public boolean ignoreDefaultHandler() {
        return true;
    }

    @Override
    public String getUserID() {
        return CustomerApplication.getUrbanAirshipIdentifier();
    }
}
