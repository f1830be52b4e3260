/*
 * Shows a single appointment: header icon and texts, date, a card of details and attachments, a
 * map pin, and buttons for accept, cancel, call, calendar, share and chat. The appointment arrives
 * in one of two ways. It is either serialized in the fragment arguments, or fetched by
 * AppointmentDetailRequest when only an ID is given, in which case AppointmentListener renders it.
 * setAppointment is the one place that renders data and wires buttons. It runs on first load and
 * again when accept or cancel return the updated appointment; those two also set RESULT_RELOAD on
 * the hosting activity. All six click listeners read the appointment field, and the buttons only
 * get listeners inside setAppointment, so that field is set before any click can arrive.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.ImagePreviewActivity;
import de.calrorix.customer.activities.dialogs.DialogFactory;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.models.Attachment;
import de.calrorix.customer.backend.models.KeyLabelValue;
import de.calrorix.customer.backend.models.KeyValue;
import de.calrorix.customer.backend.requests.AcceptAppointmentRequest;
import de.calrorix.customer.backend.requests.AppointmentDetailRequest;
import de.calrorix.customer.backend.requests.CancelAppointmentRequest;
import de.calrorix.customer.helpers.Helpers;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.MapRouteView;
import de.calrorix.customer.views.ParallaxScrollView;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.helpers.DateHelpers;
import de.calrorix.library.ui.views.CardView;
import de.calrorix.library.ui.views.KeyValueView;

import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

public class AppointmentDetailFragment extends SpicedFragment {

    /**
     * Argument key for a full Appointment stored as Serializable. It wins over
     * EXTRA_APPOINTMENT_ID when both are present.
     */
    public static final String EXTRA_APPOINTMENT = "extraAppointment";
    /**
     * Argument key for an appointment ID string. It is used to fetch the appointment only when no
     * full object was passed.
     */
    public static final String EXTRA_APPOINTMENT_ID = "extraAppointmentID";
    /**
     * Result code set on the hosting activity after a successful accept or cancel, so the screen
     * that opened this one knows to reload its appointment list.
     */
    public static final int RESULT_RELOAD = 1;

    @InjectView(R.id.tv_icon)
    private TextView tvIcon;

    @InjectView(R.id.tv_headline)
    private TextView tvHeadline;

    @InjectView(R.id.tv_subheadline)
    private TextView tvSubheadline;

    @InjectView(R.id.tv_datetime)
    private TextView dateTime;

    @InjectView(R.id.btn_accept_appointment)
    private TextView btnAccept;

    @InjectView(R.id.btn_cancel_appointment)
    private TextView btnCancel;

    @InjectView(R.id.parallax_view)
    private ParallaxScrollView mScrollView;

    @InjectView(R.id.map_route)
    private MapRouteView mMapView;

    @InjectView(R.id.btn_call)
    private ImageView btnCall;

    @InjectView(R.id.btn_calendar)
    private ImageView btnAddToCalendar;

    @InjectView(R.id.btn_share)
    private ImageView btnShare;

    @InjectView(R.id.btn_chat)
    private View btnChat;

    @InjectView(R.id.layout_details_container)
    private ViewGroup mDetailsContainer;

    /**
     * The appointment rendered last. It is set by setAppointment and read by every click listener
     * below.
     */
    private Appointment appointment;

    View.OnClickListener addToCalendarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Helpers.addToCalendar signals failure by returning false, which leads to a long
            // toast. This listener is only attached when the appointment has ICS data.
            boolean success = Helpers.addToCalendar(getActivity(), appointment.getIcs());
            if (!success) {
                Toast.makeText(getActivity(), R.string.error_adding_event_to_calendar, Toast.LENGTH_LONG).show();
            }
        }
    };

    View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(IntentFactory.callIntent(getActivity(), appointment.getMerchant_profile()));
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share_appointment format is filled in this order: merchant name, address,
            // verbose date in the merchant's time zone, then profile URL.
            startActivity(
                    IntentFactory.shareIntent(getActivity(), String.format(getString(R.string.share_appointment), appointment.getMerchant_profile().getName(),
                            appointment.getMerchant_profile().getAddress(),
                            DateHelpers.formatDateWithTimeVerbose(appointment.getDatetime(), appointment.getMerchant_profile().getTime_zone()),
                            appointment.getMerchant_profile().getProfile_url())));
        }
    };

    View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress is shown before the request goes out. AcceptCancelListener hides it again
            // on both success and failure.
            showProgress();
            execute(new AcceptAppointmentRequest(getActivity(),
                            appointment.getId()),
                    new AcceptCancelListener());
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling asks for confirmation first. Only the dialog's yes button dismisses it,
            // shows progress and sends CancelAppointmentRequest, with the same result listener
            // that accept uses.
            AlertDialog diag = DialogFactory.buildCancelAppointmentDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    showProgress();
                    execute(new CancelAppointmentRequest(getActivity(),
                                    appointment.getId()),
                            new AcceptCancelListener());
                }
            });
            diag.show();
        }
    };

    View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(IntentFactory.messagingIntent(getActivity(), appointment.getMerchant_profile()));
        }
    };

    /**
     * Handles the initial load by ID. On success it renders the appointment and animates the
     * hidden content in. On failure it hides progress and returns whatever the base class's error
     * handling returns.
     */
    private class AppointmentListener extends ErrorHandlingRequestListener<Appointment> {
        public AppointmentListener() {
            super(AppointmentDetailFragment.this.getActivity());
        }

        @Override
        public boolean handleRequestFailure(SpiceException ex) {
            hideProgress();
            return super.handleRequestFailure(ex);
        }

        @Override
        public void handleRequestSuccess(Appointment appointment) {
            setAppointment(appointment);
            animateContentIn();
            hideProgress();
        }
    }

    /**
     * Shared by accept and cancel. Both requests return the updated appointment, which is
     * re-rendered in place so the buttons reflect its new actions.
     */
    private class AcceptCancelListener extends ErrorHandlingRequestListener<Appointment> {
        public AcceptCancelListener() {
            super(AppointmentDetailFragment.this.getActivity());
        }

        @Override
        public boolean handleRequestFailure(SpiceException ex) {
            hideProgress();
            return super.handleRequestFailure(ex);
        }

        @Override
        public void handleRequestSuccess(Appointment appointment) {
            hideProgress();
            setAppointment(appointment);
            // reload all appointments
            getActivity().setResult(RESULT_RELOAD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_appointment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScrollView.setActionBarColors(this);
        mScrollView.setParallaxFactor(0.0f);

        mScrollView.updateActionBarAlpha();

        setColor(getResources().getColor(R.color.u_action_blue), getResources().getColor(R.color.u_action_blue));

        // Fails fast when the arguments are missing or carry neither key, so the code below can
        // rely on one of them. The message names EXTRA_APPOINTMENT, but EXTRA_APPOINTMENT_ID alone
        // also passes.
        if (null == getArguments() || (!getArguments().containsKey(EXTRA_APPOINTMENT) && !getArguments().containsKey(EXTRA_APPOINTMENT_ID))) {
            throw new IllegalArgumentException("EXTRA_APPOINTMENT not set!");
        }

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }

        // The map is initialised before any appointment is rendered, because setAppointment may
        // place a pin on it straight away.
        mMapView.initMap();

        // A passed appointment is rendered at once. Otherwise the content stays hidden behind
        // progress until AppointmentListener receives the fetched appointment.
        if (getArguments().containsKey(EXTRA_APPOINTMENT)) {
            setAppointment((Appointment) getArguments().getSerializable(AppointmentDetailFragment.EXTRA_APPOINTMENT));
        } else {
            showProgress();
            hideContent();

            execute(new AppointmentDetailRequest(getActivity(), getArguments().getString(EXTRA_APPOINTMENT_ID)), new AppointmentListener());
        }
    }

    /**
     * Can run more than once for the same view. Accept and cancel are hidden again before the
     * actions are re-read, the details container is cleared before a new card is added, and the
     * calendar and call buttons get their listeners replaced. When a has no details, the container
     * keeps whatever it showed before.
     */
    private void setAppointment(Appointment a) {
        appointment = a;

        tvHeadline.setText(a.getHeadline());
        tvSubheadline.setText(a.getSubheadline());

        // Icon choice works in two stages. With a null action flag the icon stays fa_times; when
        // the customer must act it is fa_exchange, and when not it is fa_info_circle. An accepted
        // appointment overrides this with fa_check if its time has passed, otherwise fa_calendar.
        // For example, accepted with a null datetime gives fa_calendar.
        Fontawesome.IconValue icon = Fontawesome.IconValue.fa_times;

        // ---------- ICONS ----------
        if (null != a.getAction_required_by_customer() && a.getAction_required_by_customer()) {
            icon = Fontawesome.IconValue.fa_exchange;
        } else if (null != a.getAction_required_by_customer() && !a.getAction_required_by_customer()) {
            icon = Fontawesome.IconValue.fa_info_circle;
        }

        if (null != a.getAccepted() && a.getAccepted()) {
            if (a.getDatetime() != null && a.getDatetime().isBeforeNow()) {
                icon = Fontawesome.IconValue.fa_check;
            } else {
                icon = Fontawesome.IconValue.fa_calendar;
            }
        }

        Fontawesome.setIcon(tvIcon, icon);
        // ---------- DATETIME ----------
        dateTime.setText(DateHelpers.formatDateWithTimeVerbose(a.getDatetime(), appointment.getMerchant_profile().getTime_zone(), true));

        mScrollView.updateActionBarAlpha();
        mScrollView.setStickyIndex(1);

        // ---------- DETAILS ----------
        CardView detailCard = new CardView(getActivity());
        detailCard.setHeaderText(R.string.details);

        if (a.getDetails() != null) {
            final List<KeyValueView> firstPrio = new LinkedList<KeyValueView>();
            final List<KeyValueView> secondPrio = new LinkedList<KeyValueView>();
            for (KeyValue kv : a.getDetails()) {
                // Importance exactly 100 puts a detail in the first group; any other value, higher
                // ones included, goes to the second group. Within each group the order of the
                // details list is kept.
                if (kv.getImportance() == 100) {
                    KeyValueView view = new KeyValueView(getActivity(), kv.getLabel(), kv.getValue());
                    firstPrio.add(view);
                } else {
                    KeyValueView view = new KeyValueView(getActivity(), kv.getLabel(), kv.getValue());
                    secondPrio.add(view);
                }
            }
            final List<KeyValueView> attachments = new LinkedList<>();
            if (a.getAttachments_info() != null) {
                // Attachments are only collected inside the details != null branch, so an
                // appointment without details shows no attachments either.
                for (final Attachment attachment : a.getAttachments_info()) {
                    KeyValueView view = new KeyValueView(getActivity(), attachment.getAttachment_label(), attachment.getFilename());
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_UP opens the preview and is reported as consumed. Every
                            // other action returns false and falls through to the view's own
                            // handling.
                            final int action = MotionEventCompat.getActionMasked(event);
                            boolean b = false;

                            switch (action) {
                                case MotionEvent.ACTION_UP:
                                    Intent i = new Intent(getActivity(), ImagePreviewActivity.class);
                                    // The cast requires Attachment to implement Parcelable;
                                    // otherwise it throws ClassCastException when the row is
                                    // touched.
                                    i.putExtra("extraAttachment", (Parcelable) attachment);
                                    getActivity().startActivity(i);
                                    b = true;
                                    break;
                            }
                            return b;
                        }
                    });
                    attachments.add(view);
                }
            }
            // Only the first view of each group gets the group's icon, which marks where the group
            // begins.
            setIcons(firstPrio, R.drawable.ic_action_important);
            setIcons(secondPrio, R.drawable.ic_action_not_important);
            setIcons(attachments, R.drawable.ic_action_attach);

            // A row gets a full-width divider only when it is the last of its group and the next
            // group is non-empty. So with first-priority rows and attachments but no
            // second-priority rows, no full-width divider is set.
            if (!firstPrio.isEmpty() && !secondPrio.isEmpty()) {
                firstPrio.get(firstPrio.size() - 1).setDividerFullWidth(true);
            }
            if (!secondPrio.isEmpty() && !attachments.isEmpty()) {
                secondPrio.get(secondPrio.size() - 1).setDividerFullWidth(true);
            }
            for (View v : firstPrio) {
                detailCard.getContainer().addView(v);
            }
            for (View v : secondPrio) {
                detailCard.getContainer().addView(v);
            }
            for (View v : attachments) {
                detailCard.getContainer().addView(v);
            }
            mDetailsContainer.removeAllViews();
            mDetailsContainer.addView(detailCard);
        }
        // ---------- MAP ----------
        if (a.getMerchant_profile().getLatitude() != 0.0 || a.getMerchant_profile().getLongitude() != 0.0) {
            mMapView.setPosition(a.getMerchant_profile().getName(), a.getMerchant_profile().getPosLatLng(),
                    a.getMerchant_profile().getName(), a.getMerchant_profile().getAddress());
        }

        // ---------- ACTIONS ----------
        btnAccept.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        // Only the keys "accept" and "cancel", matched in any case, make their button visible, and
        // the action's label becomes the button text. Other keys are ignored, and a repeated key
        // keeps the last label.
        if ((null != appointment.getActions()) && (!appointment.getActions().isEmpty())) {
            for (KeyLabelValue action : appointment.getActions()) {
                if ("accept".equalsIgnoreCase(action.getKey())) {
                    btnAccept.setVisibility(View.VISIBLE);
                    btnAccept.setText(action.getLabel());
                } else if ("cancel".equalsIgnoreCase(action.getKey())) {
                    btnCancel.setVisibility(View.VISIBLE);
                    btnCancel.setText(action.getLabel());
                }
            }
        }
        // Listeners are attached even when the buttons stay GONE. A GONE view cannot be clicked,
        // so visibility alone controls what is offered.
        btnCancel.setOnClickListener(cancelClickListener);
        btnAccept.setOnClickListener(acceptClickListener);

        // init click listeners
        if (null != appointment.getIcs()) {
            // A calendar entry needs ICS data. Without it the button shows the inactive image and
            // its listener is cleared, so a listener left from an earlier render cannot fire.
            btnAddToCalendar.setImageResource(R.drawable.round_calendar);
            btnAddToCalendar.setOnClickListener(addToCalendarListener);
        } else {
            btnAddToCalendar.setOnClickListener(null);
            btnAddToCalendar.setImageResource(R.drawable.round_calendar_inactive);
        }
        // Calling is offered only when the merchant has a phone number, using the same
        // active/inactive pattern as the calendar button.
        if (appointment.getMerchant_profile() != null && appointment.getMerchant_profile().getPhone_number() != null) {
            btnCall.setImageResource(R.drawable.round_phone);
            btnCall.setOnClickListener(callClickListener);
        } else {
            btnCall.setOnClickListener(null);
            btnCall.setImageResource(R.drawable.round_phone_inactive);
        }
        // Chat and share are wired on every render with no condition. Share reads the merchant
        // profile's name, address, time zone and URL when clicked.
        btnChat.setOnClickListener(chatClickListener);
        btnShare.setOnClickListener(shareClickListener);
        btnShare.setImageResource(R.drawable.round_share);
    }

    /**
     * Gives the list's first view the icon; an empty list is left unchanged.
     */
    public void setIcons(List<KeyValueView> keyvalueviews, int iconToBeSet) {
        if (!keyvalueviews.isEmpty()) {
            keyvalueviews.get(0).setIcon(iconToBeSet);
        }
    }
}
