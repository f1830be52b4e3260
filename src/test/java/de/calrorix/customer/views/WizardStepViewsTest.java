/*
 * Builds an InputGroup from JSON that holds a select and a text input, turns it into a
 * WizardViewGroup inside a WizardListView, and checks the result. The select must become a spinner
 * with no submit button. Finishing the text input with the IME done action must submit both values
 * together. The inner Controller serves that group as step 0 and copies the submitted values into
 * the test's field, which the assertions then read.
 */
package de.calrorix.customer.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.InputGroup;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.wizard.library.interfaces.Cancelable;
import de.calrorix.wizard.library.interfaces.WizardController;
import de.calrorix.wizard.library.views.WizardEditText;
import de.calrorix.wizard.library.views.WizardListView;
import de.calrorix.wizard.library.views.WizardViewGroup;

/** J21: the popup list, which a select becomes when it shares its group with other inputs. */
@RunWith(RobolectricTestRunner.class)
public class WizardStepViewsTest {
    /**
     * Written by Controller.onSubmitGroup; it is null until a group is submitted.
     */
    private Map<String, String> submitted;

    @Test
    public void aSelectBesideAnotherInputIsAPopupWhosePickIsSentWithTheGroup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WizardListView list = new WizardListView(activity);
        activity.setContentView(list);
        InputGroup group = new ObjectMapper().readValue("{\"id\":\"resource_id\",\"label\":\"Bei wem?\",\"inputs\":["
                + "{\"parameter\":\"resource_id\",\"label\":\"Mitarbeiter\",\"placeholder\":\"Bitte wählen\","
                + "\"select\":{\"list\":[{\"value\":\"r1\",\"label\":\"Eva\"},{\"value\":\"r2\",\"label\":\"Tom\"}]}},"
                + "{\"parameter\":\"customer[note]\",\"label\":\"Notiz\",\"text\":{\"value_type\":\"name\"}}]}", InputGroup.class);
        Merchant merchant = new Merchant();
        merchant.setId("m1");
        WizardViewGroup view = group.createViewGroup(activity, list, null, false, merchant);
        // Setting the controller makes the list ask for step 0, and that request is what adds the
        // group to the list.
        list.setController(new Controller(view));

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        // Before any pick, the spinner's selected item is the input's label, so index 0 holds that
        // label and setSelection(2) picks the second list entry, whose value is r2.
        assertEquals("Mitarbeiter", spinner.getSelectedItem());
        assertEquals(View.GONE, view.findViewById(R.id.btn_submit).getVisibility());
        spinner.setSelection(2);
        // The selection change is delivered through the main looper, so the looper is idled before
        // the note is typed.
        shadowOf(Looper.getMainLooper()).idle();
        // The edit text with id floatlabel_text sits two levels below its WizardEditText, so the
        // test climbs two parents to reach that wrapper.
        WizardEditText note = (WizardEditText) ((View) view.findViewById(R.id.floatlabel_text).getParent()).getParent();
        note.getEditText().setText("Kurzhaar");
        // Done on this input must submit the whole group, carrying the spinner's pick along with
        // the note.
        note.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("r2", submitted.get("resource_id"));
        assertEquals("Kurzhaar", submitted.get("customer[note]"));
    }

    /** Serves the group as step 0 and keeps what it submits. */
    private class Controller implements WizardController {
        private final WizardViewGroup first;

        Controller(WizardViewGroup first) {
            this.first = first;
        }

        @Override public void preGoToStep(WizardListView listView, int newStep) { }
        @Override public Cancelable getViewForStep(WizardListView listView, int step) {
            // Only step 0 adds a view; every step returns no Cancelable.
            if (step == 0) listView.addViewForStep(first, 0);
            return null;
        }
        @Override public boolean hasMoreSteps(int step) { return true; }
        @Override public void onFinishWizard() { }
        @Override public void onSubmitGroup(WizardViewGroup group) { submitted = group.getValues(); }
        @Override public View getWizardStickyButtonView() { return null; }
        @Override public Button getWizardStickyButton() { return null; }
        @Override public TextView getWizardStickyButtonTextView() { return null; }
    }
}
