/*
 * Pages a list of promos in a ViewPager, inflating a fresh pager_view_promo layout for each
 * position and filling it through PromoPageHolder. A null list given to the constructor becomes an
 * empty one, and setPromos replaces the list and triggers a refresh. Because getItemPosition
 * always returns POSITION_NONE, that refresh rebuilds every page instead of keeping existing ones.
 * Each page's root view doubles as its key object, which isViewFromObject and destroyItem rely on.
 * Binding fills prices and title and starts an asynchronous load of the first photo through the
 * shared ImageLoader.
 */
package com.melvetra.pushcard.promo;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Price;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PromoPagerAdapter extends PagerAdapter {
    private List<Promo> promos;

    private ImageLoader imageLoader;
    private Stack<PromoPageHolder> recycledHolders;

    public PromoPagerAdapter(List<Promo> promos, ImageLoader imageLoader) {
        if (promos == null) {
            this.promos = new ArrayList<>();
        } else {
            this.promos = promos;
        }
        this.imageLoader = imageLoader;
        recycledHolders = new Stack<>();
    }

    public void setPromos(List<Promo> promos) {
        this.promos = promos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new holder and view are made on every call. The view is added to the container by hand
        // because inflate is told not to attach it.
        PromoPageHolder holder = new PromoPageHolder(
                LayoutInflater
                        .from(container.getContext())
                        .inflate(R.layout.pager_view_promo, container, false));
        holder.bindPromo(promos.get(position));
        container.addView(holder.itemView);
        // Returning the view itself as the page key lets isViewFromObject compare by identity and
        // lets destroyItem remove it directly.
        return holder.itemView;
    }

    public Promo getPromo(int position) {
        return promos.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale, so notifyDataSetChanged after setPromos rebuilds all
        // pages. For example, after a shorter list is swapped in, no page keeps old content.
        return POSITION_NONE;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Looks up the page's views once at construction so bindPromo can fill them directly. It uses
     * the outer adapter's imageLoader.
     */
    public class PromoPageHolder {

        TextView oldPriceView;
        TextView newPriceView;
        TextView discountView;
        TextView nameView;

        private final FrameLayout imageContainer;
        private ImageView imageView;

        private View pricesLayout;
        private View itemView;

        public PromoPageHolder(View view) {
            itemView = view;
            pricesLayout = itemView.findViewById(R.id.top_promo_item_prices_layout);
            newPriceView = (TextView) pricesLayout.findViewById(R.id.top_promo_item_new_price);
            oldPriceView = (TextView) pricesLayout.findViewById(R.id.top_promo_item_old_price);
            discountView = (TextView) pricesLayout.findViewById(R.id.top_promo_item_discount);
            nameView = (TextView) itemView.findViewById(R.id.top_promo_item_name);
            imageView = (ImageView) itemView.findViewById(R.id.top_promo_item_image);
            imageContainer = (FrameLayout)
                    itemView.findViewById(R.id.top_promo_item_image_container);
        }

        void bindPromo(Promo promo) {
            // The view's context is kept for price formatting and for the drawable lookup inside
            // the later load callback.
            final Context context = newPriceView.getContext();

            // Shown by default. If reading or formatting any price part throws
            // NullPointerException, for example on a promo whose price is null, the catch hides
            // the whole price row.
            pricesLayout.setVisibility(View.VISIBLE);
            try {
                oldPriceView.setText(Price.formatPrice(context, promo.price.oldPrice));
                newPriceView.setText(Price.formatPrice(context, promo.price.newPrice));
                discountView.setText(Price.formatDiscount(context, promo.price.discount));
            } catch (NullPointerException e) {
                pricesLayout.setVisibility(View.GONE);
            }
            nameView.setText(promo.title);
            // Only the first URL is requested, and the bitmap and the shadow foreground are set
            // together in the callback once the load finishes. Null or empty photoUrls get the
            // local square image and no foreground.
            if (promo.photoUrls != null && !promo.photoUrls.isEmpty()) {
                imageLoader.loadImage(promo, promo.photoUrls.get(0), true, new ImageLoader.LoadListener() {
                    @Override
                    public void onImageLoaded(Object target, ImageType type, String url, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        imageContainer.setForeground(context.getResources().getDrawable(
                                R.drawable.image_foreground_shadow));
                    }
                });
            } else {
                imageView.setImageResource(R.drawable.image_fish_square);
                imageContainer.setForeground(null);
            }
        }
    }
}
