/*
 * Drives LocationSelectView inside a bare Robolectric activity. Text typed into its edit field
 * must yield exactly one prediction row in its container. Clicking that row must hand the picked
 * coordinates and the full address to the registered listener, write the address back into the
 * field and empty the prediction list. Both asynchronous steps are awaited with AppHost.runUntil,
 * which must report its condition met within the 10000 limit.
 */
package de.calrorix.customer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.R;

/** J15: the address field placed in a screen, as a caller would (the app has none yet). */
@RunWith(RobolectricTestRunner.class)
public class LocationSelectViewTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void typingListsPlacesAndAPickFillsTheAddressAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationSelectView view = new LocationSelectView(activity);
        activity.setContentView(view);
        // The listener lambda cannot assign locals, so it writes lat, lng and address into these
        // slots; slot 2 staying null means no pick has been reported yet.
        Object[] picked = new Object[3];
        view.setLocationSelectedListener((lat, lng, address) -> {
            picked[0] = lat;
            picked[1] = lng;
            picked[2] = address;
        });

        EditText input = (EditText) view.findViewById(R.id.edit_text);
        input.setText("Marienplatz");
        ViewGroup predictions = (ViewGroup) view.findViewById(R.id.container);
        assertTrue(AppHost.runUntil(() -> predictions.getChildCount() == 1, 10000));
        assertEquals("Marienplatz, München, Deutschland",
                ((TextView) predictions.getChildAt(0).findViewById(R.id.text1)).getText().toString());

        predictions.getChildAt(0).performClick();
        assertTrue(AppHost.runUntil(() -> picked[2] != null, 10000));
        // Coordinates are compared with zero tolerance after the cast to float, so they must match
        // exactly.
        assertEquals(48.1373932f, (float) picked[0], 0);
        assertEquals(11.5754485f, (float) picked[1], 0);
        assertEquals("Marienplatz, 80331 München, Deutschland", picked[2]);
        assertEquals("Marienplatz, 80331 München, Deutschland", input.getText().toString());
        assertEquals(0, predictions.getChildCount());
    }
}
