/*
 * Supplies list rows for appointments. setData swaps in a new collection and refreshes the list.
 * getView fills each row with the merchant's name, the appointment time in the merchant's time
 * zone, and a relative time. Each row view carries its Appointment as its tag.
 */
package de.calrorix.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.library.ui.helpers.DateHelpers;

public class AppointmentAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Starts as an empty collection, so getCount returns 0 before setData is first called.
     */
    private Appointment.Appointments data = new Appointment.Appointments();

    public AppointmentAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void setData(Appointment.Appointments data) {
        // The caller's collection is stored by reference, so changes made to it later appear at
        // the next refresh.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is, and only a null view leads to inflation. The parent
        // is passed with attachToRoot false, so the row gets layout parameters from the list
        // without being added to it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_appointment, viewGroup, false);
        }

        TextView text1 = (TextView) view.findViewById(R.id.text1);
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        TextView text3 = (TextView) view.findViewById(R.id.text3);

        Appointment app = data.get(i);

        text1.setText(app.getMerchant_profile().getName());
        String time_zone = app.getMerchant_profile().getTime_zone();
        text2.setText(DateHelpers.formatDateWithTimeVerbose(app.getDatetime(), time_zone));
        text3.setText(DateHelpers.formatDateRelative(app.getDatetime()));

        view.setTag(app);

        return view;
    }
}
