/*
 * Shows a chat-like conversation from a list of events in reverse order, so list position 0 maps
 * to the last element of the data. addEvent inserts at index 0, which puts the new event at the
 * bottom of the list. getItemViewType sorts each event into one of three row kinds: customer
 * message on the right, merchant message on the left, or other event. getView inflates the
 * matching layout and fills in text, date, error marker and progress indicator, with times
 * formatted in the merchant time zone given to the constructor.
 */
package de.calrorix.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.Event;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.helpers.DateHelpers;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends BaseAdapter {
    private static final int TYPE_EVENT = 0;
    private static final int TYPE_MESSAGE_LEFT = 1;
    private static final int TYPE_MESSAGE_RIGHT = 2;
    private Context ctx;
    private Event.Events data = new Event.Events();
    private String merchantTimeZone;

    public EventAdapter(Context ctx, String merchantTimeZone) {
        this.ctx = ctx;
        this.merchantTimeZone = merchantTimeZone;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Reversed index: with 4 events, position 0 reads data index 3 and position 3 reads index
        // 0.
        return data.get(data.size() - 1 - i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Because getViewTypeCount and getItemViewType let the list keep separate pools per type,
        // a non-null recycled view already has the layout for this type.
        int type = getItemViewType(i);
        if (view == null) {
            switch (type) {
                case TYPE_EVENT:
                    view = LayoutInflater.from(ctx)
                            .inflate(R.layout.list_item_chat_event, null, false);
                    break;
                case TYPE_MESSAGE_LEFT:
                    view = LayoutInflater.from(ctx)
                            .inflate(R.layout.list_item_chat_left, null, false);
                    break;
                case TYPE_MESSAGE_RIGHT:
                     view = LayoutInflater.from(ctx)
                            .inflate(R.layout.list_item_chat_right, null, false);
                    // The error icon is set only when the right-side layout is inflated, and
                    // recycled views keep it.
                    if (view != null){
                        TextView tvError = (TextView) view.findViewById(R.id.textError);
                        Fontawesome.setIcon(tvError, Fontawesome.IconValue.fa_exclamation_circle);
                    }
                    break;
            }
        }
        TextView tvText = (TextView) view.findViewById(R.id.text1);
        TextView tvDate = (TextView) view.findViewById(R.id.text2);

        Event evt = data.get(data.size() - 1 - i);
        // Only layouts without a text2 view take this branch; the date goes in front of the
        // content, followed by a line break.
        if (tvDate == null) {
            // NOT A MESSAGE ITEM
            tvText.setText(
                    DateHelpers.formatDateWithTimeVerbose(evt.getCreated_at(), merchantTimeZone)
                            + ":\r\n" + evt.getContent()
            );
        } else {
            tvText.setText(evt.getContent());
            tvDate.setText(DateHelpers.formatDateWithTime(evt.getCreated_at(), merchantTimeZone));
        }

        View error = view.findViewById(R.id.textError);
        // Layouts without an error or progress view skip these steps. Where the views exist,
        // visibility is set on every bind so a recycled row does not show the previous event's
        // state.
        if (error != null)
            error.setVisibility(evt.hasError()?View.VISIBLE:View.GONE);
        View progress = view.findViewById(R.id.progress);
        if (progress != null)
            progress.setVisibility(evt.isSending()?View.VISIBLE:View.GONE);


        view.setTag(evt);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Event evt = data.get(data.size() - 1 - position);
        // Checking for a null sender flag first keeps the Boolean from being unboxed while null. A
        // null flag or a non-message type leads to a plain event row.
        if (evt.getSent_by_customer() != null &&
                evt.getSent_by_customer() &&
                evt.getType_is_message() ) {
            // sent by me
            return TYPE_MESSAGE_RIGHT;
        } else if (evt.getSent_by_customer() != null &&
                evt.getType_is_message() &&
                !evt.getSent_by_customer() ){
            // sent by merchant
            return TYPE_MESSAGE_LEFT;
        } else {
            // some event
            return TYPE_EVENT;
        }
    }


    public void addEvent(Event event) {
        // Inserted at data index 0, which is the last list position because of the reversed
        // mapping.
        data.add(0, event);
        notifyDataSetChanged();
    }

    public void setEvents(Event.Events events) {
        data = events;
        notifyDataSetChanged();
    }

    public void remove(Event event) {
        data.remove(event);
        notifyDataSetChanged();
    }

    /**
     * Walks the data in stored order, so the result runs opposite to the order shown on screen.
     */
    public List<Event> getErrorEvents() {
        // collect all errorneous events
        List<Event> result = new ArrayList<Event>();
        for (Event e : this.data) {
            if (e.hasError()) {
                result.add(e);
            }
        }
        return result;
    }

}
