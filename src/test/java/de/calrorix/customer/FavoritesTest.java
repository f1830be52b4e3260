/*
 * Robolectric tests for the favourites page and for the favourites list saved on disk. Each test
 * runs as the seeded customer through the AppHost rule. It seeds merchants with
 * Backend.addToFavorites and then checks two things side by side: the names read back from the
 * "favorites" store (stored) and the rows the page's ListView draws (shown). The page helper must
 * run before any row check, because it switches MainActivity to the favourites fragment and lets
 * the clock run until the list is laid out. The last test drives MerchantAdapter directly, with no
 * page at all.
 */
package de.calrorix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.activities.MerchantDetailActivity;
import de.calrorix.customer.adapters.MerchantAdapter;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.views.DeletedMerchant;

/** J25: the favourites page, and the stored list it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {
    /**
     * Shared by the helpers and the tests, so seeding, reading back and the adapter all use the
     * one application context and therefore the one store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost host = AppHost.asCustomer("token-c1");

    /**
     * Every merchant gets the same address, so only id and name tell the rows apart.
     */
    private static Merchant merchant(String id, String name) {
        Merchant merchant = new Merchant();
        merchant.setId(id);
        merchant.setName(name);
        merchant.setAddress("Straße 1");
        return merchant;
    }

    /**
     * Maps the list saved under "favorites" to names, so an assertion checks what was persisted
     * rather than what the list happens to draw.
     */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Merchant merchant : (List<Merchant>) Backend.readFromDisk(app, "favorites")) {
            names.add(merchant.getName());
        }
        return names;
    }

    /**
     * Only the children the ListView has laid out are read, not the adapter's items. A row without
     * R.id.text1 is counted as the undo row. After a swipe, for example, row 0 yields "undo".
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.text1);
            names.add(name == null ? "undo" : ((TextView) name).getText().toString());
        }
        return names;
    }

    private static Fragment page(MainActivity main) {
        // The tab is found by its tag, the boxed Integer 3. runUntil with a condition that is
        // never true just advances the looper for 500 ms, so the fragment transaction and the
        // layout have finished before the fragment is looked up.
        main.getWindow().getDecorView().findViewWithTag(3).performClick();
        AppHost.runUntil(() -> false, 500);
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_FRAGMENT_FAVORITES);
    }

    /** Drags row 0 to the right by most of the list's width. */
    private static void swipeFirstRow(ListView list) {
        View row = list.getChildAt(0);
        // The touch starts near the left edge at the row's vertical middle. The four moves then
        // advance by 20% of the list width every 100 ms. On a list 1000 px wide that gives x =
        // 220, 420, 620, 820, and the gesture lifts at 820 after 400 ms.
        float x = 20;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step, MotionEvent.ACTION_MOVE,
                    x + list.getWidth() * 0.2f * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
        // Gives the dismiss animation a full second before callers read rows or the store.
        AppHost.runUntil(() -> false, 1000);
    }

    @Test
    public void listSwipeRemovesWithUndoAndATapOpensTheMerchant() throws Exception {
        // Added out of order on purpose. The first check expects the rows sorted by name.
        Backend.addToFavorites(app, merchant("m4", "Barbier am Hafen"));
        Backend.addToFavorites(app, merchant("m1", "Salon Lindenblatt"));
        Backend.addToFavorites(app, merchant("m2", "Kosmetikstudio Isarblick"));
        // The activity is built after seeding, so the page loads these three favourites.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) page(main).getView().findViewById(R.id.list);
        AppHost.writeScreen(main, new File("target/screens/favorites.png"));
        assertEquals(List.of("Barbier am Hafen", "Kosmetikstudio Isarblick", "Salon Lindenblatt"), shown(list));

        swipeFirstRow(list);
        // The removal is already persisted while the undo row is still showing, so undo has to
        // write the merchant back.
        assertEquals(List.of("Kosmetikstudio Isarblick", "Salon Lindenblatt"), stored());
        assertEquals(List.of("undo", "Kosmetikstudio Isarblick", "Salon Lindenblatt"), shown(list));
        AppHost.writeScreen(main, new File("target/screens/favorites_undo.png"));
        // The undo button sits inside row 0, the placeholder row, and puts Barbier am Hafen back
        // both in the store and at its old position.
        list.getChildAt(0).findViewById(R.id.undo_favorite_delete_button).performClick();
        AppHost.runUntil(() -> false, 200);
        assertEquals(List.of("Barbier am Hafen", "Kosmetikstudio Isarblick", "Salon Lindenblatt"), stored());
        assertEquals(List.of("Barbier am Hafen", "Kosmetikstudio Isarblick", "Salon Lindenblatt"), shown(list));

        // Position 1 is the second row, Kosmetikstudio Isarblick, which is why the detail intent
        // is expected to carry m2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("m2", detail.getStringExtra("extraMerchantID"));
        // unfavourited there: the page reloads on return
        Backend.removeFromFavorites(app, merchant("m2", "Kosmetikstudio Isarblick"));
        // Delivers the detail screen's result to MainActivity, which reloads the page. The row
        // removed from the store just above then disappears.
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, null);
        AppHost.runUntil(() -> false, 200);
        assertEquals(List.of("Barbier am Hafen", "Salon Lindenblatt"), shown(list));
    }

    @Test
    public void emptyPageLeadsToTheSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(main).getView();
        // With nothing seeded, the page shows its empty hint instead of rows.
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_hint).getVisibility());
        page.findViewById(R.id.empty_action).performClick();
        // runUntil returns whether the condition became true within 2000 ms, so a search fragment
        // that never appears fails the test.
        assertTrue(AppHost.runUntil(() -> main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAG_FRAGMENT_SEARCH) != null, 2000));
    }

    @Test
    public void favouritesStaySortedByNameWithoutDoubles() {
        assertTrue(Backend.addToFavorites(app, merchant("m1", "salon")));
        assertTrue(Backend.addToFavorites(app, merchant("m2", "Atelier")));
        // A second add with an id already present is refused even under a new name. The stored
        // entry keeps its first name "salon".
        assertFalse(Backend.addToFavorites(app, merchant("m1", "Salon renamed")));
        assertTrue(Backend.addToFavorites(app, merchant("m3", "Zentrum")));
        // The order ignores case: lowercase "salon" lies between "Atelier" and "Zentrum".
        assertEquals(List.of("Atelier", "salon", "Zentrum"), stored());
    }

    @Test
    public void undoRowRestoresItsMerchantAndASecondSwipeDropsIt() {
        Backend.addToFavorites(app, merchant("m1", "A"));
        Backend.addToFavorites(app, merchant("m2", "B"));
        // Built without any page, to drive removal and restore directly.
        MerchantAdapter adapter = new MerchantAdapter(app);
        adapter.set((List<Merchant>) Backend.readFromDisk(app, "favorites"));

        // Removing keeps a DeletedMerchant placeholder at the same position while the merchant is
        // already dropped from the store.
        adapter.removeMerchant(1);
        assertTrue(adapter.getItem(1) instanceof DeletedMerchant);
        assertEquals(List.of("A"), stored());
        // Restoring puts m2 back at position 1 and back into the store.
        adapter.restoreMerchant(1);
        assertEquals("m2", ((Merchant) adapter.getItem(1)).getId());
        assertEquals(List.of("A", "B"), stored());

        // The first call turns row 0 into a placeholder.
        adapter.removeMerchant(0);
        // A second removal at the placeholder drops it for good. The count goes from 2 to 1 and
        // only "B" stays stored.
        adapter.removeMerchant(0);
        assertEquals(1, adapter.getCount());
        assertEquals(List.of("B"), stored());

        // a list set anew holds no pushed merchant, so the next push keeps the list's first one
        adapter.push(merchant("m3", "C"));
        adapter.set(List.of(merchant("m1", "A")));
        adapter.push(merchant("m4", "D"));
        // Two rows means A from the new list plus D. C, pushed before set, is gone.
        assertEquals(2, adapter.getCount());
    }
}
