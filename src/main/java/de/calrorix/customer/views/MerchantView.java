/*
 * Displays one merchant as a list row: name, address, joined category names, an optional distance
 * and a logo loaded by Picasso with a placeholder. setMerchant swaps the data and refreshes the
 * same row. The Dividable methods tell the surrounding divided layout to start each divider at the
 * name's left edge and always draw one.
 */
package de.calrorix.customer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.library.ui.dividable.Dividable;

import org.apache.commons.lang3.StringUtils;

public class MerchantView extends RelativeLayout implements Dividable {

    private Merchant merchant;
    private TextView tvName;
    private TextView tvAddress;
    private TextView tvCategory;
    private TextView tvDistance;
    private ImageView ivLogo;

    public MerchantView(Context context, Merchant merchant) {
        super(context);
        this.merchant = merchant;
        init();
    }

    public MerchantView(Context context, AttributeSet attrs, Merchant merchant) {
        super(context, attrs);
        this.merchant = merchant;
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.list_item_merchant, this, true);

        tvName = (TextView) findViewById(R.id.text1);
        tvAddress = (TextView) findViewById(R.id.text2);
        tvCategory = (TextView) findViewById(R.id.text3);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        tvDistance = (TextView) findViewById(R.id.text4);
        // Cleared here so that, when the merchant is null and updateDisplay changes nothing, the
        // distance field shows no text.
        tvDistance.setText("");

        updateDisplay();
    }

    private void updateDisplay() {
        // With a null merchant the row keeps whatever it showed before.
        if (merchant != null) {
            tvName.setText(merchant.getName());
            tvAddress.setText(merchant.getAddress());
            // Category names are joined with a comma and a space, so "Cafe" and "Bakery" become
            // "Cafe, Bakery".
            tvCategory.setText(StringUtils.join(merchant.getCategory_names(), ", "));

            // A negative distance means none is known and the field is hidden; 2.345 is shown as
            // "2.3 km", with the decimal separator of the default locale.
            if (merchant.getDistance_from_last_search() >= 0) {
                tvDistance.setText(String.format("%.1f km", merchant.getDistance_from_last_search()));
                tvDistance.setVisibility(VISIBLE);
            } else {
                tvDistance.setText("");
                tvDistance.setVisibility(GONE);
            }

            // Backend.convertImageURL first turns the logo value into a full URL; the placeholder
            // shows until the image has loaded.
            Picasso.with(getContext()).load(Backend.convertImageURL(merchant.getLogo())).placeholder(R.drawable.placeholder_merchant).into(ivLogo);
        }
    }

    @Override
    public int getDividerOffsetLeft(int designedOffset) {
        // Uses the name's current left position, so the result is only meaningful after layout;
        // with a designed offset of 8 and the name at 72 px, the divider starts at 80 px.
        return tvName.getLeft() + designedOffset;
    }

    @Override
    public int getDividerOffsetRight(int designedOffset) {
        return 0;
    }

    @Override
    public int getDividerOffsetTop(int designedOffset) {
        return 0;
    }

    @Override
    public int getDividerOffsetBottom(int designedOffset) {
        return 0;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
        updateDisplay();
    }

    @Override
    public boolean drawDivider() {
        return true;
    }

    /**
     * Adds the outer card padding on the left and right only, and sets top and bottom padding to
     * zero.
     */
    public void enableDefaultPadding() {
        setPadding(getResources().getDimensionPixelSize(R.dimen.padding_card_outer),
                   0,
                   getResources().getDimensionPixelSize(R.dimen.padding_card_outer),
                   0);

    }
}
