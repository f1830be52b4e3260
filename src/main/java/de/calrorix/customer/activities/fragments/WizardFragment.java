/*
 * Runs a merchant's booking wizard. It fetches a wizard description from a URL and hands the input
 * groups to the list view one step at a time. When the steps run past the known groups, it submits
 * the collected values or shows a summary, and a created appointment ends the flow. userValues
 * starts from the "wizard" preferences and grows through onSubmitGroup. getViewForStep either
 * builds a group's view or starts a WizardListener request, and each successful response is merged
 * into currentWizard before getViewForStep is called again for the same step. preGoToStep trims
 * later groups and resets the summary flags when the user moves back.
 */
package de.calrorix.customer.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.KissmetricsController;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.DynamicPojo;
import de.calrorix.customer.backend.models.InputGroup;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Wizard;
import de.calrorix.customer.backend.requests.WizardRequest;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.interfaces.ProgressCallbacks;
import de.calrorix.customer.views.MerchantView;
import de.calrorix.wizard.library.interfaces.Cancelable;
import de.calrorix.wizard.library.interfaces.HandleNetworkError;
import de.calrorix.wizard.library.interfaces.WizardController;
import de.calrorix.wizard.library.views.SummaryWizardView;
import de.calrorix.wizard.library.views.WizardListView;
import de.calrorix.wizard.library.views.WizardViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import roboguice.inject.InjectView;

/**
 * Serves both as the controller the list view calls back into and as the owner of the progress
 * overlay for every request. The controller is only attached after the first response arrives, so
 * controller callbacks can rely on currentWizard being set.
 */
public class WizardFragment extends SpicedFragment implements WizardController, ProgressCallbacks {

    @InjectView(R.id.layout_progress)
    private View progress;

    @InjectView(R.id.wizard)
    private WizardListView wizardListView;

    @InjectView(R.id.sticky_button)
    private Button stickyButton;

    @InjectView(R.id.sticky_button_view)
    private View stickyButtonView;

    @InjectView(R.id.sticky_button_textview)
    private TextView stickyButtonTextView;

    @InjectView(R.id.btn_book_now)
    private View btnBookSticky;

    private Merchant merchant = null;
    /**
     * Stays null until the first successful response. Later non-final responses are merged into
     * this object rather than replacing it.
     */
    private Wizard currentWizard = null;

    /**
     * Holds values keyed by submit parameter name, seeded from stored preferences. Group values
     * merged in later overwrite earlier entries with the same key.
     */
    private HashMap<String, String> userValues = new HashMap<String, String>();

    /**
     * Holds the last step index passed to preGoToStep, starting at -1, and is compared with the
     * next request to detect backward navigation.
     */
    private int lastRequestedStep = -1;

    /**
     * displaySummary is set once the server returns no more groups but does return a submit URL.
     * displayedSummary records that the summary view was already added, so the next call past the
     * end finishes the wizard.
     */
    private boolean displayedSummary = false;
    private boolean displaySummary = false;

    /**
     * These one-shot flags make each booking-flow tracking event fire at most once per fragment
     * instance.
     */
    private boolean serviceStepFinished = false;
    private boolean whenStepFinished = false;
    private boolean whoStepFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wizard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out = false;

        // Cancel ends the host activity with RESULT_OK, exactly as the back key does.
        if (item.getItemId() == R.id.action_cancel) {
            returnIntentOk();
            out = true;

        } else {
            out = super.onOptionsItemSelected(item);

        }

        return out;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests the options menu so that onCreateOptionsMenu adds the cancel action.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * On view created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the customer values that onFinishWizard saved after an earlier booking, so
        // their fields can be prefilled.
        SharedPreferences prefs = getActivity().getSharedPreferences("wizard", Context.MODE_PRIVATE);
        Map<String, ?> allValues = prefs.getAll();

        for (String key : allValues.keySet()) {
            userValues.put(key, prefs.getString(key, ""));
        }

        progress.setVisibility(View.GONE);
        String wizardURL = null;

