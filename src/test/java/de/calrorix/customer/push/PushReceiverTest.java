/*
 * Exercises PushReceiver and the screens it drives. Channel-update broadcasts become
 * MessageChannelRegistered events on the EventBus. Delivered pushes post notifications and reload
 * an open chat or thread list. Opening a notification starts the screen named by the push_type.
 * Pushes go through the PushManager from UAirship.shared(). merchantWrites adds messages straight
 * into the backend's data, so only a push makes a screen load them. AppHost.runUntil waits for the
 * asynchronous reloads and screen starts.
 */
package de.calrorix.customer.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.R;
import de.calrorix.customer.activities.AppointmentDetailActivity;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.activities.MessagingActivity;
import de.calrorix.customer.activities.SplashscreenActivity;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.events.MessageChannelRegistered;
import de.greenrobot.event.EventBus;

/** J28 (channel, arrival, notification) and J29 (notification opened) through the push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * The rule starts without a customer token; tests that need a logged-in customer save one
     * themselves.
     */
    @Rule
    public final AppHost host = new AppHost();
    private Application app;
    private PushManager push;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // deliverPush on this manager returns the notification id, which the tests use both to
        // look up the notification and to open it.
        push = UAirship.shared().getPushManager();
    }

    @Test
    public void channelRegistrationReachesTheSplashAndAFailureDoesNotCountAsSuccess() {
        // Heard receives events through its onEvent method, greenrobot EventBus's naming
        // convention, and records each event's success flag.
        Heard listener = new Heard();
        List<Boolean> heard = listener.flags;
        EventBus.getDefault().register(listener);
        try {
            SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).create().get();
            // The splash screen registers itself on the bus when it is created, before any
            // broadcast is sent.
            assertTrue(EventBus.getDefault().isRegistered(splash));
            // A broadcast without a channel id is the failure case; the second broadcast carries
            // the real id.
            channelUpdated(null);
            channelUpdated(push.getChannelId());
            // The broadcasts are handled asynchronously, so the test waits up to 2000 ms for at
            // least two flags.
            AppHost.runUntil(() -> heard.size() >= 2, 2000);
            // Only the last two flags are compared, so flags heard earlier do not affect the
            // result.
            assertEquals(List.of(false, true), heard.subList(heard.size() - 2, heard.size()));
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void pushedMessageIsNotifiedAndReloadsTheOpenChat() {
        // The saved token lets the chat load as customer c1, whose events merchantWrites adds.
        Backend.saveAuthenticationToken(app, "token-c1");
        ActivityController<MessagingActivity> chat = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(app, MessagingActivity.class).putExtra("extra_merchant_id", "m1")).setup();
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        // The chat's four existing messages must be shown before the push, so that a fifth row can
        // only come from the reload.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
        assertEquals("Chat mit Salon Lindenblatt", chat.get().getActionBar().getTitle().toString());

        merchantWrites("m1", "Passt dir 11 Uhr?");
        int id = push.deliverPush(eventPush("m1"));
        // The new message appears only after the push makes the open chat reload.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 5, 10000));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        assertEquals("Salon Lindenblatt", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Neue Nachricht", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big text is the TextViewAlert extra with its <b> tags removed: "<b>Neu:</b> Passt
        // dir 11 Uhr?" becomes "Neu: Passt dir 11 Uhr?".
        assertEquals("Neu: Passt dir 11 Uhr?", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Chat", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // A second push from the same merchant gets the next id, so it does not replace the first
        // notification.
        assertEquals(id + 1, push.deliverPush(eventPush("m1")));
    }

    @Test
    public void pushedMessageReloadsTheOpenThreadList() {
        Backend.saveAuthenticationToken(app, "token-c1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().loadPage(4);
        // The list view exists only once page 4 has loaded, so it is looked up after the wait.
        assertTrue(AppHost.runUntil(() -> main.get().findViewById(R.id.list) != null, 5000));
        ListView threads = (ListView) main.get().findViewById(R.id.list);
        // Two threads exist before the push, so merchant m2 has no thread yet, and its message
        // adds a third.
        assertTrue(AppHost.runUntil(() -> threads.getAdapter().getCount() == 2, 10000));

        merchantWrites("m2", "Dein Termin ist bestätigt.");
        push.deliverPush(eventPush("m2"));
        assertTrue(AppHost.runUntil(() -> threads.getAdapter().getCount() == 3, 10000));
    }

    @Test
    public void openingANotificationStartsTheScreenOfItsPushType() {
        // Each push_type maps to its own screen and extra name: event to MessagingActivity with
        // the merchant_profile_id value, merchant_profile and appointment to their detail screens
        // with the id value.
        assertEquals("m3", opened("event", "merchant_profile_id", "m3", MessagingActivity.class).getStringExtra("extra_merchant_id"));
        assertEquals("m2", opened("merchant_profile", "id", "m2", MerchantDetailActivity.class).getStringExtra("extraMerchantID"));
        assertEquals("a1", opened("appointment", "id", "a1", AppointmentDetailActivity.class).getStringExtra("extraAppointmentID"));

        // an unknown type starts nothing, not even the launcher
        push.openNotification(push.deliverPush(push("feedback", "id", "f1")));
        // The condition never holds, so this only runs the loop for 200 ms, giving any start time
        // to happen.
        AppHost.runUntil(() -> false, 200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    public static class Heard {
        /**
         * Success flags in the order the events arrived.
         */
        final List<Boolean> flags = new ArrayList<>();

        public void onEvent(MessageChannelRegistered event) {
            flags.add(event.isSuccess());
        }
    }

    private Intent opened(String type, String key, String id, Class<?> screen) {
        push.openNotification(push.deliverPush(push(type, key, id)));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it below.
        AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 2000);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is started from outside an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    private void channelUpdated(String channelId) {
        // setClass makes the broadcast explicit, so it reaches PushReceiver directly.
        Intent intent = new Intent(PushManager.ACTION_CHANNEL_UPDATED).setClass(app, PushReceiver.class);
        // A null channelId sends the intent without EXTRA_CHANNEL_ID at all.
        app.sendBroadcast(channelId == null ? intent : intent.putExtra(PushManager.EXTRA_CHANNEL_ID, channelId));
    }

    private static Bundle push(String type, String key, String id) {
        Bundle extras = new Bundle();
        // Every push carries the same alert, which the chat test expects back as the notification
        // text.
        extras.putString(PushMessage.EXTRA_ALERT, "Neue Nachricht");
        extras.putString("push_type", type);
        extras.putString(key, id);
        return extras;
    }

    private static Bundle eventPush(String merchantId) {
        Bundle extras = push("event", "merchant_profile_id", merchantId);
        // These extras are the values the chat test reads back as the notification's title, big
        // text and subtext.
        extras.putString("ContentTitle", "Salon Lindenblatt");
        extras.putString("TextViewAlert", "<b>Neu:</b> Passt dir 11 Uhr?");
        extras.putString("SubText", "Chat");
        return extras;
    }

    private void merchantWrites(String merchantId, String content) {
        // addObject appends before the size is read, so with n existing events the new id is "e"
        // followed by n + 1.
        ObjectNode event = host.backend.data.withArray("events").addObject();
        // sent_by_customer false and read false make this an unread message from the merchant.
        event.put("id", "e" + host.backend.data.withArray("events").size()).put("customer_id", "c1")
                .put("merchant_profile_id", merchantId).put("content", content)
                .put("created_at", OffsetDateTime.now().toString()).put("sent_by_customer", false)
                .put("type_is_message", true).put("read", false);
    }
}
