/*
 * Shows the customer's appointments on two cards, open ones and accepted ones, each grouped under
 * day headers. On view creation it first reads the last stored appointment page in the background
 * and shows it at once if present, then always asks the network for a fresh page through
 * AppointmentPageListener. Both paths split the list the same way and rebuild the cards through
 * setAppointmentCard. The wasLoaded flag is shared between them, so the content slides in and the
 * progress indicator hides only once per load. The detail screen can return a result that forces a
 * full reload.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import de.calrorix.customer.R;
import de.calrorix.customer.activities.MainActivity;
import de.calrorix.customer.backend.Cache;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.customer.backend.requests.AppointmentListRequest;
import de.calrorix.customer.helpers.IntentFactory;
import de.calrorix.customer.views.AppointmentView;
import de.calrorix.library.ui.helpers.DateHelpers;
import de.calrorix.library.ui.views.CardView;
import de.calrorix.library.ui.views.GroupView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.inject.InjectView;

public class AppointmentListFragment extends SpicedFragment {
    /**
     * Request code for the detail screen, checked in onActivityResult to tell its result apart
     * from others.
     */
    private static final int REQUEST_APPOINTMENT_DETAIL = 1;

    @InjectView(R.id.card_open_appointments) private CardView cardOpenAppointments;
    @InjectView(R.id.empty_hint) private View emptyHint;
    @InjectView(R.id.empty_action) private View emptyAction;
    @InjectView(R.id.card_accepted_appointments) private CardView acceptedAppointmentsCard;

    /**
     * True once appointments are on screen for the current view; the network listener uses it to
     * skip a second slide-in, and it is reset on view creation and on reload.
     */
    private boolean wasLoaded = false;

    /**
     * Each AppointmentView carries its Appointment as its tag, so one shared listener can open the
     * detail screen for whichever row was tapped.
     */
    private View.OnClickListener appointmentClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(IntentFactory.appointmentDetailIntent(getActivity(), (Appointment) v.getTag(), AppointmentListFragment.this), REQUEST_APPOINTMENT_DETAIL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view starts empty, so a load from the previous view must not count as shown.
        wasLoaded = false;
        return inflater.inflate(R.layout.fragment_appointments, container, false);
    }

    /**
     * Applies this section's colors and title as soon as the fragment is attached.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateColor();
    }

    /**
     * Hidden fragments do not get attach calls again, so the colors and title are reapplied each
     * time this one is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateColor();
        }
    }

    @Override
    public void updateColor() {
        fadeToColor(getResources().getColor(R.color.section_appointments), getResources().getColor(R.color.section_appointments_accent));
        setAlpha(1);

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar bar = getActivity().getActionBar();
            if (bar != null) {
                bar.setTitle(R.string.drawer_appointment_list);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loadPage(1);
            }
        });

        // Loading starts here because the injected views are only available once the view exists.
        loadFromCache();
    }

    /**
     * Rebuilds one card from the given appointments; clearing first keeps the cached result and
     * the later network result from stacking. Appointments are grouped only with their direct
     * neighbour, so order is kept: days A, A, B give two groups, but A, B, A give three.
     */
    private void setAppointmentCard(CardView targetCard, Appointment.Appointments appointments) {
        targetCard.getContainer().removeAllViews();

        if (appointments.size() == 0) {
            targetCard.setVisibility(View.GONE);
        } else {
            targetCard.setVisibility(View.VISIBLE);
            ViewGroup container = targetCard.getContainer();

            // iterate through appointments and group them by date
            GroupView group = null;
            DateTime time = null;
            for (Appointment appointment : appointments) {
                // A new group starts whenever the start-of-day in the merchant's time zone
                // changes. The first appointment always starts one, because time is still null.
                DateTime day = appointment.getDatetime().withZone(DateTimeZone.forID(appointment.getMerchant_profile().getTime_zone())).withTimeAtStartOfDay();
                if (!day.equals(time)) {
                    if (group != null) {
                        container.addView(group);
                    }
                    group = new GroupView(getActivity());
                    group.setHeader(DateHelpers.formatDateVerbose(appointment.getDatetime(), appointment.getMerchant_profile().getTime_zone()));
                    time = day;
                }
                AppointmentView appointmentView = new AppointmentView(getActivity(), appointment);
                appointmentView.setTag(appointment);
                appointmentView.setOnClickListener(appointmentClickedListener);
                group.getContainer().addView(appointmentView);
            }
            // A group is added only when the next day starts, so the last one is added after the
            // loop; it is never null here since the list is not empty.
            if (group != null) {
                container.addView(group);
            }
        }
    }

    @Override
    public void hideContent() {
        View v = getView();
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showContent() {
        View v = getView();
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void animateContentIn() {
        animateContentIn(null);
    }

    @Override
    public void animateContentIn(Animation.AnimationListener listener) {
        if (getView() != null) {
            AnimationSet set = new AnimationSet(true);
            if (listener != null) {
                set.setAnimationListener(listener);
            }

            set.setInterpolator(new DecelerateInterpolator());
            Animation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
            trans.setDuration(400);
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(400);

            set.addAnimation(trans);
            set.addAnimation(alpha);

            getView().startAnimation(set);
            // Made visible right after the animation starts, since hideContent left the view
            // invisible.
            getView().setVisibility(View.VISIBLE);
        }
    }

    private void loadFromNetwork() {
        executeCached(new AppointmentListRequest(getActivity()), new AppointmentPageListener(getActivity()));
    }

    /**
     * Drops the shown state so the network listener hides the progress and animates the fresh list
     * in.
     */
    private void reload() {
        wasLoaded = false;
        showProgress();
        hideContent();
        loadFromNetwork();
    }

    private void loadFromCache() {
        // Content stays hidden until either the cached or the network result arrives.
        hideContent();

        new AsyncTask<Void, Void, Appointment.AppointmentPage>() {
            @Override
            protected Appointment.AppointmentPage doInBackground(Void... params) {
                // The cache key comes from a fresh list request, so it matches the key the network
                // request stores under.
                return (Appointment.AppointmentPage) Cache.getFromCache(getActivity(), new AppointmentListRequest(getActivity()).createCacheKey().toString());
            }

            @Override
            protected void onPostExecute(Appointment.AppointmentPage cached) {
                // As with the network result, a lookup that ends after the fragment was detached
                // is ignored.
                if (getActivity() == null) {
                    return;
                }
                // A cached page is shown at once and marked loaded, so the later network result
                // only swaps the cards without a second animation; without a cache the progress
                // shows until the network answers.
                if (cached != null) {
                    Appointment.Appointments openAppointments = new Appointment.Appointments();
                    Appointment.Appointments acceptedAppointments = new Appointment.Appointments();
                    for (Appointment app : cached.getAppointments()) {
                        // Appointments with no accepted value are open and true are accepted;
                        // those with false appear on neither card.
                        if (app.getAccepted() == null) {
                            openAppointments.add(app);
                        } else if (app.getAccepted()) {
                            acceptedAppointments.add(app);
                        }
                    }

                    setAppointmentCard(cardOpenAppointments, openAppointments);
                    setAppointmentCard(acceptedAppointmentsCard, acceptedAppointments);

                    emptyHint.setVisibility(openAppointments.isEmpty() && acceptedAppointments.isEmpty() ? View.VISIBLE : View.GONE);

                    hideProgress();
                    animateContentIn();

                    wasLoaded = true;
                } else {
                    hideContent();
                    showProgress();
                    wasLoaded = false;
                }
                // Runs in both branches, so stored data is always refreshed from the network.
                loadFromNetwork();
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the reload result of the detail screen triggers a refresh; every other result goes
        // to the base handling.
        if (requestCode == REQUEST_APPOINTMENT_DETAIL && resultCode == AppointmentDetailFragment.RESULT_RELOAD) {
            reload();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //########
    //########    Listeners
    //########

    public class AppointmentPageListener extends ErrorHandlingRequestListener<Appointment.AppointmentPage> {
        /**
         * Builds the same open and accepted split as the cache path and shows it; results that
         * arrive after the fragment was detached are ignored.
         */
        private AppointmentPageListener(Activity ctx) {
            super(ctx);
        }

        @Override
        public void handleRequestSuccess(Appointment.AppointmentPage appointmentPage) {
            if (getActivity() != null) {
                Appointment.Appointments openAppointments = new Appointment.Appointments();
                Appointment.Appointments acceptedAppointments = new Appointment.Appointments();
                for (Appointment app : appointmentPage.getAppointments()) {
                    if (app.getAccepted() == null) {
                        openAppointments.add(app);
                    } else if (app.getAccepted()) {
                        acceptedAppointments.add(app);
                    }
                }

                setAppointmentCard(cardOpenAppointments, openAppointments);
                setAppointmentCard(acceptedAppointmentsCard, acceptedAppointments);
                emptyHint.setVisibility(openAppointments.isEmpty() && acceptedAppointments.isEmpty() ? View.VISIBLE : View.GONE);

                // Animates and hides progress only when nothing was shown yet, as after a cache
                // miss or a reload.
                if (!wasLoaded) {
                    animateContentIn();
                    hideProgress();
                }


                wasLoaded = true;
            }
        }
    }
}
