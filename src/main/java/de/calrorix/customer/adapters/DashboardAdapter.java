/*
 * Builds the dashboard list: two fixed button rows, a feedback header, then one row per feedback,
 * with the first one in a larger layout that has thumbs-up and thumbs-down buttons. Positions 0 to
 * 2 are fixed and feedback starts at offset 3, so getCount, getItem and getView all shift
 * positions by that offset. Both thumb buttons report clicks to the listener given to the
 * constructor, which can read a DashboardButtonTag holding the button kind and row position.
 * setData and both remove methods change the data without calling notifyDataSetChanged.
 */
package de.calrorix.customer.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.Feedback;
import de.calrorix.library.ui.Fontawesome;
import de.calrorix.library.ui.FontawesomeDrawable;

public class DashboardAdapter extends BaseAdapter {

    /**
     * Number of rows before the first feedback: the search button, the appointments button and the
     * feedback header.
     */
    private final int dataPositionOffset = 3;
    private Context ctx;
    private LayoutInflater inflater = null;
    private Feedback.Feedbacks data = new Feedback.Feedbacks();
    /**
     * One listener is shared by every positive and negative button, and it tells them apart
     * through the DashboardButtonTag set on each.
     */
    private View.OnClickListener internalButtonsListener = null;

    public DashboardAdapter(Context ctx, View.OnClickListener internalButtonsListener) {
        this.ctx = ctx;
        this.internalButtonsListener = internalButtonsListener;
        this.inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(Feedback.Feedbacks data) {
        this.data = data;
    }

    /**
     * Takes a data index, not a list position; for the large feedback row at position 3 the data
     * index is 0.
     */
    public Feedback remove(int i) {
        return data.remove(i);
    }

    public void remove(Feedback feedback) {
        data.remove(feedback);
    }

    @Override
    public int getCount() {
        // With no feedback only the two button rows are counted, so the header is left out; with
        // two feedbacks the count is 2 + 3 = 5.
        return this.data.isEmpty() ? 2 : this.data.size() + dataPositionOffset;
    }

    @Override
    public Object getItem(int position) {
        // The button and header rows, and all rows when there is no feedback, return no item.
        // Feedback rows map to data index position - 3.
        return this.data.isEmpty() || position < dataPositionOffset ? null : this.data.get(position - dataPositionOffset);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches by position: 0 is the search button, 1 is the appointments button, 2 is the
        // header, 3 is the first feedback in large form, and 4 onward are small feedback rows,
        // e.g. position 5 shows data index 2. Every call inflates a fresh view and convertView is
        // not used.
        return position == 0 ? createSearchButtonView(this.inflater) : position == 1 ? createAppointmentsButtonView(this.inflater) : position == 2 ? createFeedbackHeaderView(this.ctx, this.inflater, position) : position == dataPositionOffset ? createLargeFeedbackView(this.ctx, this.inflater, position, data.get(position - dataPositionOffset)) : createFeedbackView(this.ctx, this.inflater, position, this.data.get(position - dataPositionOffset));
    }


    private View createSearchButtonView(LayoutInflater inflater) {
        // Inflated with no parent, so the inflater applies no layout parameters from the list to
        // the row's root.
        View view = inflater.inflate(R.layout.list_item_dashboard_button, null);
        TextView button = (TextView) view.findViewById(R.id.button);

        button.setText(R.string.dashboard_search);
        return view;
    }

    private View createAppointmentsButtonView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_item_dashboard_button, null);
        TextView button = (TextView) view.findViewById(R.id.button);

        button.setText(R.string.dashboard_appointment_list);
        return view;
    }

    private View createFeedbackHeaderView(Context ctx, LayoutInflater inflater, int position) {
        View view = inflater.inflate(R.layout.list_item_header, null);
        TextView title = (TextView) view.findViewById(R.id.title);

        title.setText(R.string.dialog_feeback_title);
        return view;
    }

    private View createLargeFeedbackView(Context ctx, LayoutInflater inflater, int position, Feedback feedback) {
        View view = inflater.inflate(R.layout.list_item_large_feedback, null);
        TextView title = (TextView) view.findViewById(R.id.title);

        title.setText(feedback.getMerchant_profile().getName());

        // The same orange, at 40 dp, is used for all four thumb icons.
        int orangeColor = ctx.getResources().getColor(R.color.feedback_orange);
        FontawesomeDrawable positiveSelectedDrawable = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_up).sizeDp(40).color(orangeColor);
        FontawesomeDrawable positiveUnSelectedDrawable = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_o_up).sizeDp(40).color(orangeColor);

        //Create the StateListDrawable and set the drawables
        StateListDrawable sld = new StateListDrawable();
        // The selected state is added first because StateListDrawable uses the first entry that
        // matches, and the empty state set matches every state. In the other order the filled icon
        // would never show.
        sld.addState(new int[]{android.R.attr.state_selected}, positiveSelectedDrawable);
        sld.addState(new int[]{}, positiveUnSelectedDrawable);

        ImageButton positiveButton = (ImageButton) view.findViewById(R.id.positiveButton);
        positiveButton.setImageDrawable(sld);
        // Stores the row position, not the data index; for this row it is always 3, since only
        // position 3 is built this way.
        positiveButton.setTag(new DashboardButtonTag(DashboardButtonType.POSITIVE, position));
        positiveButton.setOnClickListener(this.internalButtonsListener);

        FontawesomeDrawable negativeSelectedDrawable = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_down).sizeDp(40).color(orangeColor);
        FontawesomeDrawable negativeUnSelectedDrawable = new FontawesomeDrawable(ctx, Fontawesome.IconValue.fa_thumbs_o_down).sizeDp(40).color(orangeColor);

        //Create the StateListDrawable and set the drawables
        StateListDrawable negativesld = new StateListDrawable();
        // Same order as the positive drawable, for the same first-match reason.
        negativesld.addState(new int[]{android.R.attr.state_selected}, negativeSelectedDrawable);
        negativesld.addState(new int[]{}, negativeUnSelectedDrawable);

        ImageButton negativeButton = (ImageButton) view.findViewById(R.id.negativeButton);
        negativeButton.setImageDrawable(negativesld);
        negativeButton.setTag(new DashboardButtonTag(DashboardButtonType.NEGATIVE, position));
        negativeButton.setOnClickListener(this.internalButtonsListener);

        return view;
    }

    private View createFeedbackView(Context ctx, LayoutInflater inflater, int position, Feedback feedback) {
        View view = inflater.inflate(R.layout.list_item_feedback, null);
        TextView title = (TextView) view.findViewById(R.id.title);

        title.setText(feedback.getMerchant_profile().getName());
        return view;
    }

    public enum DashboardButtonType {
        POSITIVE,
        NEGATIVE
    }

    /**
     * A non-static inner class, so each tag also keeps a reference to the adapter that created it.
     */
    public class DashboardButtonTag {
        private DashboardButtonType buttonType;
        private int parentViewPosition;

        public DashboardButtonTag(DashboardButtonType type, int position) {
            this.buttonType = type;
            this.parentViewPosition = position;
        }

        public DashboardButtonType getButtonType() {
            return this.buttonType;
        }

        public int getParentViewPosition() {
            return this.parentViewPosition;
        }
    }
}
