/*
 * Binds a paged list of Discount entries to list rows, each showing company details, distance,
 * discount value, a favorite star and an activation label. Each row is inflated once in createView
 * with a ViewHolder kept in the view tag, and getView then refills it through bindView from the
 * item at that position. A last-known Location is read at construction and again after each page
 * is appended, and every row's distance is measured from that snapshot. Star taps go to the
 * OnStarClickListener set with setClickListener, and toggleStar flips the company's favorite flag
 * in the backing list without redrawing.
 */
package com.melvetra.pushcard.discount;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.utils.CircleBitmapUtils;
import com.melvetra.pushcard.utils.DistanceUtils;

import java.util.List;

public class DiscountAdapter extends PagingBaseAdapter<Discount> {

    /**
     * Caches the row's subviews found once in createView, so rebinding a recycled row needs no
     * findViewById lookups.
     */
    private class ViewHolder {
        ImageView logo;
        TextView title;
        TextView type;
        TextView city;
        TextView address;
        TextView distanceLabel;
        TextView activatedLabel;
        ImageView starImage;
        ImageView infoIcon;
        TextView valueText;
        ImageView nonValueImage;
        View starContainer;
    }

    private Context context;
    private OnStarClickListener listener;
    /**
     * Snapshot used by bindView for every distance label; it changes only in the constructor and
     * in addMoreItems, not as rows scroll.
     */
    private Location location;

    /**
     * Stores the caller's list object itself as the backing items, so clear and toggleStar act on
     * that same list.
     */
    public DiscountAdapter(Context context, List<Discount> items) {
        this.context = context;
        this.items = items;
        location = DistanceUtils.getLastKnownLocation(this.context);
    }

    @Override
    public Object getItem(int position) {
        return getDiscount(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Starts from red or grey by the company's favorite flag; BASE keeps that choice, VIP replaces
     * it with the filled red star, and any other level keeps the favorite-based icon. Example:
     * favorite false, level VIP gives the filled red star.
     */
    private static int getStarIcon(Discount item) {
        int icon = item.company.favorite
                ? R.mipmap.ic_star_small_red : R.mipmap.ic_star_small_grey;

        // A null level makes equals throw; the exception is caught and the favorite-based icon
        // from above is returned.
        try
        {
            if (item.level.equals(DiscountType.BASE)) {

                icon = item.company.favorite
                        ? R.mipmap.ic_star_small_red : R.mipmap.ic_star_small_grey;
            } else if (item.level.equals(DiscountType.VIP)) {
                icon = R.mipmap.ic_star_red_fill;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return icon;
    }

    public void setClickListener(OnStarClickListener listener) {
        this.listener = listener;
    }

    /**
     * Acts only when the list holds an equal item: the favorite flag is flipped on the passed
     * object and that object is written back at the last equal index. Nothing is notified, so
     * callers must call notifyDataSetChanged to redraw.
     */
    public void toggleStar(Discount discount) {
        if (items.contains(discount)) {
            discount.company.favorite = !discount.company.favorite;
            items.set(items.lastIndexOf(discount), discount);
        }
    }

    /**
     * Empties the backing list without notifying; getCount then returns 0.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Discount getDiscount(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row already holds its ViewHolder in the tag, so only new rows go through
        // createView.
        if (convertView == null) {
            view = createView(parent);
        } else
            view = convertView;

        bindView(position, view);

        return view;
    }

    public Discount getLastItem() {
        // Returns null for an empty list instead of throwing.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    private View createView(ViewGroup parent) {
        // attachToRoot is false because the list view attaches returned rows itself; bindView
        // depends on the tag set below.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.discount_list_item, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.logo = (ImageView) view.findViewById(R.id.discount_list_item_logo);

        holder.infoIcon = (ImageView) view.findViewById(R.id.infoIcon);
        holder.city = (TextView) view.findViewById(R.id.discount_list_item_city);
        holder.address = (TextView) view.findViewById(R.id.discount_list_item_address);
        holder.distanceLabel = (TextView) view.findViewById(R.id.label_distance);
        holder.title = (TextView) view.findViewById(R.id.discount_list_item_title);
        holder.type = (TextView) view.findViewById(R.id.discount_list_item_type);
        holder.nonValueImage = (ImageView) view.findViewById(R.id.discount_list_item_non_value);
        holder.starImage = (ImageView) view.findViewById(R.id.discount_list_item_star);
        holder.valueText = (TextView) view.findViewById(R.id.discount_list_item_value);
        holder.starContainer = view.findViewById(R.id.discount_list_item_star_container);
        holder.activatedLabel = (TextView) view.findViewById(R.id.discount_list_item_activated);

        view.setTag(holder);

        return view;
    }

    /**
     * Every visible field is set on every call, including hidden states, so nothing from a
     * recycled row's earlier item stays visible.
     */
    private void bindView(int position, final View view) {
        final Discount discount = items.get(position);
        Company item = discount.company;

        ViewHolder holder = (ViewHolder) view.getTag();

        if (TextUtils.isEmpty(item.city)) {
            holder.city.setVisibility(View.GONE);
        } else {
            holder.city.setVisibility(View.VISIBLE);
            holder.city.setText(item.city);
        }

        final boolean addressIsNotEmpty = !TextUtils.isEmpty(item.address);
        final boolean markNameIsNotEmpty = !TextUtils.isEmpty(item.markName);

        // Address only shows the address, mark name only shows the mark name, both show the mark
        // name, and neither hides the field.
        if (addressIsNotEmpty && !markNameIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(item.address);
        } else if (!addressIsNotEmpty && markNameIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(item.markName);
        } else if (addressIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(item.markName);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        DistanceUtils.showDistance(view.getContext(), location, item.geoPoint, holder.distanceLabel);

        holder.title.setText(item.title);
        holder.type.setText(getDiscountLabel(discount));

        if (item.logoBitmap != null)
            holder.logo.setImageBitmap(CircleBitmapUtils.toCircle(item.logoBitmap));
        else
            holder.logo.setImageDrawable(null);

        holder.starImage.setImageResource(getStarIcon(discount));

        if (discount.hasLevels()) {
            holder.valueText.setVisibility(View.VISIBLE);
            holder.nonValueImage.setVisibility(View.INVISIBLE);
            holder.valueText.setText(context.getString(R.string.discount_value, discount.value));
        } else {
            holder.valueText.setVisibility(View.INVISIBLE);
            holder.nonValueImage.setVisibility(View.VISIBLE);
        }

        // Whichever branch ran above, the value text now shows the value for the discount's own
        // level.
        holder.valueText.setText(context.getString(R.string.discount_value, discount.getValue(discount.level)));

        // A new listener is attached on each bind so a recycled row reports its current discount;
        // listener is read at click time, so a later setClickListener still applies.
        holder.starContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStarClick(discount);
                }
            }
        });

        // BEARER wins over FIX in the company's discount levels. With FIX, the value text becomes
        // that level's value with a percent sign, for example 15 becomes "15%".
        if (item.discount.levels.containsKey(DiscountType.BEARER)) {
            holder.infoIcon.setVisibility(View.VISIBLE);
            holder.valueText.setVisibility(View.INVISIBLE);
            holder.type.setVisibility(View.GONE);
        } else if (item.discount.levels.containsKey(DiscountType.FIX)) {
            holder.infoIcon.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.VISIBLE);
            holder.valueText.setText(String.format("%s%%", item.discount.levels.get(DiscountType.FIX).value));
            holder.type.setVisibility(View.GONE);
        } else {
            holder.infoIcon.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.VISIBLE);
        }

