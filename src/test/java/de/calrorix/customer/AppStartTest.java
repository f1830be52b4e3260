/*
 * Robolectric tests of app start, run under the AppHost rule. The first launches the manifest's
 * launcher activity and follows each started activity: the splash screen, then onboarding, then
 * the main activity. It checks that the backend stored a customer for this device's push channel,
 * whose token the app saved, and that onboarding ends on the dashboard. The second leaves the
 * splash screen while the backend is held and checks that nothing is started afterwards.
 */
package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.fasterxml.jackson.databind.JsonNode;
import com.urbanairship.UAirship;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.OnboardingActivity;
import de.calrorix.customer.activities.SplashscreenActivity;
import de.calrorix.customer.activities.fragments.DashboardFragment;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Starts the backend and Places servers before each test and stops them after.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void freshInstallRegistersThenOnboardingLeadsToTheDashboard() {
        ActivityController<? extends Activity> splash = AppHost.launch();
        assertTrue(splash.get() instanceof SplashscreenActivity);

        // Waits up to ten seconds for the splash to start its successor, which it does only after
        // registration ends.
        ActivityController<? extends Activity> onboarding = AppHost.follow(splash, 10000);
        assertTrue(onboarding.get() instanceof OnboardingActivity);
        // The splash screen must leave the event bus once it is replaced.
        assertFalse(EventBus.getDefault().isRegistered(splash.get()));
        String channel = UAirship.shared().getPushManager().getChannelId();
        JsonNode customer = null;
        // Searches the backend's stored customers for this device's push channel; if several
        // match, the last one wins.
        for (JsonNode node : host.backend.data.withArray("customers")) {
            if (channel.equals(node.path("device_token").asText())) {
                customer = node;
            }
        }
        assertNotNull(customer);
        assertEquals(customer.get("authentication_token").asText(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("authToken", null));

        Button next = (Button) onboarding.get().findViewById(R.id.btn_next);
        // Three clicks page through onboarding; the button must then read the finish text, and a
        // fourth click leaves.
        for (int page = 0; page < 3; page++) {
            next.performClick();
        }
        assertEquals(onboarding.get().getString(R.string.finish), next.getText().toString());
        next.performClick();

        // Five seconds for onboarding to start the main activity after the last click.
        ActivityController<? extends Activity> main = AppHost.follow(onboarding, 5000);
        assertTrue(main.get() instanceof MainActivity);
        Fragment page = ((MainActivity) main.get()).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAG_FRAGMENT_DASHBOARD);
        assertTrue(page instanceof DashboardFragment && page.isVisible());
    }

    @Test
    public void splashLeftBeforeRegistrationEndsOpensNothingLater() {
        // Holding the backend object's lock keeps the server from answering, so registration
        // cannot end before the splash screen is gone.
        synchronized (host.backend) {
            ActivityController<? extends Activity> splash = AppHost.launch();
            splash.get().finish();
            // Finished first, so the controller runs the full teardown as for a user leaving.
            splash.pause().stop().destroy();
        }
        // Moves the main looper's clock one second past the splash timeout, so any delayed start
        // would already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashscreenActivity.TIMEOUT + 1000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
