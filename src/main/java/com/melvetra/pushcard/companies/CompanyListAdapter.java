/*
 * Shows a list of Company objects as reusable list rows for a paging list view. createItemView
 * inflates a row once and stores a ViewHolder in its tag. bindItemView refills that row on every
 * getView with city, address, distance, logo, star, activation badge and discount value, using
 * both the company and the application's current subscription. The adapter keeps the list
 * reference it is given, so toggleFavorite, clear and removeItem change the caller's list.
 * setItems and removeItem refresh the view themselves, while toggleFavorite and clear leave
 * notifyDataSetChanged to the caller.
 */
package com.melvetra.pushcard.companies;

import android.content.Context;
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

public class CompanyListAdapter extends PagingBaseAdapter<Company> {

    /**
     * Read only in bindItemView, so a change shows on the next bind or notifyDataSetChanged.
     * INVISIBLE keeps the star's space in the row.
     */
    public boolean hideStar = false;
    private Context context;
    /**
     * Only picks the distance source in bindItemView: true computes it from company.geoPoint,
     * false shows the stored company.distance.
     */
    private boolean useAltLogo;

    public interface OnStarClickListener {
        void onStarClicked(Company company);
    }

    /**
     * Delegates to getItemAt, so the list view's own lookups get the same clamping to the last
     * item.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * May stay null; the row click handler checks before calling it.
     */
    private OnStarClickListener starClickListener;

    public CompanyListAdapter(Context context, List<Company> items) {
        super();
        this.context = context;
        this.items = items;
    }

    public void setUseAltLogo(boolean useAltLogo) {
        this.useAltLogo = useAltLogo;
    }

    public void setStarClickListener(OnStarClickListener listener) {
        this.starClickListener = listener;
    }

    /**
     * contains and lastIndexOf go by Company.equals. The flag is flipped on the passed object,
     * which is then written over the last equal element, replacing any distinct but equal instance
     * there. If the company is not in the list, nothing changes, not even the flag. There is no
     * redraw here, so callers follow with notifyDataSetChanged.
     */
    public void toggleFavorite(Company company) {
        if (items.contains(company)) {
            company.favorite = !company.favorite;
            items.set(items.lastIndexOf(company), company);
        }
    }

