/*
 * Feeds a RecyclerView with promos from a caller-owned list, one PromoView row per item.
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder. Binding a promo
 * that has photo URLs but no bitmaps yet first asks the details listener to fetch them, then shows
 * the promo in the row. updatePromo swaps a changed promo into its existing slot and refreshes
 * only that row. Every bound row gets the same more-button listener.
 */
package com.melvetra.pushcard.promo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.view.PromoView;

import java.util.ArrayList;
import java.util.List;

public class PromoAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Promo> promos;
    private PromoView.PromoClickListener moreButtonListener;
    private PromoDetailsRequestListener detailsListener;
    private ArrayList<PromoViewHolder> holders;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds holders only through createHolder,
        // which returns a PromoViewHolder.
        bindHolder((PromoViewHolder) holder, position);
    }

    public PromoAdapter(Context context,
                        List<Promo> promos,
                        PromoView.PromoClickListener moreButtonListener,
                        PromoDetailsRequestListener detailsListener) {
        this.context = context;
        this.promos = promos;
        this.moreButtonListener = moreButtonListener;
        this.detailsListener = detailsListener;
        holders = new ArrayList<>();
    }

    public void updatePromo(Promo promo) {
        // contains and indexOf both match by Promo.equals, so the incoming object replaces the
        // element the list treats as equal. A promo not in the list is ignored and no row is
        // refreshed.
        if (promos.contains(promo)) {
            int position = promos.indexOf(promo);
            promos.set(position, promo);
            notifyItemChanged(position);
        }
    }

    public PromoViewHolder createHolder(ViewGroup parent, int viewType) {
        PromoView view = new PromoView(context);
        // Rows span the list's width
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PromoViewHolder holder = new PromoViewHolder(view);
        holders.add(holder);
        return holder;
    }

    public void bindHolder(PromoViewHolder holder, int position) {
        Promo promo = promos.get(position);

        // The request repeats on every bind until bitmaps is filled. For example, 3 URLs with 0
        // bitmaps calls onDetailsRequested, while 3 URLs with 3 bitmaps does not.
        if (promo.photoUrls.size() > 0 && promo.bitmaps.isEmpty()) {
            detailsListener.onDetailsRequested(promo);
        }

        // Set on each bind so a reused holder always carries this adapter's listener.
        holder.setMoreButtonListener(moreButtonListener);
        holder.bindPromo(promo);
    }

    @Override
    public int getItemCount() {
        return promos.size();
    }

    public interface PromoDetailsRequestListener {
        void onDetailsRequested(Promo promo);
    }

    public class PromoViewHolder extends RecyclerView.ViewHolder {
        private PromoView view;

        public PromoViewHolder(PromoView view) {
            super(view);
            this.view = view;
        }

        public void setMoreButtonListener(PromoView.PromoClickListener listener) {
            view.setOnMoreButtonClickListener(listener);
        }

        public void bindPromo(Promo promo) {
            view.setPromo(promo);
        }
    }

}
