/*
 * Exercises WizardViewGroup inputs built with its Builder inside a WizardListView. It covers
 * validation of mandatory and email text, single-choice lists that submit on a pick, when the OK
 * button shows, the free-text row backed by an AlertDialog, that dialog's keyboard class, and the
 * loading view drawn below the last card. The shared Controller supplies the groups for steps 0
 * and 1 and records each requested step, the last submitted values and the number of cancelled
 * loads. start wires it to the list, which then requests step 0.
 */
package de.calrorix.wizard.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.calrorix.library.ui.Fontawesome;
import de.calrorix.wizard.library.R;
import de.calrorix.wizard.library.dialogs.DialogFactory;
import de.calrorix.wizard.library.interfaces.Cancelable;
import de.calrorix.wizard.library.interfaces.WizardController;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WizardInputsTest {

    private Activity activity;
    private WizardListView list;
    /**
     * JUnit creates a new test instance for each test, so the controller's records start empty
     * every time.
     */
    private final Controller controller = new Controller();

    /** Serves the groups of steps 0 and 1, keeps later steps loading and records what the list asks for. */
    private static class Controller implements WizardController {
        WizardViewGroup first, second;
        Map<String, String> submitted;
        List<Integer> requestedSteps = new ArrayList<>();
        int cancels;

        @Override public void preGoToStep(WizardListView listView, int newStep) { }
        @Override public Cancelable getViewForStep(WizardListView listView, int step) {
            requestedSteps.add(step);
            // Steps beyond 1 get no group, so the list stays loading and receives a Cancelable
            // that only counts its calls; this lets a test see a dropped request.
            WizardViewGroup group = step == 0 ? first : step == 1 ? second : null;
            if (group == null) return () -> cancels++;
            listView.addViewForStep(group, step);
            return null;
        }
        @Override public boolean hasMoreSteps(int step) { return true; }
        @Override public void onFinishWizard() { }
        @Override public void onSubmitGroup(WizardViewGroup group) { submitted = group.getValues(); }
        @Override public View getWizardStickyButtonView() { return null; }
        @Override public Button getWizardStickyButton() { return null; }
        @Override public TextView getWizardStickyButtonTextView() { return null; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new WizardListView(activity);
    }

    /**
     * Setting the controller triggers the request for step 0, so first must be assigned before it.
     */
    private void start(WizardViewGroup group) {
        controller.first = group;
        list.setController(controller);
    }

    @Test
    public void mandatoryTextIsInvalidUntilFilledAndEmailMustBeAnAddress() {
        WizardViewGroup group = new WizardViewGroup.Builder(activity, list)
                .addEditText("customer[email]", null, "E-Mail", "E-Mail", "email", true)
                .addEditText("customer[phone]", null, "Telefon", "Telefon", "phone", false)
                .build();
        // The mandatory email is empty at first, so the group is invalid; a value that is not an
        // address keeps it invalid, and only a real address makes it valid while the optional
        // phone stays empty.
        assertFalse(group.isValid());

        HashMap<String, String> values = new HashMap<>();
        values.put("customer[email]", "no-address");
        group.setValues(values);
        assertFalse(group.isValid());

        values.put("customer[email]", "kunde@example.org");
        group.setValues(values);
        assertTrue(group.isValid());
    }

    @Test
    public void pickingARowOfASoleSingleListSubmitsTheGroupAndAsksForTheNextStep() {
        List<Pair<String, String>> services = Arrays.asList(new Pair<>("3", "Haarschnitt"), new Pair<>("7", "Farbe"));
        WizardViewGroup group = new WizardViewGroup.Builder(activity, list)
                .addListSingle("service_id", "Leistung", "Leistung", true, null, services, "list")
                .build();
        start(group);
        assertFalse(group.isValid());

        // Rows are found by their value as tag. A click in a sole mandatory list submits at once,
        // so the controller sees service_id 7 and a request for step 1 after step 0.
        group.findViewWithTag("7").performClick();

        assertEquals("7", controller.submitted.get("service_id"));
        assertEquals(Arrays.asList(0, 1), controller.requestedSteps);
    }

    @Test
    public void twoListsInOneGroupGetTheOkButtonAndASoleListDoesNot() {
        List<Pair<String, String>> options = Arrays.asList(new Pair<>("1", "Eins"), new Pair<>("2", "Zwei"));
        WizardViewGroup two = new WizardViewGroup.Builder(activity, list)
                .addListSingle("resource_id", "Mitarbeiter", "Mitarbeiter", false, null, options, "list")
                .addListSingle("service_id", "Leistung", "Leistung", false, "2", options, "list")
                .build();
        WizardViewGroup sole = new WizardViewGroup.Builder(activity, list)
                .addListSingle("service_id", "Leistung", "Leistung", true, null, options, "list")
                .build();

        // With two lists in one group, a click cannot submit on its own, so the OK button is
        // visible; a lone list submits on the click and hides the button.
        assertEquals(View.VISIBLE, two.findViewById(R.id.btn_submit).getVisibility());
        assertEquals(View.GONE, sole.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void theFreeTextRowTakesItsValueFromTheDialogAndCancelKeepsTheStep() {
        List<Pair<String, String>> options = Arrays.asList(new Pair<>("1", "Eine Person"), new Pair<>("other", "Andere Anzahl"));
        // The trailing arguments tie the row with value other to a free-text entry.
        WizardViewGroup group = new WizardViewGroup.Builder(activity, list)
                .addListSingle("required_capacity", "Personen", "Personen", true, null, options, "list", new String("other"), "Anzahl", "integer")
                .setIcon(Fontawesome.IconValue.fa_group).build();
        start(group);

        // Shown before any count is chosen.
        group.collapse();
        ArrayList<View> shown = new ArrayList<>();
        group.findViewsWithText(shown, activity.getString(R.string.libwizard_nothing_selected), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        group.expand();

        // Picking 1 submits and asks for step 1. The other row then opens the dialog, and
        // cancelling it must keep the value 1 and add no further step request.
        group.findViewWithTag("1").performClick();
        group.findViewWithTag("other").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", group.getValues().get("required_capacity"));
        assertEquals(Arrays.asList(0, 1), controller.requestedSteps);

        // The second time, the dialog gets 4 and OK, which submits the group with that count in
        // place of the row's value other.
        group.findViewWithTag("other").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("4");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the dialog button posts, before the submitted values are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("4", controller.submitted.get("required_capacity"));
    }

    @Test
    public void emailAndNameFreeTextGetTheTextKeyboard() {
        for (String type : Arrays.asList("email", "name")) {
            AlertDialog dialog = DialogFactory.buildFreeTextInputDialog(activity, "Angabe", "Hinweis", type, null);
            int inputType = ((EditText) shadowOf(dialog).getView()).getInputType();
            // Only the class bits, taken with TYPE_MASK_CLASS, are checked; any variation bits may
            // differ between the two types.
            assertEquals(InputType.TYPE_CLASS_TEXT, inputType & InputType.TYPE_MASK_CLASS);
        }
    }

    @Test
    public void theLoadingViewFitsUnderATallCardAndGoesWhenTheStepFailsOrIsLeft() {
        // Counts the loading view's onDraw calls; the one-element array lets the anonymous
        // subclass change the count.
        final int[] draws = {0};
        list.setLoadingView(new View(activity) {
            @Override protected void onDraw(Canvas canvas) { draws[0]++; }
        });
        List<Pair<String, String>> options = Arrays.asList(new Pair<>("1", "Eins"), new Pair<>("2", "Zwei"));
        controller.second = new WizardViewGroup.Builder(activity, list)
                .addListSingle("resource_id", "Mitarbeiter", "Mitarbeiter", true, null, options, "list").setIcon(Fontawesome.IconValue.fa_male).build();
        WizardViewGroup first = new WizardViewGroup.Builder(activity, list)
                .addListSingle("service_id", "Leistung", "Leistung", true, null, options, "list").setIcon(Fontawesome.IconValue.fa_briefcase).build();
        start(first);
        // A pick in step 0 and then one in step 1 makes the list request step 2, which the
        // controller leaves loading.
        first.findViewWithTag("2").performClick();
        controller.second.findViewWithTag("2").performClick();
        assertEquals(Arrays.asList(0, 1, 2), controller.requestedSteps);

        // A list no taller than the last card leaves no room for the loading view.
        layOutAndDraw(10);
        assertEquals(0, draws[0]);
        // At 5000 pixels there is room below the last card, so the loading view is drawn once.
        layOutAndDraw(5000);
        assertEquals(1, draws[0]);

        // After a network error the loading view is no longer drawn, so the count stays at 1.
        list.handleNetworkError();
        layOutAndDraw(5000);
        assertEquals(1, draws[0]);

        // Going back to the first card while step 2 loads again drops that request.
        controller.second.findViewWithTag("1").performClick();
        // Picking again in step 1 requests step 2 again, and the loading view is drawn once more.
        layOutAndDraw(5000);
        assertEquals(2, draws[0]);
        int cancels = controller.cancels;
        // The pending Cancelable must run exactly once, and the loading view must then stay
        // undrawn.
        first.goToStep(0);
        assertEquals(cancels + 1, controller.cancels);
        layOutAndDraw(5000);
        assertEquals(2, draws[0]);
    }

    /**
     * Measures and lays out the list with exact specs, 480 wide and the given height, and then
     * draws it, so each call gives the loading view one chance to draw.
     */
    private void layOutAndDraw(int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        list.draw(new Canvas());
    }
}
