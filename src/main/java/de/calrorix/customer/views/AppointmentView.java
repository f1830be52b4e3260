/*
 * List row for one appointment: the merchant name, a verbose date and time in the merchant's time
 * zone, a relative date, and the merchant logo loaded by Picasso. The row is filled once at
 * construction and also tells the divider drawer where its divider goes.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Appointment;
import de.calrorix.library.ui.dividable.Dividable;
import de.calrorix.library.ui.helpers.DateHelpers;

public class AppointmentView extends RelativeLayout implements Dividable {
    private ImageView ivLogo;
    private TextView text2;
    private TextView textMerchantName;
    private TextView text3;
    private Appointment appointment;

    public AppointmentView(final Context ctx, Appointment appointment) {
        super(ctx);
        // Stored before init because updateData reads it; the appointment and its merchant profile
        // must be non-null.
        this.appointment = appointment;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_appointment, this, true);
        textMerchantName = (TextView)findViewById(R.id.text1);
        text2 = (TextView)findViewById(R.id.text2);
        text3 = (TextView)findViewById(R.id.text3);
        ivLogo = (ImageView)findViewById(R.id.image1);
        updateData();
    }

    private void updateData() {
        textMerchantName.setText(appointment.getMerchant_profile().getName());
        text2.setText(DateHelpers.formatDateWithTimeVerbose(appointment.getDatetime(),appointment.getMerchant_profile().getTime_zone()));
        text3.setText(DateHelpers.formatDateRelative(appointment.getDatetime()));
        // Picasso loads the image asynchronously, so the logo can appear after the text.
        Picasso.with(getContext()).load(Backend.convertImageURL(appointment.getMerchant_profile().getLogo())).into(ivLogo);
    }

    @Override
    public int getDividerOffsetLeft(int padding) {
        // Starts the divider under the merchant name rather than the logo; for example, a name
        // left edge of 72 with padding 16 gives 88. This reads the layout position, so before the
        // first layout it is 0 plus padding.
        return textMerchantName.getLeft() + padding;
    }

    @Override
    public int getDividerOffsetRight(int padding) {
        return 0;
    }

    @Override
    public int getDividerOffsetTop(int padding) {
        return 0;
    }

    @Override
    public int getDividerOffsetBottom(int padding) {
        return 0;
    }

    @Override
    public boolean drawDivider() {
        return true;
    }
}