        // The merchant argument is mandatory, and without it the fragment throws rather than
        // rendering an empty wizard.
        if (getArguments() == null || !getArguments().containsKey("extra:merchant")) {
            throw new IllegalArgumentException("WizardActivity: EXTRA_MERCHANT not set!");
        } else {
            merchant = (Merchant) getArguments().getSerializable("extra:merchant");
        }

        MerchantView headerView = new MerchantView(getActivity(), merchant);
        headerView.enableDefaultPadding();
        wizardListView.setHeaderView(headerView);

        wizardURL = merchant.getAppointment_wizard_url();

        // An explicit wizard URL argument overrides the merchant's default wizard URL.
        if (getArguments().containsKey("extra:wizard:url")) {
            wizardURL = getArguments().getString("extra:wizard:url");
        }

        KissmetricsController.getInstance().sendBookingFlowStarted();

        // Sends the initial request with step -1. Its success branch stores the wizard and
        // attaches this fragment as controller.
        execute(new WizardRequest(getActivity(), "get", wizardURL, null), new WizardListener());

        showProgress();
    }

    @Override
    public View getWizardStickyButtonView() {
        return stickyButtonView;
    }

    @Override
    public Button getWizardStickyButton() {
        return stickyButton;
    }

    @Override
    public TextView getWizardStickyButtonTextView() {
        return stickyButtonTextView;
    }

    /**
     * Pre go to step.
     */
    @Override
    public void preGoToStep(WizardListView wizardListView, int newStep) {

        // Going back drops every group after newStep so that resubmitting that step fetches the
        // later groups afresh. Example: with 5 groups, lastRequestedStep 4 and newStep 1, indices
        // 4, 3 and 2 are removed, leaving 0 and 1.
        if (newStep < lastRequestedStep) {
            /* Remove the steps after the new step */
            for (int i = currentWizard.getNext_input_groups().size() - 1; i > newStep; i--) {
                currentWizard.getNext_input_groups().remove(i);
            }

            btnBookSticky.setVisibility(View.GONE);
            currentWizard.setAppointment_created(false);

            displaySummary = false;
            displayedSummary = false;

            this.wizardListView.removeAllBottomMargins();

            // Clears the final submit URL so that a stale final submission cannot be reused after
            // the earlier answers change.
            currentWizard.setSubmit_url(null);

        }

        lastRequestedStep = newStep;
    }

    /**
     * Returns true only when it actually sent the event, which lets getViewForStep send at most
     * one step event per call.
     */
    private boolean sendServiceStepKissmetricTrackingEvent() {
        boolean out = false;

        if (userValues.get("service_id") != null && !serviceStepFinished) {
            serviceStepFinished = true;
            out = true;

            KissmetricsController.getInstance().sendBookingFlowServiceFinished();
        }

        return out;
    }

    private boolean sendWhenStepKissmetricTrackingEvent() {
        boolean out = false;

        // Reaching the date step also marks the service step as finished, so the who-step gate can
        // open even if the service event never fired.
        if (userValues.get("datetime") != null && !whenStepFinished) {
            whenStepFinished = true;
            out = true;

            if (!serviceStepFinished) {
                serviceStepFinished = true;
            }

            KissmetricsController.getInstance().sendBookingFlowWhenFinished();
        }

        return out;
    }

    private boolean sendWhoStepKissmetricTrackingEvent() {
        boolean out = false;

        // The who event needs an email and both earlier steps marked finished.
        if (userValues.get("customer[email]") != null && !whoStepFinished && serviceStepFinished && whenStepFinished) {
            whoStepFinished = true;
            out = true;

            KissmetricsController.getInstance().sendBookingFlowWhoFinished();
        }

        return out;
    }

    /**
     * Get view for step.
     */
    @Override
    public Cancelable getViewForStep(WizardListView wizardListView, int currentStepIndex) {
        // Returns the listener only when a submit request was started, so the caller can cancel
        // it. Every other path returns null.
        WizardListener out = null;
        boolean kmEvent = sendServiceStepKissmetricTrackingEvent();

        if (!kmEvent) {
            kmEvent = sendWhenStepKissmetricTrackingEvent();
        }

        // An index inside the known groups renders that group. An index at or past the end means
        // the last group is complete, so the code either submits or shows the summary.
        if (currentStepIndex < currentWizard.getNext_input_groups().size()) {
            InputGroup group = currentWizard.getNext_input_groups().get(currentStepIndex);

            WizardViewGroup view = group.createViewGroup(getActivity(), this.wizardListView, this, false, merchant);

            // When a group contains an input type the app cannot render, a deprecation dialog is
            // shown and no view is added for the step.
            if (group.getHasUnknownInput()) {
                /* App wants to display a field it doesn't know */
                DialogFactory.buildAppDeprecatedDialog(getActivity()).show();
            } else {
                // Only keys starting with "customer" are prefilled, such as "customer[email]"
                // restored from preferences. Service and date choices are not carried into the
                // view.
                HashMap<String, String> customerValues = new HashMap<String, String>();

                for (String userValue : userValues.keySet()) {
                    if (userValue.startsWith("customer")) {
                        customerValues.put(userValue, userValues.get(userValue));
                    }
                }

                view.setValues(customerValues);
                this.wizardListView.addViewForStep(view, currentStepIndex);

                // Every group except the last known one gets forceNext. With 3 groups, steps 0 and
                // 1 get it and step 2 does not.
                if (currentStepIndex < currentWizard.getNext_input_groups().size() - 1) {
                    view.forceNext();
                }

                view.postCreate();
                displayedSummary = false;
                displaySummary = false;
                btnBookSticky.setVisibility(View.GONE);
            }
        } else {
            if (!kmEvent) {
                sendWhoStepKissmetricTrackingEvent();
            }

            // The last known group carries the submit method, URL and parameters for the request
            // that fetches what comes next.
            InputGroup group = currentWizard.getNext_input_groups().get(currentStepIndex - 1);
            Map<String, String> submitParameters = group.getSubmit_parameters();
            Map<String, String> requestParameters = new HashMap<String, String>();

            // "completed_parameters" always keeps the server's value. Every other key takes the
            // user's value when one exists and otherwise the server default. Example: server
            // {service_id:"a", completed_parameters:"b"} with user service_id "c" becomes
            // {service_id:"c", completed_parameters:"b"}.
            for (String submitParameter : submitParameters.keySet()) {
                if (submitParameter.equals("completed_parameters")) {
                    requestParameters.put(submitParameter, submitParameters.get(submitParameter));
                } else if (userValues.containsKey(submitParameter)) {
                    requestParameters.put(submitParameter, userValues.get(submitParameter));
                } else {
                    requestParameters.put(submitParameter, submitParameters.get(submitParameter));
                }
            }

            if (!displaySummary) {
                /* Submit */
                displayedSummary = false;
                // The listener remembers this step index, so the response can render the step that
                // had no group yet.
                out = new WizardListener(currentStepIndex);
                execute(new WizardRequest(getActivity(), group.getSubmit_method(), group.getSubmit_url(), requestParameters), out);

                showProgress();
            } else {

                // The first call past the end adds the summary view and shows the booking button.
                // The next call, with the summary already shown, finishes the wizard.
                if (!displayedSummary) {
                    forceHideKeyboard();
                    displayedSummary = true;

                    /* Show Summary */
                    WizardViewGroup view = null;
                    this.wizardListView.setAllowOverScroll(false);

                    SummaryWizardView.Builder summaryBuilder = new SummaryWizardView.Builder(getActivity(), wizardListView);

                    if (merchant.getWizard_hint_text() != null) {
                        summaryBuilder.setHintText(merchant.getWizard_hint_text(), merchant.getName(), getActivity().getResources().getString(R.string.libwizard_infos_of_shop));
                    }

                    summaryBuilder.setText(getText(R.string.wizard_finish_text));
                    summaryBuilder.setAgbText(Html.fromHtml(getString(R.string.wizard_agb)));

                    view = summaryBuilder.build();

                    wizardListView.addViewForStep(view, currentStepIndex);

                    btnBookSticky.setVisibility(View.VISIBLE);

                    // The sticky booking button is the only way to send the final submission from
                    // the summary.
                    btnBookSticky.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitWizard();
                        }
                    });
                } else {
                    wizardListView.finishWizard();
                }

            }
        }
        return out;
    }

    /**
     * Hides the soft keyboard only when the focused view is an EditText, so the summary is not
     * covered when it appears.
     */
    private void forceHideKeyboard() {

        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
            /* Hide keyboard */
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void submitWizard() {
        // Uses the wizard's top-level submit data, replaced by each response, and merges it with
        // user values by the same rules as a group submission.
        Map<String, String> submitParameters = currentWizard.getSubmit_parameters();
        Map<String, String> requestParameters = new HashMap<String, String>();

        for (String submitParameter : submitParameters.keySet()) {
            if (submitParameter.equals("completed_parameters")) {
                requestParameters.put(submitParameter, submitParameters.get(submitParameter));
            } else if (userValues.containsKey(submitParameter)) {
                requestParameters.put(submitParameter, userValues.get(submitParameter));
            } else {
                requestParameters.put(submitParameter, submitParameters.get(submitParameter));
            }
        }

        // Step -2 marks the final booking request. Its response is expected to report
        // appointment_created.
        WizardListener out = new WizardListener(-2);
        execute(new WizardRequest(getActivity(), currentWizard.getSubmit_method(), currentWizard.getSubmit_url(), requestParameters), out);

        showProgress();
    }

    /**
     * Has more steps.
     */
    @Override
    public boolean hasMoreSteps(int currentStepIndex) {
        // Ignores the index, so steps stay available until the server reports a created
        // appointment.
        return !currentWizard.isAppointment_created();
    }

    /**
     * On finish wizard.
     */
    @Override
    public void onFinishWizard() {
        SharedPreferences prefs = getActivity().getSharedPreferences("wizard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Only customer values are persisted, so service and date choices are not reused for
        // another booking, nor is an uploaded attachment (its id belongs to this booking).
        for (String userValue : userValues.keySet()) {
            if (userValue.startsWith("customer") && !userValue.equals("customer_attachments")) {
                editor.putString(userValue, userValues.get(userValue));
            }
        }

        // Commits synchronously so the values are stored before the activity is left below.
        editor.commit();


        /* Show appointment detail */
        startActivity(
                IntentFactory.appointmentDetailIntent(
                        getActivity(),
                        currentWizard.getAppointment(),
                        getActionBarColors()));

        /* For managing favorites */
        Backend.addToFavorites(getActivity(), merchant);

        // Records the booking, then closes this activity with RESULT_OK while the appointment
        // detail screen opens on top.
        Backend.setUserHasBookedAppointment(getActivity());

        returnIntentOk();

    }

    /**
     * On submit group.
     */
    @Override
    public void onSubmitGroup(WizardViewGroup group) {
        // Merges the submitted group's values, overwriting keys already present.
        userValues.putAll(group.getValues());
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back key and ends the activity with RESULT_OK instead of stepping back
        // through the wizard.
        returnIntentOk();
        return true;
    }

    private void returnIntentOk() {
        getActivity().setResult(Activity.RESULT_OK, new Intent());
        getActivity().finish();
    }

    /**
     * Step is -1 for the initial load, -2 for the final booking, and otherwise the index to render
     * when the response arrives. Once canceled, both the success and failure callbacks ignore the
     * response.
     */
    private class WizardListener extends ErrorHandlingRequestListener<Wizard> implements Cancelable {

        private int step;
        private boolean isCanceled = false;

        public WizardListener(int step) {
            super(getActivity());

            this.isCanceled = false;
            this.step = step;
        }

        public WizardListener() {
            this(-1);
        }

        /**
         * Handle request failure.
         */
        @Override
        public boolean handleRequestFailure(SpiceException spiceException) {
            boolean out = false;

            // A canceled request reports its failure as handled without touching the UI.
            if (isCanceled) {
                out = true;
            } else {
                hideProgress();

                if (spiceException.getCause() instanceof HttpClientErrorException) {
                    HttpClientErrorException httpClientErrorException = (HttpClientErrorException) spiceException.getCause();

                    // A 400 response carries field errors. The body is parsed as a wrapped wizard,
                    // the error keys of the appointment are marked on the view, and a dialog is
                    // shown. If parsing throws, the exception is printed and generic handling runs
                    // instead.
                    if (httpClientErrorException.getStatusCode() == HttpStatus.BAD_REQUEST) {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.registerModule(new JodaModule());

                        try {
                            Wizard wizard = mapper.readValue(httpClientErrorException.getResponseBodyAsString(), Wizard.Wrapper.class).getWizard();
                            Appointment appointment = wizard.getAppointment();

                            List<String> fields = new ArrayList<String>();

                            if (appointment.getErrors() != null) {
                                DynamicPojo<de.calrorix.customer.backend.models.Error> errors = appointment.getErrors();

                                for (String field : errors.keySet()) {
                                    fields.add(field);
                                }
                            }

                            wizardListView.setErrors(fields);
                            DialogFactory.buildWizardErrorDialog(getActivity()).show();

                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (wizardListView instanceof HandleNetworkError) {
                        wizardListView.handleNetworkError();
                    }
                }


                // Falls back to the base listener's handling, and its return value says whether
                // the failure was handled.
                out = super.handleRequestFailure(spiceException);
            }

            return out;
        }

        /**
         * Handle request success.
         */
        @Override
        public void handleRequestSuccess(Wizard result) {
            if (!isCanceled) {
                // A created appointment ends the flow on any step, including the initial load.
                if (result.isAppointment_created()) {
                    KissmetricsController.getInstance().sendBookingFlowAppointmentBooked();

                    /* We do not need the progress! */
                    hideProgress();

                    currentWizard = result;
                    onFinishWizard();
                } else {
                    // The first response becomes the wizard, and attaching the controller lets the
                    // list view start calling back into this fragment.
                    if (currentWizard == null) {
                        currentWizard = result;
                        wizardListView.setController(WizardFragment.this);
                    } else {
                        // Receiving an empty group list together with a submit URL means all input
                        // has been collected.
                        if (result.getNext_input_groups() != null && result.getNext_input_groups().isEmpty() && result.getSubmit_url() != null) {
                            /* No further input groups but a submit URL: show the summary */
                            displaySummary = true;
                        }

                        // A null group list is not supported and stops the flow with an exception
                        // after hiding the progress.
                        if (result.getNext_input_groups() == null) {
                            hideProgress();
                            throw new RuntimeException("NotImplemented Yet");
                        }

                        /* Append results */
                        currentWizard.getNext_input_groups().addAll(result.getNext_input_groups());

                        // Groups are appended to the list, but the appointment and the submit
                        // details are replaced by the latest response.
                        currentWizard.setAppointment(result.getAppointment());
                        currentWizard.setAppointment_created(result.isAppointment_created());
                        currentWizard.setSubmit_method(result.getSubmit_method());
                        currentWizard.setSubmit_parameters(result.getSubmit_parameters());
                        currentWizard.setSubmit_url(result.getSubmit_url());

                        // A newly arrived "customer_payment" group at this step is skipped by
                        // jumping to the next step. Example: step 3 with group 3 of id
                        // "customer_payment" calls goToStep(4). Any other group is rendered
                        // directly.
                        if (step < currentWizard.getNext_input_groups().size() && currentWizard.getNext_input_groups().get(step).getId().equals("customer_payment")) {
                            wizardListView.goToStep(step + 1);
                        } else {
                            getViewForStep(wizardListView, step);
                        }
                    }

                    // The progress overlay is hidden here unless the current step reports that it
                    // manages the progress itself.
                    if (!wizardListView.currentStepManageProgress()) {
                        hideProgress();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            isCanceled = true;
            // Its response is ignored, so it hides no progress: the user went back or on.
            hideProgress();
        }
    }
}
