package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.MessagingActivity;
import de.calrorix.customer.backend.models.Event;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.helpers.IntentFactory;
import de.greenrobot.event.EventBus;

/** J26 (thread list) and J27 (chat) against the backend stand-in, as the seeded customer. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Removes the app's private file errorMessages, so nothing an earlier test wrote there
        // carries over.
        app.deleteFile("errorMessages");
    }

    @Test
    public void messagesPageListsThreadsAndARowOpensTheChat() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Page 4 is the messages page. Its list exists only once the fragment is in place, hence
        // the wait.
        main.get().loadPage(4);
        assertTrue(AppHost.runUntil(() -> main.get().findViewById(R.id.list) != null, 5000));
        ListView threads = (ListView) main.get().findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> threads.getChildCount() == 2, 10000));

        TextView name = (TextView) threads.getChildAt(0).findViewById(R.id.text1);
        assertEquals("Salon Lindenblatt", name.getText().toString());
        assertEquals("Ja, kein Problem.", ((TextView) threads.getChildAt(0).findViewById(R.id.text2)).getText().toString());
        // Bold marks the unread thread. Physiopraxis Sendling has nothing unread and is not bold.
        assertTrue(bold(name));
        assertEquals("Physiopraxis Sendling", ((TextView) threads.getChildAt(1).findViewById(R.id.text1)).getText().toString());
        assertFalse(bold((TextView) threads.getChildAt(1).findViewById(R.id.text1)));

        // Tapping the row starts the chat for result, carrying the Merchant as a serializable
        // extra.
        threads.performItemClick(threads.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals("m1", ((Merchant) opened.getSerializableExtra("extra_merchant")).getId());
        ActivityController<? extends Activity> chat = AppHost.follow(main, 5000);
        ListView events = (ListView) chat.get().findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> events.getAdapter() != null && events.getAdapter().getCount() == 4, 10000));

        // back from the chat: the list reloads and the thread read there is no longer bold
        chat.get().finish();
        chat.pause().stop().destroy();
        main.restart();
        shadowOf(main.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
        main.resume();
        assertTrue(AppHost.runUntil(() -> threads.getChildCount() == 2
                && !bold((TextView) threads.getChildAt(0).findViewById(R.id.text1)), 10000));

        // back to the messages page after another page; the page left hears no more pushes
        Fragment left = main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        main.get().loadPage(0);
        assertTrue(AppHost.runUntil(() -> main.get().findViewById(R.id.list) == null, 5000));
        assertFalse(EventBus.getDefault().isRegistered(left));
        main.get().loadPage(4);
        assertTrue(AppHost.runUntil(() -> main.get().findViewById(R.id.list) != null
                && ((ListView) main.get().findViewById(R.id.list)).getChildCount() == 2, 10000));
    }

    @Test
    public void chatShowsTheMerchantsEventsNewestLastAndSends() {
        ActivityController<MessagingActivity> chat = openChat();
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        // The title is built from the merchant's name given in the intent.
        assertEquals("Chat mit Salon Lindenblatt", chat.get().getActionBar().getTitle().toString());

        // newest at the bottom; the customer's in the right row (it has the error mark), the merchant's left,
        // plain events without a date line
        assertEquals("Ja, kein Problem.", row(list, 3).getContent());
        // Row 2 is the customer's own message. Only the customer's rows have an error mark, and
        // row 3, the merchant's, has none.
        assertNotNull(view(list, 2).findViewById(R.id.textError));
        assertNull(view(list, 3).findViewById(R.id.textError));
        assertNull(view(list, 0).findViewById(R.id.text2));

        ((EditText) chat.get().findViewById(R.id.edit_text)).setText("Bis gleich ");
        chat.get().findViewById(R.id.btn_send).performClick();
        Event sent = row(list, 4);
        assertEquals("Bis gleich", sent.getContent());
        assertTrue(sent.isSending());
        assertTrue(AppHost.runUntil(() -> !sent.isSending(), 10000));
        assertFalse(sent.hasError());
        assertTrue(stored("Bis gleich"));
    }

    @Test
    public void failedMessageIsMarkedKeptAcrossARestartAndResentByATap() {
        ActivityController<MessagingActivity> chat = openChat();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original infos are kept so every network can be restored after the failure.
        NetworkInfo[] networks = connectivity.getAllNetworkInfo();
        for (NetworkInfo network : networks) {
            // Each network is replaced by a disconnected one of the same type, so the send below
            // fails.
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ((EditText) chat.get().findViewById(R.id.edit_text)).setText("Offline geschrieben");
        chat.get().findViewById(R.id.btn_send).performClick();
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        Event failed = row(list, 4);
        assertTrue(AppHost.runUntil(failed::hasError, 10000));
        assertEquals(View.VISIBLE, view(list, 4).findViewById(R.id.textError).getVisibility());
        // Once the error shows, the progress indicator is hidden.
        assertEquals(View.GONE, view(list, 4).findViewById(R.id.progress).getVisibility());
        // The chat is destroyed while the message is still failed. Only then are the networks
        // restored, so the failure must survive a freshly built chat.
        chat.pause().stop().destroy();
        for (NetworkInfo network : networks) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        }

        chat = openChat();
        ListView reopened = (ListView) chat.get().findViewById(R.id.list);
        Event kept = row(reopened, 4);
        assertEquals("Offline geschrieben", kept.getContent());
        assertTrue(kept.hasError());
        assertFalse(stored("Offline geschrieben"));

        // Tapping the failed row sends it again, now with the networks back.
        reopened.performItemClick(view(reopened, 4), 4, 4);
        Event resent = row(reopened, 4);
        assertTrue(AppHost.runUntil(() -> !resent.isSending(), 10000));
        assertFalse(resent.hasError());
        assertTrue(stored("Offline geschrieben"));
    }

    /** The chat with m1 opened with the merchant, as the appointment detail does; its events loaded. */
    private ActivityController<MessagingActivity> openChat() {
        Merchant merchant = new Merchant();
        merchant.setId("m1");
        merchant.setName("Salon Lindenblatt");
        // Set as the appointment detail would, along with id and name.
        merchant.setTime_zone("Europe/Berlin");
        ActivityController<MessagingActivity> chat = Robolectric.buildActivity(MessagingActivity.class,
                IntentFactory.messagingIntent(app, merchant)).setup();
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        // At least four, because a kept failed message can add a fifth row.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4, 10000));
        return chat;
    }

    private static boolean bold(TextView text) {
        // A null typeface counts as not bold. Otherwise the BOLD bit of its style decides.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static Event row(ListView list, int position) {
        return (Event) list.getAdapter().getItem(position);
    }

    private static View view(ListView list, int position) {
        // Builds a fresh row view with no view to recycle, so positions that are not laid out can
        // be checked as well.
        return list.getAdapter().getView(position, null, list);
    }

    private boolean stored(String content) {
        for (JsonNode event : host.backend.data.withArray("events")) {
            // Only events stored for merchant m1 with exactly this content count.
            if (content.equals(event.path("content").asText()) && "m1".equals(event.path("merchant_profile_id").asText())) {
                return true;
            }
        }
        return false;
    }
}