        // The label is shown only under a subscription without full access whose activated
        // companies include this company id; it is hidden first so a recycled row never keeps it.
        if (PushCardApplication.currentSubscription != null
                && !PushCardApplication.currentSubscription.getFullAccess()) {

            holder.activatedLabel.setVisibility(View.GONE);

            for (Company company : PushCardApplication.currentSubscription.getActivatedCompanies()) {

                if (item.companyId.equals(company.companyId))
                    holder.activatedLabel.setVisibility(View.VISIBLE);
            }
        } else
            holder.activatedLabel.setVisibility(View.GONE);
    }

    /**
     * Returns discount string by discount level.
     *
     * @param discount discount item
     * @return discount percentage string
     */
    private String getDiscountLabel(Discount discount) {
        // Falls back to the "none" text; BASE without levels also ends here. For BASE with levels
        // the VIP value is formatted in, using the timeout variant when the company is a favorite.
        String result = context.getString(R.string.discount_none);

        if (DiscountType.VIP.equals(discount.level))
            result = context.getString(R.string.discount_vip);

        else if (DiscountType.BASE.equals(discount.level)
                && discount.hasLevels())
            result = discount.company.favorite
                    ? context.getString(R.string.discount_base_timeout, discount.getValue(DiscountType.VIP))
                    : context.getString(R.string.discount_base, discount.getValue(DiscountType.VIP));

        return result;
    }

    @Override
    public void addMoreItems(List<Discount> list) {
        super.addMoreItems(list);
        // Location is re-read after the new page is appended, so rows bound from now on measure
        // distance from a fresh position.
        location = DistanceUtils.getLastKnownLocation(context);
    }

    /**
     * Receives the discount of the row whose star container was tapped.
     */
    public interface OnStarClickListener {
        void onStarClick(Discount discount);
    }
}