    /**
     * Replaces the reference rather than copying, so later edits to the passed list show through
     * after a redraw.
     */
    public void setItems(List<Company> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list without notifying, so the view keeps its old rows until the next
     * refresh.
     */
    public void clear() {
        this.items.clear();
    }

    public void removeItem(Company company) {
        this.items.remove(company);
        this.notifyDataSetChanged();
    }

    /**
     * A BEARER or FIX entry in levels is checked first: filled red if favorite, small grey
     * otherwise. Only then does discount.level decide: BASE gives small red if favorite, VIP
     * always gives filled red, and any other level gives grey even for a favorite. With no
     * discount, favorite decides between small red and grey. Example: a non-favorite VIP company
     * without BEARER or FIX gets filled red.
     */
    private static int getStarIcon(Company company) {
        Discount discount = company.discount;

        if (discount != null) {
            if (company.discount.levels.containsKey(DiscountType.BEARER)) {
                if (company.favorite) {
                    return R.mipmap.ic_star_red_fill;
                } else {
                    return R.mipmap.ic_star_small_grey;
                }
            } else if (company.discount.levels.containsKey(DiscountType.FIX)) {
                if (company.favorite) {
                    return R.mipmap.ic_star_red_fill;
                } else {
                    return R.mipmap.ic_star_small_grey;
                }
            }

            if (company.discount.level.equals(DiscountType.BASE)) {
                if (company.favorite) {
                    return R.mipmap.ic_star_small_red;
                } else {
                    return R.mipmap.ic_star_small_grey;
                }
            } else if (company.discount.level.equals(DiscountType.VIP)) {
                return R.mipmap.ic_star_red_fill;
            } else {
                return R.mipmap.ic_star_small_grey;
            }
        }

        if (company.favorite) {
            return R.mipmap.ic_star_small_red;
        } else {
            return R.mipmap.ic_star_small_grey;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Clamps the index to the last item: with 5 items, i = 7 returns item 4. On an empty list
     * items.get(-1) throws IndexOutOfBoundsException.
     */
    public Company getItemAt(int i) {
        if (i < (items.size() - 1)) {
            return items.get(i);
        } else {
            return items.get(items.size() - 1);
        }
    }

    /**
     * The id is just the position, so ids do not follow a company when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A recycled row keeps all state from its previous company. That is why bindItemView sets
        // each visibility and image on every branch instead of only changing what differs.
        if (convertView == null) {
            convertView = createItemView(viewGroup);
        }
        bindItemView(position, convertView);
        return convertView;
    }

    /**
     * Null on an empty list. The last item's companyId is the cursor for fetching the next page.
     */
    public Company getLastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    private View createItemView(ViewGroup parent) {
        final View itemView = LayoutInflater.from(context).inflate(R.layout.discount_list_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.logo = itemView.findViewById(R.id.discount_list_item_logo);
        holder.infoIcon = itemView.findViewById(R.id.infoIcon);
        holder.city = itemView.findViewById(R.id.discount_list_item_city);
        holder.address = itemView.findViewById(R.id.discount_list_item_address);
        holder.distance = itemView.findViewById(R.id.label_distance);
        holder.title = itemView.findViewById(R.id.discount_list_item_title);
        holder.type = itemView.findViewById(R.id.discount_list_item_type);
        holder.nonValueIcon = itemView.findViewById(R.id.discount_list_item_non_value);
        holder.star = itemView.findViewById(R.id.discount_list_item_star);
        holder.value = itemView.findViewById(R.id.discount_list_item_value);
        holder.starContainer = itemView.findViewById(R.id.discount_list_item_star_container);
        holder.activated = itemView.findViewById(R.id.discount_list_item_activated);
        itemView.setTag(holder);
        return itemView;
    }

    private void bindItemView(int position, View itemView) {

        // Uses items.get directly rather than the clamped getItemAt, so the position must be in
        // range.
        final Company company = items.get(position);

        final ViewHolder holder = (ViewHolder) itemView.getTag();

        if (TextUtils.isEmpty(company.city)) {
            holder.city.setVisibility(View.GONE);
        } else {
            holder.city.setVisibility(View.VISIBLE);
            holder.city.setText(company.city);
        }

        boolean addrIsNotEmpty = !TextUtils.isEmpty(company.address);
        boolean markNameIsNotEmpty = !TextUtils.isEmpty(company.markName);


        // markName takes precedence whenever it is non-empty; address shows only when markName is
        // empty. The field is hidden when both are empty. Example: address "Main St 1" with
        // markName "Mall" shows "Mall".
        if (addrIsNotEmpty && !markNameIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(company.address);
        } else if (!addrIsNotEmpty && markNameIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(company.markName);
        } else if (addrIsNotEmpty && markNameIsNotEmpty) {
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(company.markName);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        if (useAltLogo) {
            DistanceUtils.showDistance(context, company.geoPoint, holder.distance);
        } else {
            DistanceUtils.showDistance(context, company.distance, holder.distance);
        }
        holder.title.setText(company.title);
        holder.type.setText(getDiscountLabel(company));

        // logoBitmap is filled in later by an image loader. Clearing the image when it is null
        // stops a recycled row from showing the previous company's logo. The circle crop runs
        // again on every bind.
        if (company.logoBitmap != null) {
            holder.logo.setImageBitmap(CircleBitmapUtils.toCircle(company.logoBitmap));
        } else {
            holder.logo.setImageDrawable(null);
        }

        if (hideStar) {
            holder.star.setVisibility(View.INVISIBLE);
        } else {
            holder.star.setVisibility(View.VISIBLE);
            holder.star.setImageResource(getStarIcon(company));
        }

        // Reset first so a recycled row is not left marked. The loop runs only when the
        // subscription lacks full access, and matches by companyId. A match also forces the star
        // to filled red, overriding getStarIcon; with hideStar set, the star stays invisible.
        holder.activated.setVisibility(View.GONE);
        // A null currentSubscription or activated list throws NullPointerException, which is swallowed, so
        // the row stays not activated.
        try {
            if (!PushCardApplication.currentSubscription.getFullAccess()) {
                for (Company item :
                        PushCardApplication.currentSubscription.getActivatedCompanies()) {
                    if (item.companyId.equals(company.companyId)) {
                        holder.activated.setVisibility(View.VISIBLE);
                        holder.star.setImageResource(R.mipmap.ic_star_red_fill);

                    }
                }
            }
        } catch (NullPointerException ignored) {
        }
        if (company.discount != null && company.discount.hasLevels()) {
            holder.value.setVisibility(View.VISIBLE);
            holder.value.setText(context.getString(R.string.discount_value, company.discount.value));
            holder.nonValueIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.value.setVisibility(View.INVISIBLE);
            holder.value.setText("");
            holder.nonValueIcon.setVisibility(View.VISIBLE);
        }

        // A new listener is set on each bind, capturing this row's company, so a recycled row
        // reports the company it now shows.
        holder.starContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (starClickListener != null) {
                    starClickListener.onStarClicked(company);
                }
            }
        });

        // This block runs after the value and type settings above and overrides them. BEARER shows
        // the info icon and hides value and type. FIX replaces the value text with the FIX level
        // value and "%", and hides type while keeping its space. Any other case shows the value
        // and type.
        if (company.discount != null) {
            if (company.discount.levels.containsKey(DiscountType.BEARER)) {
                holder.infoIcon.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.INVISIBLE);
                holder.type.setVisibility(View.GONE);
            } else if (company.discount.levels.containsKey(DiscountType.FIX)) {
                holder.infoIcon.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
                holder.value.setText(company.discount.levels.get(DiscountType.FIX).value+"%");
                holder.type.setVisibility(View.INVISIBLE);
            } else {
                holder.infoIcon.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
                holder.type.setVisibility(View.VISIBLE);
            }
        } else {
            holder.infoIcon.setVisibility(View.GONE);
            holder.value.setVisibility(View.VISIBLE);
            holder.type.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts from the "none" label. VIP gives the VIP label. BASE with levels gives the base
     * label, or the timeout variant for a favorite, both filled with the VIP level value. Any
     * other level, or BASE without levels, stays "none". Calling equals on the constant means a
     * null level also yields "none".
     */
    private String getDiscountLabel(Company company) {
        String label = context.getString(R.string.discount_none);
        if (company.discount != null) {
            if (DiscountType.VIP.equals(company.discount.level)) {
                label = context.getString(R.string.discount_vip);
            } else if (DiscountType.BASE.equals(company.discount.level) && company.discount.hasLevels()) {
                if (company.favorite) {
                    label = context.getString(R.string.discount_base_timeout, company.discount.getValue(DiscountType.VIP));
                } else {
                    label = context.getString(R.string.discount_base, company.discount.getValue(DiscountType.VIP));
                }
            }
        }
        return label;
    }

    /**
     * Caches the row's child views so binding skips findViewById. createItemView fills it once per
     * inflated row.
     */
    private class ViewHolder {
        ImageView logo;
        TextView city;
        TextView address;
        TextView distance;
        TextView title;
        TextView type;
        ImageView nonValueIcon;
        ImageView star;
        TextView value;
        ImageView infoIcon;
        View starContainer;
        TextView activated;

    }
}
