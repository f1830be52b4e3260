/*
 * Builds CardView directly, once with a headerText attribute and once without it. It checks the
 * header text view and its visibility, and that getContainer returns the view with id container.
 */
package de.calrorix.library.ui.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.calrorix.library.ui.R;

@RunWith(RobolectricTestRunner.class)
// a plain Application: the view needs none of the app's start-up
@Config(application = Application.class)
public class CardViewTest {

    @Test
    public void headerTextAttributeShowsTheHeaderOfTheInflatedCard() {
        // The attribute set carries headerText as a layout would, so the constructor's path that
        // reads attributes is exercised.
        CardView card = new CardView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.headerText, "Opening hours").build());

        TextView header = card.findViewById(R.id.tv_header);
        assertEquals("Opening hours", header.getText().toString());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(R.id.container, card.getContainer().getId());
    }

    @Test
    public void emptyHeaderTextHidesTheHeader() {
        CardView card = new CardView(RuntimeEnvironment.getApplication());
        // When set after construction, an empty header text must leave the header GONE.
        card.setHeaderText("");

        assertEquals(View.GONE, card.findViewById(R.id.tv_header).getVisibility());
    }
}
