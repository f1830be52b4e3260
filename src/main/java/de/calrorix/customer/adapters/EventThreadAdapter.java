/*
 * Lists conversation threads, one row each, with merchant name, last event content, its date in
 * the merchant time zone, and the merchant logo loaded with Picasso. Rows whose last event is
 * unread show name and content in bold. setThreads replaces the threads and addAll appends to
 * them, and both refresh the list.
 */
package de.calrorix.customer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.EventThread;
import de.calrorix.library.ui.helpers.DateHelpers;

public class EventThreadAdapter extends BaseAdapter {
    private Context ctx;
    private EventThread.EventThreads threads = new EventThread.EventThreads();

    public EventThreadAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public Object getItem(int i) {
        return threads.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(ctx)
                    .inflate(de.calrorix.customer.R.layout.list_item_event_thread, null, false);
        }
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        TextView text3 = (TextView) view.findViewById(R.id.text3);
        ImageView logo = (ImageView) view.findViewById(R.id.iv_logo);

        // Each row view gets its EventThread as its tag, so a click handler can read the thread
        // from the view.
        EventThread etr = threads.get(i);

        text1.setText(etr.getMerchant_profile().getName());
        text2.setText(etr.getLast_event().getContent());
        text3.setText(
                DateHelpers.formatDate(etr.getLast_event().getCreated_at(),
                        etr.getMerchant_profile().getTime_zone())
        );

        view.setTag(etr);
        // Picasso loads the logo asynchronously. Loading into the same ImageView of a recycled row
        // replaces the earlier request for that view, so a late image from a previous thread does
        // not land in this row.
        Picasso.with(this.ctx)
                .load(Backend.convertImageURL(etr.getMerchant_profile().getLogo()))
                .into(logo);

        // Both typefaces are set on every bind so a recycled row does not stay bold. This line and
        // the next give the same result: bold when unread, normal when read.
        text1.setTypeface(null, etr.getLast_event().isRead() ? Typeface.NORMAL : Typeface.BOLD);
        text2.setTypeface(null, !etr.getLast_event().isRead() ? Typeface.BOLD : Typeface.NORMAL);

        return view;
    }

    /**
     * This appends to the current threads, unlike setThreads, which replaces the list without
     * copying it.
     */
    public void addAll(EventThread.EventThreads threads) {
        this.threads.addAll(threads);
        notifyDataSetChanged();
    }

    public void setThreads(EventThread.EventThreads threads) {
        this.threads = threads;
        notifyDataSetChanged();
    }

}
