/*
 * Tests the main activity's drawer: each page and its section colour, the messages button that
 * shows only after a booking, the hidden backend URL switch and the drawer's login. A fresh
 * MainActivity is set up before each test, with the AppHost rule's backend answering as customer
 * "token-c1". The URL switch ends in System.exit, which a temporary SecurityManager turns into an
 * exception so the test can check the stored URL and the restart alarm afterwards.
 */
package de.calrorix.customer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.R;
import de.calrorix.customer.activities.fragments.AppointmentListFragment;
import de.calrorix.customer.activities.fragments.DashboardFragment;
import de.calrorix.customer.activities.fragments.EventThreadFragment;
import de.calrorix.customer.activities.fragments.FavoritesFragment;
import de.calrorix.customer.activities.fragments.SearchFragment;
import de.calrorix.customer.backend.Backend;

/** The main screen's drawer: its pages, the backend URL switch and the login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used for colours, shared preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // setup() takes the activity to resumed, so the drawer buttons exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Drawer button i is child i (its badge's tag 1 would shadow button 1 for findViewWithTag). */
    private View drawerButton(int page) {
        return ((LinearLayout) main.findViewById(R.id.layout_drawer_container)).getChildAt(page);
    }

    private void assertPage(int page, Class<? extends Fragment> type, int color) {
        // Waits up to 3 s for the fragment swap, then asserts it, since runUntil alone does not
        // fail.
        drawerButton(page).performClick();
        AppHost.runUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)), 3000);
        assertTrue(type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        // Across all five buttons, only the chosen one is checked and in its section colour; the
        // rest use u_text_middle.
        for (int i = 0; i < 5; i++) {
            CheckedTextView text = (CheckedTextView) drawerButton(i).findViewById(R.id.text1);
            assertEquals(i == page, text.isChecked());
            assertEquals(i == page ? app.getColor(color) : app.getColor(R.color.u_text_middle),
                    text.getCurrentTextColor());
        }
        // the bar fades to the section colour
        AppHost.runUntil(() -> main.getCurrentBackColor() == app.getColor(color), 3000);
        assertEquals(app.getColor(color), main.getCurrentBackColor());
    }

    @Test
    public void drawerOpensEachPageInItsSectionColourAndMessagesOnlyAfterABooking() {
        // Before any booking the messages button, child 4, is gone.
        assertEquals(View.GONE, drawerButton(4).getVisibility());
        assertPage(1, SearchFragment.class, R.color.section_search);
        assertPage(2, AppointmentListFragment.class, R.color.section_appointments);
        assertPage(3, FavoritesFragment.class, R.color.section_favorites);
        assertPage(0, DashboardFragment.class, R.color.section_dashboard);

        Backend.setUserHasBookedAppointment(app);
        // Pausing and resuming makes the activity read the booking flag again, and the messages
        // button turns visible.
        controller.pause().resume();
        assertEquals(View.VISIBLE, drawerButton(4).getVisibility());
        assertPage(4, EventThreadFragment.class, R.color.section_messaging);
    }

    /** System.exit ends the backend switch; on Java 17 a security manager can still refuse it. */
    private static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Turns the exit into an exception the test catches, and the JVM keeps running.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void sixthTapOnTheUserAreaSwitchesTheBackendUrlAndSchedulesARestart() {
        View user = main.findViewById(R.id.drawer_user);
        // Five taps must open nothing; the dialog comes on the sixth.
        for (int tap = 0; tap < 5; tap++) {
            user.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        user.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        EditText url = (EditText) shadowOf(dialog).getView();
        // The dialog's text field starts with the backend URL currently in use.
        assertEquals(host.backend.baseUrl(), url.getText().toString());
        url.setText("http://127.0.0.1:1");

        try {
            System.setSecurityManager(new NoExit());
        } catch (UnsupportedOperationException e) {
            // Skips the test, rather than failing it, where a security manager cannot be
            // installed.
            assumeTrue("this JVM refuses a security manager, so System.exit can't be held off", false);
        }
        boolean exited = false;
        long clicked = System.currentTimeMillis();
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the looper 100 ms in case the exit comes after the click rather than inside it.
            AppHost.runUntil(() -> false, 100);
        } catch (SecurityException e) {
            exited = true;
        } finally {
            // Removed in finally, so later tests run without the manager.
            System.setSecurityManager(null);
        }
        long done = System.currentTimeMillis();
        assertTrue(exited);
        assertEquals("http://127.0.0.1:1", app.getSharedPreferences("debugging", Context.MODE_PRIVATE)
                .getString("backend_url", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // The restart alarm must fall 100 ms after the click, within the span from click to end,
        // each end shifted by 100 ms.
        assertTrue(restart.triggerAtTime + " after a click at " + clicked,
                restart.triggerAtTime >= clicked + 100 && restart.triggerAtTime <= done + 100);
    }

    private Activity openLogin(String email, String password) {
        main.findViewById(R.id.drawer_login).performClick();
        // The login screen must be started within 2 s.
        Activity login = AppHost.follow(controller, 2000).get();
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginFromTheDrawerStoresTheCustomersToken() {
        // A token stored beforehand must be replaced by the one the login returns.
        Backend.saveAuthenticationToken(app, "token-of-this-device");
        Activity login = openLogin("kunde@example.org", "geheim123");
        assertTrue(AppHost.runUntil(login::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("token-c1", Backend.getAuthenticationToken(app));
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorDialog() {
        Activity login = openLogin("kunde@example.org", "falsch");
        // RoboSpice tries a failing request three times, 2.5 s apart
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals(login.getString(R.string.dialog_login_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(login.isFinishing());
        // After a failed login the earlier token stays stored and the login screen stays open.
        assertEquals("token-c1", Backend.getAuthenticationToken(app));
    }
}
