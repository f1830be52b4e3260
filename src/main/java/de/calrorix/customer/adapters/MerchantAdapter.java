/*
 * Backs a list of favourite merchants with swipe-to-dismiss and undo. removeMerchant removes the
 * merchant from favourites in the backend and puts a DeletedMerchant placeholder in the same slot.
 * getItemViewType reports the placeholder as its own type, so getView shows an undo row whose
 * button calls restoreMerchant, which adds the merchant back to favourites and back in place. push
 * keeps one pushed merchant at the top and replaces it on later pushes until set clears the flag.
 * The adapter also reports a fixed first-row height and one shared view shown while a row is being
 * dismissed.
 */
package de.calrorix.customer.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import de.calrorix.customer.R;
import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Merchant;
import de.calrorix.customer.backend.models.Merchants;
import de.calrorix.customer.interfaces.ParallaxAdapter;
import de.calrorix.customer.interfaces.SwipeDismissAdapter;
import de.calrorix.customer.views.DeletedMerchant;
import de.calrorix.customer.views.MerchantView;

import java.util.List;

public class MerchantAdapter extends BaseAdapter implements ParallaxAdapter, SwipeDismissAdapter {

    public static final int NORMAL_MERCHANT = 0;

    public static final int DELETED_MERCHANT = 1;

    private Context ctx;
    private Merchants data = new Merchants();
    /**
     * True once push has put a merchant at index 0, so the next push replaces that entry instead
     * of adding another; set resets it.
     */
    private boolean pushedSth = false;

    /**
     * Inflated once in the constructor and returned for every position and swipe direction.
     */
    private View deleteView;

    private int deleted = -1;

    public MerchantAdapter(Context ctx) {
        this.ctx = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deleteView = inflater.inflate(R.layout.delete_confirmation, null);
    }

    @Override
    public int getFirstRowHeight() {
        // Converts 82 dp to pixels for the current screen density, e.g. 164 px at a density of
        // 2.0; the undo row also uses this height.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82, ctx.getResources().getDisplayMetrics());
    }

    public Merchants getData() {
        return data;
    }

    /**
     * A null list is ignored. The existing collection is cleared and refilled instead of replaced,
     * so an object obtained earlier from getData sees the new contents.
     */
    public void set(List<Merchant> merchants) {
        if (merchants != null) {
            if (data == null) {
                data = new Merchants();
            }
            data.clear();
            data.addAll(merchants);
            pushedSth = false;
            notifyDataSetChanged();
        }
    }

    public void add(Merchants merchants) {
        if (merchants != null) {
            if (data == null) {
                data = merchants;
            }
            data.addAll(merchants);
            notifyDataSetChanged();
        }
    }

    /**
     * Starting from 5 rows, the first push gives 6. A second push removes whatever is at index 0
     * before inserting, so the count stays at 6.
     */
    public void push(Merchant merchant) {
        if (!pushedSth) {
            data.add(0, merchant);
        } else {
            data.remove(0);
            data.add(0, merchant);
        }
        pushedSth = true;
        notifyDataSetChanged();
    }

    public void setTopOfList(Merchant merchant) {
        // Matches by id ignoring case and removes only the first match. The break also stops the
        // for-each from going on over the list it just changed. The merchant is then put at index
        // 0 whether or not a match was found.
        for (Merchant m : data) {
            if (merchant.getId().equalsIgnoreCase(m.getId())) {
                data.remove(m);
                break;
            }
        }
        data.add(0, merchant);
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
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        View result = null;
        int type = getItemViewType(i);
        switch (type) {
            case NORMAL_MERCHANT:
                if (convertView == null) {
                    // Built in code rather than inflated. Recycled views of this type are always
                    // MerchantView because the list pools views by type.
                    convertView = new MerchantView(viewGroup.getContext(), null);
                }
                Merchant m = data.get(i);
                ((MerchantView) convertView).setMerchant(m);
                convertView.setTag(m);
                result = convertView;
                break;
            case DELETED_MERCHANT:
                // The undo row is inflated fresh on each call, with convertView not reused, and
                // its height is fixed to the first-row height.
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.undo_textview, null);
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getFirstRowHeight()));

                Button undo =
                        (Button) result.findViewById(R.id.undo_favorite_delete_button);
                // The listener captures position i at bind time, and restoreMerchant uses it as
                // the data index.
                undo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restoreMerchant(i);
                    }
                });

                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean isDismissable(int pos) {
        return true;
    }

    @Override
    public View getDismissView(int pos, boolean isLeft) {
        return deleteView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position) instanceof DeletedMerchant ? DELETED_MERCHANT : NORMAL_MERCHANT;
    }

    public void removeMerchant(int pos) {
        Merchant m = data.get(pos);
        data.remove(pos);
        // Removing a placeholder drops the row for good without a backend call. Removing a real
        // merchant takes it out of favourites and leaves a placeholder at the same position.
        if (m instanceof DeletedMerchant) {
            //is a deleted Merchant already, won't add again to list
            notifyDataSetChanged();
        } else {
            Backend.removeFromFavorites(ctx, m);
            data.add(pos, new DeletedMerchant(m));
            notifyDataSetChanged();
        }
    }

    public void restoreMerchant(int pos) {
        Merchant m = data.get(pos);
        // Only placeholders are restored; for any other element at pos the list stays unchanged.
        if (m instanceof DeletedMerchant) {
            data.remove(pos);
            //was Undone so add merchant (not delete Merchant) again to list
            Backend.addToFavorites(this.ctx, ((DeletedMerchant) m).getParent());
            data.add(pos, ((DeletedMerchant) m).getParent());
            notifyDataSetChanged();
        }
    }
}
