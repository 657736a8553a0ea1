/*
 * Shows card types and categories as one list of switches in a RecyclerView: card type rows come
 * first, then a divider row, then category rows, and optionally a terms footer last.
 * getItemViewType picks the row kind from the position, onCreateViewHolder inflates a matching
 * layout, and onBindViewHolder fills item rows from the shared catalog. Flipping a switch reports
 * the row's adapter position to the toggle listener, which must map it back to a card type or
 * category using the same layout rule.
 */
package com.melvetra.pushcard.subscribe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Catalog;

public class InterestsAdapter extends RecyclerView.Adapter<InterestsAdapter.SubscribeViewHolder> {

    private Context context;
    /**
     * Read on every count, type and bind call, so the rows always follow whichever catalog is held
     * at that moment.
     */
    private Catalog subscriptions;
    private ToggleListener toggleListener;
    /**
     * When true the item count grows by one and the last row becomes the terms footer.
     */
    private boolean hasFooter;
    private FooterClickListener footerClickListener;

    /**
     * Item row holder; the divider and terms subclasses pass null for both views, so only type 0
     * holders may touch titleText or toggleSwitch.
     */
    public class SubscribeViewHolder extends RecyclerView.ViewHolder {

        public SubscribeViewHolder(View itemView, TextView textView, SwitchCompat switchCompat) {
            super(itemView);
            this.titleText = textView;
            this.toggleSwitch = switchCompat;
        }

        public TextView titleText;
        public SwitchCompat toggleSwitch;
    }

    public class TermsViewHolder extends SubscribeViewHolder {
        public TextView termsView;

        public TermsViewHolder(View v) {
            super(v, null, null);
            // The root view of the terms layout is itself the TextView.
            this.termsView = (TextView) v;
        }
    }

    public class DividerViewHolder extends SubscribeViewHolder {

        public DividerViewHolder(View v) {
            super(v, null, null);
        }
    }

    public InterestsAdapter(Context context, Catalog subscriptions, ToggleListener toggleListener, boolean hasFooter) {
        this.context = context;
        this.subscriptions = subscriptions;
        this.toggleListener = toggleListener;
        this.hasFooter = hasFooter;
    }

    /**
     * Only swaps the reference; the RecyclerView redraws its rows when one of its notify methods
     * is called.
     */
    public void setSubscriptions(Catalog subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setFooterClickListener(FooterClickListener listener) {
        this.footerClickListener = listener;
    }

    /**
     * 0 is an item row, 1 is the terms footer and 2 is the divider. With 2 categories, 3 discounts
     * and a footer, the divider is at 2, discounts at 3 to 5 and the footer at 6. Without a
     * footer, type 1 is never returned. With no categories the divider is row 0.
     */
    @Override
    public int getItemViewType(int position) {
        // The divider sits at the index equal to the card type count, e.g. 4 card types put it at
        // row 4, after rows 0 to 3.
        if (position == subscriptions.getCardTypes().size()) {
            return 2;
        }
        else if (position == getItemCount() - (hasFooter ? 1 : 0)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public SubscribeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.terms_item, parent, false);
            return new TermsViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(context).inflate(R.layout.divider_item, parent, false);
            return new DividerViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.subscribe_list_item, parent, false);
            TextView textView = (TextView) v.findViewById(R.id.subscribe_list_item_text);
            SwitchCompat toggleSwitch = (SwitchCompat) v.findViewById(R.id.subscribe_list_item_switch);
            return new SubscribeViewHolder(v, textView, toggleSwitch);
        }
    }

    @Override
    public void onBindViewHolder(final SubscribeViewHolder holder, int position) {

        int itemType = getItemViewType(position);

        if (itemType == 0) {
            String title = "";
            final int adapterPosition = holder.getAdapterPosition(); // the holder's own position is used for indexing and reported to the toggle listener
            boolean isChecked = false;

            if (adapterPosition >= subscriptions.getCardTypes().size()) {   // if current position is from categories
                try {
                    // Skips the card types and the divider row, e.g. 2 card types and position 4
                    // give category 1.
                    int categoryIndex = adapterPosition - subscriptions.getCardTypes().size() - 1;
                    title = subscriptions.getCategories().get(categoryIndex).title;
                    isChecked = subscriptions.getCategories().get(categoryIndex).favorite;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                title = subscriptions.getCardTypes().get(adapterPosition).title;
                isChecked = subscriptions.getCardTypes().get(adapterPosition).favorite;
            }

            holder.titleText.setText(title);
            // The old listener is detached first so that setChecked on a recycled holder does not
            // report the new value for a previous row's position.
            holder.toggleSwitch.setOnCheckedChangeListener(null);
            holder.toggleSwitch.setChecked(isChecked);
            holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reports the position captured at bind time, not the position at the moment
                    // of the change.
                    toggleListener.onItemToggled(adapterPosition, isChecked);
                }
            });

            holder.itemView.setOnClickListener(null);
            // A tap anywhere on the row flips the switch, which fires the checked listener above,
            // so both paths reach the toggle listener the same way.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.toggleSwitch.setChecked(!holder.toggleSwitch.isChecked());
                }
            });
        } else if (itemType == 1){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up at click time, so one set after binding still
                    // receives clicks; without one the tap does nothing.
                    if (footerClickListener != null) {
                        footerClickListener.onFooterClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.count() + 1 + (hasFooter ? 1 : 0); // discounts + categories + divider between them + footer with terms
    }

    /**
     * Receives taps on the terms footer row; it must be set with setFooterClickListener, since the
     * constructor leaves it null.
     */
    public interface FooterClickListener {
        void onFooterClick();
    }
}
