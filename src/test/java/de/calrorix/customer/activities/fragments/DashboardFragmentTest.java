/*
 * Drives the dashboard of a running MainActivity against the backend held by the AppHost rule.
 * Each test stores a customer token, builds the activity and waits for the feedback rows. It then
 * clicks, taps or swipes rows and checks the list, the drawer badge and the backend's JSON data.
 * The helpers share the fields main and list, so open must run before any of them. Taps and swipes
 * go in as raw MotionEvents on the list, so they reach a row's own child views as a finger would.
 */
package de.calrorix.customer.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.helpers.FragmentHelper;

/** The dashboard, tab 0 of the main screen, with the seeded customer's two requested feedbacks. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    /**
     * The helpers below read this rule's backend data; JUnit builds a new test object, and so a
     * new rule, for each test method.
     */
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;
    /**
     * This belongs to one fragment view, so after the dashboard is shown anew it must be looked up
     * again, as shortcutRowsOpenSearchAndAppointments does.
     */
    private ListView list;

    /** Opens the main screen as the given customer and waits for the dashboard's feedback rows. */
    private void open(String token, int rows) {
        // The token is stored before the activity is built, so its first requests already run as
        // this customer.
        Backend.saveAuthenticationToken(RuntimeEnvironment.getApplication(), token);
        // setup() takes the activity through create, start and resume, so the dashboard's views
        // exist when findViewById runs.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.listview);
        // The adapter holds one more item than rows, so open(token, 5) waits for 6 items.
        // Positions 0 to 3 are fixed rows, with the feedback header at 3, and 4 and 5 hold the two
        // feedbacks. The assertion fails if they have not arrived within 5 s.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == rows + 1, 5000));
    }

    /**
     * A linear scan of the backend's "feedbacks" array; null when no entry has that id.
     */
    private JsonNode feedback(String id) {
        for (JsonNode feedback : host.backend.data.withArray("feedbacks")) {
            if (id.equals(feedback.get("id").asText())) {
                return feedback;
            }
        }
        return null;
    }

    private String state(String feedbackId) {
        // path keeps an absent state field from throwing, so the polls below just see no match
        // until the backend writes one.
        return feedback(feedbackId).path("state").asText();
    }

    /**
     * The name comes from the backend data, so the title checks do not hard-code it; null for an
     * unknown id.
     */
    private String merchantName(String merchantId) {
        for (JsonNode merchant : host.backend.data.withArray("merchant_profiles")) {
            if (merchantId.equals(merchant.get("id").asText())) {
                return merchant.get("name").asText();
            }
        }
        return null;
    }

    /** The text of drawer button 0's badge, or null while it is hidden. */
    private String badge() {
        // The home entry is the drawer's first child; its badge may sit anywhere below it, hence
        // the tree search.
        View home = ((LinearLayout) main.findViewById(R.id.layout_drawer_container)).getChildAt(0);
        BadgeView badge = find(home, BadgeView.class);
        // A hidden badge and an absent one both give null, which is how the swipe test sees that
        // the count is gone.
        return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
    }

    /**
     * A depth-first, pre-order search that checks the view itself before its children and returns
     * the first match. For a view that is not a ViewGroup the loop never runs.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String rowTitle(int position) {
        // A null convertView makes the adapter build a fresh row, so this works for positions
        // scrolled off screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private AlertDialog tapRow(int position) {
        // With a null view, performItemClick only calls the list's item click listener, as a row
        // click would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // A condition that never holds turns runUntil into a fixed 50 ms pause in which the
        // click's work can run.
        AppHost.runUntil(() -> false, 50);
        // This is the most recently shown dialog, which is an earlier one if the click opened
        // none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppHost.runUntil(() -> false, 50);
    }

    @Test
    public void requestedFeedbacksLoadAsRowsAndCountOnTheDrawerBadge() {
        open("token-c1", 5);
        // Row 4 is f1 from m2 and row 5 is f2 from m3; the later tests rely on this order.
        assertEquals(merchantName("m2"), rowTitle(4));
        assertEquals(merchantName("m3"), rowTitle(5));
        assertEquals("2", badge());
        // the feedback header row holds no feedback
        assertNull(list.getItemAtPosition(3));
    }

    /** The centre of view `id` in row `position`, in the list's coordinates, once the row is shown. */
    private PointF centreInRow(int position, int id) {
        // setSelection scrolls the row into view; the pause lets the list lay out its children.
        list.setSelection(position);
        AppHost.runUntil(() -> false, 50);
        // The list only has child views for visible rows, so the child index is the position minus
        // the first visible one.
        View target = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Subtracting the list's window position gives list coordinates, which dispatchTouchEvent
        // expects. For example, an 80×40 view at window (40, 300) in a list at (0, 100) gives (80,
        // 220).
        return new PointF(at[0] - origin[0] + target.getWidth() / 2f, at[1] - origin[1] + target.getHeight() / 2f);
    }

    /** Taps the view `id` of row `position` with a finger: a touch down and up on the list. */
    private AlertDialog tapInRow(int position, int id) {
        PointF at = centreInRow(position, id);
        // Both events share one down time, so the list treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // An up 50 ms later at the same point, with no move between, reads as a tap on the child
        // under it rather than as a scroll or swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        AppHost.runUntil(() -> false, 500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean chosen(AlertDialog dialog, int thumb) {
        // The thumb views sit in the dialog's custom title, and the preselected one is in the
        // selected state.
        return shadowOf(dialog).getCustomTitleView().findViewById(thumb).isSelected();
    }

    @Test
    public void thumbOnTheLargeRowGivesFeedbackWithItsComment() {
        open("token-c1", 5);
        // the row's body opens the dialog with no thumb chosen; each thumb preselects its own
        AlertDialog dialog = tapInRow(4, R.id.title);
        assertTrue(dialog.isShowing());
        assertFalse(chosen(dialog, R.id.button_positive) || chosen(dialog, R.id.button_negative));
        // cancel closes the dialog without giving anything, so the next tap starts from a fresh
        // one.
        dialog.cancel();
        dialog = tapInRow(4, R.id.negativeButton);
        assertTrue(chosen(dialog, R.id.button_negative) && !chosen(dialog, R.id.button_positive));
        dialog.cancel();
        dialog = tapInRow(4, R.id.positiveButton);
        assertTrue(chosen(dialog, R.id.button_positive));
        // The comment field is the first child of the dialog's custom view.
        EditText comment = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        comment.setText("Prima");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        // 50 ms after the press, f1's row is already gone: 6 items become 5 and f2 moves up to row
        // 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(merchantName("m3"), rowTitle(4));
        assertEquals("1", badge());
        // The backend state is polled for up to 5 s rather than read once.
        assertTrue(AppHost.runUntil(() -> "given".equals(state("f1")), 5000));
        JsonNode f1 = feedback("f1");
        assertTrue(f1.get("positive").asBoolean());
        assertEquals("Prima", f1.get("comment").asText());
        assertTrue(AppHost.runUntil(() -> main.getString(R.string.dialog_feedback_sent_successfully)
                .equals(ShadowToast.getTextOfLatestToast()), 2000));
    }

    @Test
    public void evaluateNeedsAThumbAndHideIgnoresTheFeedback() {
        open("token-c1", 5);
        // Row 5 is f2. Its item click gives a dialog with no thumb chosen, so evaluating must be
        // refused.
        AlertDialog dialog = tapRow(5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Without a thumb, the positive button leaves the dialog open and sends nothing: after 300
        // ms f2 is still requested and all 6 items remain.
        assertTrue(dialog.isShowing());
        AppHost.runUntil(() -> false, 300);
        assertEquals("requested", state("f2"));
        assertEquals(6, list.getAdapter().getCount());

        // The negative button hides f2: the dialog closes, f1 stays alone at row 4 and the backend
        // marks f2 ignored.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(merchantName("m2"), rowTitle(4));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1", badge());
        assertTrue(AppHost.runUntil(() -> "ignored".equals(state("f2")), 5000));
    }

    /** Drags row `position` of the list by its title to the left, three quarters of its width. */
    private void swipeAway(int position) {
        // The drag starts at the list's horizontal centre, leaving room to travel left.
        float x = list.getWidth() / 2f;
        float y = centreInRow(position, R.id.title).y; // the large row's thumbs would take the touch
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, 100 ms apart, each a further quarter of the 0.75-width distance. For a
        // 480-pixel list the x offsets are -90, -180, -270 and -360.
        for (int step = 1; step <= 4; step++) {
            float dx = -0.75f * list.getWidth() * step / 4;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        // The up at the full distance, 400 ms after the down, ends the swipe; the 1 s pause gives
        // the row time to go.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x - 0.75f * list.getWidth(), y, 0));
        AppHost.runUntil(() -> false, 1000);
    }

    @Test
    public void swipedFeedbacksAreIgnoredAndTheBadgeClears() {
        open("token-c1", 5);
        // Swiping f2 first leaves f1 at row 4 for the second swipe.
        swipeAway(5);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1", badge());
        swipeAway(4);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(null, badge());
        assertTrue(AppHost.runUntil(() -> "ignored".equals(state("f1")) && "ignored".equals(state("f2")), 5000));
    }

    private Fragment page() {
        // The page that the main screen's container currently holds, or null.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void shortcutRowsOpenSearchAndAppointments() {
        open("token-c1", 5);
        // Row 1 is the search shortcut.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertTrue(AppHost.runUntil(() -> page() instanceof SearchFragment, 2000));

        // loadPage(0) builds a new dashboard view, so list is taken again from that page before
        // row 2, the appointments shortcut, is clicked.
        main.loadPage(0);
        assertTrue(AppHost.runUntil(() -> page() instanceof DashboardFragment, 2000));
        list = (ListView) page().getView().findViewById(R.id.listview);
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertTrue(AppHost.runUntil(() -> page() instanceof AppointmentListFragment, 2000));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields; passing null as the target only works for a
        // static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void searchPreloadFillsTheSearchPageBeforeItOpens() throws Exception {
        // as in a new process: no search page has been shown or preloaded yet
        setStatic(SearchFragment.class, "isLoaded", false);
        setStatic(SearchFragment.class, "preloadBundle", null);
        // The saved fragment states are cleared too, so the search page cannot restore a list from
        // an earlier test.
        Field states = FragmentHelper.class.getDeclaredField("savedStates");
        states.setAccessible(true);
        ((Map<?, ?>) states.get(null)).clear();

        open("token-c1", 5);
        // Opening the dashboard alone must set the search page's loaded flag within 5 s.
        assertTrue(AppHost.runUntil(SearchFragment::isLoaded, 5000));
        // With the backend stopped, any result rows the search page shows must come from the
        // preload.
        host.backend.stop();
        main.loadPage(1);
        assertTrue(AppHost.runUntil(() -> page() instanceof SearchFragment && page().getView() != null, 2000));
        ListView results = (ListView) page().getView().findViewById(R.id.list);
        // More items than header views means at least one merchant row is present.
        assertTrue(AppHost.runUntil(() -> results.getAdapter().getCount() > results.getHeaderViewsCount(), 2000));
    }

    @Test
    public void failedFeedbackRequestShowsTheErrorDialog() {
        // An unknown token makes the dashboard's feedback request fail.
        Backend.saveAuthenticationToken(RuntimeEnvironment.getApplication(), "no-such-token");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RoboSpice tries a failing request three times, 2.5 s apart
        assertTrue(AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertEquals(main.getString(R.string.dialog_unknown_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
