/*
 * Checks two swipe-to-dismiss touch listeners on a ListView of five fixed rows by feeding them
 * synthetic drags and recording what reaches the DismissCallbacks. showList builds the rows and
 * lays them out. swipe replays a down, four moves and an up over 400 ms, then advances the main
 * looper two seconds so any dismiss or snap-back animation ends before the assertions. The plain
 * listener must ignore a quarter-width drag and dismiss a three-quarter one; the undo listener
 * must act only on drags in its configured direction.
 */
package de.calrorix.customer.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import de.calrorix.customer.R;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissListenersTest {

    /**
     * Allows every row to be dismissed and keeps the count, direction and positions of the last
     * onDismiss call, so a test can tell no call apart from one call.
     */
    private static class Recorder implements ListViewTouchListenerWithSwipeDismiss.DismissCallbacks {
        int calls;
        boolean wasLeft;
        int[] positions;

        @Override
        public boolean canDismiss(int position) {
            return true;
        }

        @Override
        public void onDismiss(ListView listView, boolean wasLeft, int[] reverseSortedPositions) {
            calls++;
            this.wasLeft = wasLeft;
            positions = reverseSortedPositions;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A laid-out list of five rows, each a FrameLayout holding a text with id "dismissable". */
    private ListView showList(ListView list) {
        // The layout resource 0 is never inflated because getView is overridden; each row is built
        // by hand with a 60 pixel high text, so every row has a known size.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[]{"a", "b", "c", "d", "e"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout row = new FrameLayout(getContext());
                TextView text = new TextView(getContext());
                text.setId(R.id.dismissable);
                text.setText(getItem(position));
                row.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
                return row;
            }
        });
        activity.setContentView(list);
        // Runs the pending main-looper work so that getChildAt and getWidth return real rows and
        // sizes before any swipe.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Drags from the middle of row childIndex by dx in small steps over 400 ms, then settles. */
    private static void swipe(ListView list, int childIndex, float dx) {
        View row = list.getChildAt(childIndex);
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Move number n lies at dx * n / 4 and 100 ms after the down event, so for dx = -W/4
            // the finger passes -W/16, -W/8, -3W/16 and -W/4 before the up event at the same
            // point.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void rowSwipedPastHalfItsWidthIsDismissedAndAShortSwipeSnapsBack() {
        ListView list = showList(new ListView(activity));
        Recorder recorder = new Recorder();
        list.setOnTouchListener(new ListViewTouchListenerWithSwipeDismiss(list, recorder));

        // A quarter-width drag stays short of the dismiss distance, so no callback fires and the
        // row must return to translation 0.
        swipe(list, 2, -list.getWidth() / 4f);
        assertEquals(0, recorder.calls);
        assertEquals(0f, list.getChildAt(2).getTranslationX(), 0.01f);

        swipe(list, 2, -list.getWidth() * 0.75f);
        assertEquals(1, recorder.calls);
        assertTrue(recorder.wasLeft);
        assertArrayEquals(new int[]{2}, recorder.positions);
    }

    @Test
    public void undoListenerDismissesOnlyInItsDirection() {
        // The undo listener animates the child with id dismissable and is limited to rightward
        // swipes, so the leftward drag below must be ignored.
        ListView list = showList(new SwipeDismissListView(activity));
        Recorder recorder = new Recorder();
        list.setOnTouchListener(new SwipeDismissListViewTouchListenerWithUndo(list, recorder, R.id.dismissable, null,
                SwipeDismissListViewTouchListenerWithUndo.DIRECTIONS.RIGHT));

        swipe(list, 1, -list.getWidth() * 0.75f);
        assertEquals(0, recorder.calls);

        // A rightward swipe of the same length dismisses row 1 with wasLeft false, and the inner
        // text must afterwards be back at translation 0.
        swipe(list, 1, list.getWidth() * 0.75f);
        assertEquals(1, recorder.calls);
        assertFalse(recorder.wasLeft);
        assertArrayEquals(new int[]{1}, recorder.positions);
        assertEquals(0f, list.getChildAt(1).findViewById(R.id.dismissable).getTranslationX(), 0.01f);
    }
}
