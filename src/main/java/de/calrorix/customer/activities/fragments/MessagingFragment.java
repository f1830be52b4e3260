/*
 * Shows a chat with one merchant and lets the customer send messages to it. The merchant comes
 * from the arguments, or else from a detail request, and it must be set before init runs. init
 * wires the send button, adapter and title, then loads the history merged with failed messages
 * stored on disk under "errorMessages". Each send adds the event to the adapter as sending, and a
 * create request then marks it sent or errored. A push event on the EventBus reloads the history,
 * and onDestroy writes the adapter's error events back to disk under the merchant id.
 */
package de.calrorix.customer.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;
import de.calrorix.customer.R;
import de.calrorix.customer.adapters.EventAdapter;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.ErrorHandlingRequestListener;
import de.calrorix.customer.backend.events.MessagePushEvent;
import de.calrorix.customer.backend.models.Event;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.requests.CreateEventRequest;
import de.calrorix.customer.backend.requests.EventRequest;
import de.calrorix.customer.backend.requests.MerchantDetailRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import roboguice.inject.InjectView;

public class MessagingFragment extends SpicedFragment {

    public static final String EXTRA_MERCHANT = "extra_merchant";
    public static final String EXTRA_MERCHANT_ID = "extra_merchant_id";
    @InjectView(R.id.list)
    private ListView listView;
    @InjectView(R.id.edit_text)
    private EditText etMessage;
    @InjectView(R.id.btn_send)
    private View btnSend;

    private EventAdapter adapter;
    private Merchant merchant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy, so push events can arrive before the merchant or
        // adapter exist, which is why onEvent has a guard.
        EventBus.getDefault().register(this);
    }

    public void onEvent(MessagePushEvent event) {
        // The merchant may still be loading
        if (merchant == null || adapter == null) {
            return;
        }

        // Passes the adapter's current error events so that EventListener merges them into the
        // fresh list and failed messages stay visible after a reload.
        execute(new EventRequest(getActivity(), merchant.getId()), new EventListener(adapter.getErrorEvents()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messaging, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A full Merchant lets init run at once; with only an id, init waits until
        // MerchantListener receives the merchant. Arguments are assumed to be present.
        if (getArguments().containsKey(EXTRA_MERCHANT)) {
            merchant = (Merchant) getArguments().getSerializable(EXTRA_MERCHANT);
            init();
        } else {
            String merchantID = getArguments().getString(EXTRA_MERCHANT_ID);
            execute(new MerchantDetailRequest(getActivity(), merchantID), new MerchantListener());
        }
    }

    /**
     * Needs merchant to be non-null, since it reads the merchant's time zone, name and id.
     */
    private void init() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        adapter = new EventAdapter(getActivity(), merchant.getTime_zone());
        listView.setAdapter(adapter);

        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.chat_with) + " " + merchant.getName());
            }
        }

        // The stored map is keyed by merchant id and holds the failed events for each merchant;
        // when nothing is stored it is null and no merge happens.
        HashMap<String, List<Event>> errorMessages = (HashMap<String, List<Event>>) Backend.readFromDisk(getActivity(), "errorMessages");
        List<Event> merchantErrorMessages = null;
        if (errorMessages != null) {
            merchantErrorMessages = errorMessages.get(merchant.getId());
        }

        execute(new EventRequest(getActivity(), merchant.getId()), new EventListener(merchantErrorMessages));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The event is taken from the row's tag rather than from the position, and only
                // events flagged with an error are removed and sent again.
                Event event = (Event) view.getTag();
                if (event != null && event.hasError()) {
                    // Remove item from adapter
                    adapter.remove(event);
                    // Resend
                    sendMessage(event);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Saves only once init has run. The map is read first so that entries for other merchants
        // are kept, and this merchant's entry is replaced with the current error list.
        if(merchant != null && adapter != null && adapter.getErrorEvents() != null){
            HashMap<String, List<Event>> errorMessages = (HashMap<String, List<Event>>) Backend.readFromDisk(getActivity(), "errorMessages");
            if(errorMessages == null){
                errorMessages = new HashMap<>();
            }
            errorMessages.put(merchant.getId(), adapter.getErrorEvents());
            Backend.storeOnDisk(getActivity(), "errorMessages", errorMessages);
        }
        super.onDestroy();
    }

    private void sendMessage() {
        // Input that is empty or only whitespace is ignored; otherwise the trimmed text is sent
        // and the field is cleared.
        if (etMessage.getText().toString().trim().length() == 0) {
            return;
        }

        Event event = new Event();
        event.setSent_by_customer(true);
        event.setType_is_message(true);
        event.setMerchant_profile_id(merchant.getId());
        event.setContent(etMessage.getText().toString().trim());
        etMessage.setText("");

        sendMessage(event);
    }

    /**
     * Used for both new messages and resends. The flags are reset and created_at is set to now in
     * the merchant's time zone, so a resent message moves to the current time. The event is added
     * to the adapter before the request, so it shows at once as sending.
     */
    private void sendMessage(Event event) {
        event.setSending(true);
        event.setHasError(false);
        event.setCreated_at(DateTime.now(DateTimeZone.forID(merchant.getTime_zone())));

        adapter.addEvent(event);

        execute(new CreateEventRequest(getActivity(), event), new CreateEventListener(event));
    }

    private class MerchantListener extends ErrorHandlingRequestListener<Merchant> {
        public MerchantListener(){
            super(getActivity());
        }

        @Override
        public void handleRequestSuccess(Merchant merchant) {
            MessagingFragment.this.merchant = merchant;
            init();
        }
    }

    private class EventListener extends ErrorHandlingRequestListener<Event.Events> {

        List<Event> errorEvents;

        public EventListener(List<Event> errorEvents){
            super(getActivity());

            this.errorEvents = errorEvents;
        }

        @Override
        public void handleRequestSuccess(Event.Events events) {
            if(errorEvents != null){
                events.addAll(errorEvents);
                // The comparator is negated, so the newest event comes first: an event at 10:05
                // sorts before one at 10:00. Sorting happens only when error events were merged
                // in; otherwise the server's order is kept.
                Collections.sort(events, new Comparator<Event>() {
                    @Override
                    public int compare(Event lhs, Event rhs) {
                        return -lhs.getCreated_at().compareTo(rhs.getCreated_at());
                    }
                });
            }
            adapter.setEvents(events);
        }
    }

    private class CreateEventListener extends ErrorHandlingRequestListener<Event> {

        private Event event;

        public CreateEventListener(Event event) {
            super(getActivity());

            this.event = event;
        }

        @Override
        public void handleRequestSuccess(Event resultEvent) {
            // This is the same Event object the adapter holds, so changing its flags and notifying
            // the adapter redraws its row.
            event.setSending(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean handleRequestFailure(SpiceException error) {
            event.setSending(false);
            // The errored row stays in the list, and tapping it triggers a resend through the item
            // click listener in init.
            event.setHasError(true);
            adapter.notifyDataSetChanged();

            return true;
        }
    }
}
