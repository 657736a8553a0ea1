/*
 * Shows one row per nearby company, with its logo, title and distance and a ViewPager of that
 * company's promos, plus dots, a current/total counter and left/right arrows. Rows are recycled,
 * so the page chosen for each company is kept in pagerPositions by company id and restored on
 * every bind. While bindPromo runs, updatingItem is true, which mutes the page listener and
 * updateItem so binding itself records no page, starts no load and sends no change notice. When
 * the user pages near the end of the promos loaded so far and the company has more, it asks
 * PromoRepository for the next batch; the fragment pushes that batch back into the visible holder.
 * Taps go to PromoClickListener, and each bound position goes to PositionListener.
 */
package com.melvetra.pushcard.promo;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.utils.CircleBitmapUtils;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.DistanceUtils;

import java.util.ArrayList;
import java.util.List;

class PromoListAdapter extends RecyclerView.Adapter<PromoListAdapter.PromoViewHolder> {
    @Override
    public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PromoViewHolder holder, int position) {
        bindPromo(holder, position);
    }

    private final Context context;
    /**
     * Held by reference, not copied, so addItems and clearItems change the caller's list too.
     */
    private List<LocationWithPromo> items;

    private PositionListener positionListener;
    private PromoClickListener clickListener;
    private ImageLoader imageLoader;

    private final PromoRepository promoRepository;

    /**
     * True only between the start and end of bindPromo; setCurrentItem during binding fires
     * onPageSelected, which must not save a page or start a load.
     */
    private boolean updatingItem = false;

    /**
     * Read by bindPromo for distance labels and refreshed only here and in addItems, so rows bound
     * in between use the older fix.
     */
    private Location location;

    /**
     * Company id to last selected page; a missing entry means page 0.
     */
    private android.support.v4.util.ArrayMap<String, Integer> pagerPositions = new android.support.v4.util.ArrayMap<>();

    PromoListAdapter(Context context, PromoRepository promoRepository, PromoClickListener cl, List<LocationWithPromo> items, PositionListener pl, ImageLoader il) {
        this.context = context;
        this.items = items;
        this.clickListener = cl;
        this.positionListener = pl;
        location = DistanceUtils.getLastKnownLocation(context);
        imageLoader = il;

        this.promoRepository = promoRepository;
    }

    public PromoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.top_promo_list_item, parent, false);
        return new PromoViewHolder(view);
    }

    void addItems(List<LocationWithPromo> loadedItems) {
        // Taken before addAll so the inserted range starts at the old size; with 20 rows and 20
        // loaded, positions 20 to 39 are announced.
        int position = getItemCount();
        items.addAll(loadedItems);
        notifyItemRangeInserted(position, loadedItems.size());
        // Only rows bound after this point show distances from the new fix.
        location = DistanceUtils.getLastKnownLocation(context);
    }

    void updateItem(LocationWithPromo item) {
        // Matching uses LocationWithPromo.equals; only the first equal element is replaced, and an
        // item not in the list is ignored.
        if (items.contains(item)) {
            int pos = items.indexOf(item);
            items.set(pos, item);
            if (!updatingItem) {
                notifyItemChanged(pos);
            }
        }
    }

    void clearItems() {
        items.clear();
        // Every row is removed, so a full data change is announced rather than a range.
        notifyDataSetChanged();
    }

    LocationWithPromo getLastItem() {
        // Returns null for an empty list.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }



    /**
     * One per row view; its pager adapter is made once, and bindPromo swaps each company's promos
     * into it.
     */
    public class PromoViewHolder extends RecyclerView.ViewHolder {

        ImageView logoView;
        TextView titleView;
        TextView pagerCountView;
        TextView distanceView;

        ViewPager pager;

        View moreLayout;
        View companyLayout;

        PromoPagerAdapter pagerAdapter;

        private LinearLayout dotsLayout;

        private View leftArrow;
        private View rightArrow;

        /**
         * count is the company's total promo count, not the number of pages loaded; with count 1
         * the dots and counter are hidden, and on page 0 of 3 the counter is formatted with 1 and
         * 3.
         */
        public void updateDots(int count) {

            if (count == 1) {
                dotsLayout.setVisibility(View.INVISIBLE);
                pagerCountView.setVisibility(View.INVISIBLE);
            } else {
                pagerCountView.setText(context.getString(R.string.totalPagerCount, pager.getCurrentItem() + 1, count));
                pagerCountView.setVisibility(View.VISIBLE);
                dotsLayout.setVisibility(View.VISIBLE);

                Context c = itemView.getContext();

                int size = CommonUtils.toPixels(6);
                int margin = CommonUtils.toPixels(8);

                int grayColor = ContextCompat.getColor(itemView.getContext(), R.color.gray_text_color);
                int blueColor = ContextCompat.getColor(itemView.getContext(), R.color.primary_app_color);


                int pos = pager.getCurrentItem();
                int childCount = dotsLayout.getChildCount();

                // Create the missing dots, then drop the surplus ones
                for (int i = 0; i<count; i++) {
                    // getChildAt returns null past the last child, so existing dots are reused as
                    // they are and only new ones get the pos/gray colour; highlightDot recolours
                    // them all afterwards.
                    ImageView dot = (ImageView) dotsLayout.getChildAt(i);
                    if (dot == null) {
                        dot = new ImageView(c);
                        // Each dot owns a mutable bitmap so highlightDot can recolour it in place
                        // with eraseColor.
                        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(i == pos ? blueColor : grayColor);

                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(c.getResources(), bitmap);
                        drawable.setCircular(true);
                        dot.setImageDrawable(drawable);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.leftMargin = margin;

                        dotsLayout.addView(dot, params);
                    }

                }

                for (int i = count; i<childCount; i++) {
                    // Removing at index count shifts the next surplus dot into that index; with 7
                    // children and count 4, index 4 is removed three times.
                    dotsLayout.removeViewAt(count);
                }
           }
        }

        /**
         * Expects every child to be an ImageView with the RoundedBitmapDrawable made by
         * updateDots; the counter total is childCount, which equals count after updateDots, and a
         * position past the last dot leaves all dots gray and the counter unchanged.
         */
        private void highlightDot(int position) {

            int childCount = dotsLayout.getChildCount();

            int blueColor = ContextCompat.getColor(itemView.getContext(), R.color.primary_app_color);
            int grayColor = ContextCompat.getColor(itemView.getContext(), R.color.gray_text_color);

            Bitmap bitmap;

            ImageView dot;

            for (int i=0; i<childCount; i++) {
                dot = (ImageView) dotsLayout.getChildAt(i);

                bitmap = ((RoundedBitmapDrawable) dot.getDrawable()).getBitmap();
                if (i == position) {
                    bitmap.eraseColor(blueColor);
                    pagerCountView.setText(context.getString(R.string.totalPagerCount, position + 1, childCount));
                } else {
                    bitmap.eraseColor(grayColor);
                }
            }
        }

        public PromoViewHolder(View itemView) {
            super(itemView);

            logoView = (ImageView) itemView.findViewById(R.id.top_promo_item_logo);
            titleView = (TextView) itemView.findViewById(R.id.top_promo_item_title);
            pagerCountView = (TextView) itemView.findViewById(R.id.totalPagerCount);

            distanceView = (TextView) itemView.findViewById(R.id.label_distance);

            pager = (ViewPager) itemView.findViewById(R.id.pager);
            dotsLayout = (LinearLayout) itemView.findViewById(R.id.dotsLayout);

            // Starts empty and is filled by bindPromo; imageLoader is the adapter's field, set in
            // the constructor before any holder is made.
            pagerAdapter = new PromoPagerAdapter(new ArrayList<Promo>(), imageLoader);
            pager.setAdapter(pagerAdapter);

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (updatingItem) return;
                    LocationWithPromo item = items.get(PromoViewHolder.this.getAdapterPosition());
                    // Saved so a recycled row for this company reopens on the same page.
                    pagerPositions.put(item.companyId, position);

                    int count = pagerAdapter.getCount();
                    // With more than 5 pages loaded, the next batch is requested 4 pages before
                    // the end; otherwise only on the last page.
                    int offset = count > 5 ? 4 : 0;

                    updateArrows(PromoViewHolder.this);

                    Promo promo = pagerAdapter.getPromo(position);
                    // The pager's tag is read by the touch listener and moreLayout's by its click
                    // handler, so both must follow the current page.
                    pager.setTag(promo);
                    moreLayout.setTag(promo);
                    highlightDot(position);

                    // Not all promos of the company are loaded yet: fetch more when nearing the last page
                    if (item.getPromo().count != count) {
                        // Only exact distance matches, so each approach triggers once; with 10
                        // pages the load starts at position 5 (10-1-5 = 4), with 3 pages at
                        // position 2.
                        if (count-1 - position == offset) {
                            promoRepository.loadMoreCompanyPromos(promo.company.companyId, promo.id);
                        }
                    }
                }
            });

            moreLayout = itemView.findViewById(R.id.top_promo_more_layout);
            companyLayout = itemView.findViewById(R.id.top_promo_item_company_layout);

            leftArrow = itemView.findViewById(R.id.ar_left);
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ViewPager clamps the target to the valid page range, so pressing at either
                    // end stays on the same page.
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            });
            rightArrow = itemView.findViewById(R.id.ar_right);
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });
            // A touch that barely moves horizontally counts as a tap on the current promo
            pager.setOnTouchListener(new View.OnTouchListener() {
                // Kept per holder, since each pager gets its own listener instance.
                float downX = 0;
                float upX = 0;
                float slop = 5;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = motionEvent.getX();
                            break;

                        case MotionEvent.ACTION_UP:
                            upX = motionEvent.getX();
                            // Returning true consumes the up event so the pager does not also
                            // handle it; larger movements fall through as a normal swipe.
                            if (Math.abs(downX - upX) < slop) {
                                clickListener.openPromo((Promo) view.getTag());
                                return true;
                            } else {
                                downX = 0;
                                upX = 0;
                            }
                            break;
                    }
                    return false;
                }
            });

            moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.openPromo((Promo) view.getTag());
                }
            });
            companyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // bindPromo tags this layout with the row's LocationWithPromo.
                    LocationWithPromo item = (LocationWithPromo) view.getTag();
                    clickListener.openCompany(item.companyId);
                }
            });
        }
    }

    /**
     * The order matters: promos go into the pager before the saved page is restored, and dots,
     * arrows and tags are all derived from that restored page before the flag is cleared.
     */
    public void bindPromo(final PromoViewHolder holder, int position) {

        updatingItem = true;

        LocationWithPromo item = items.get(position);
        // The loaded bitmap is cropped to a circle before it is shown in the logo view.
        imageLoader.loadImage(item, item.logoUrl, new ImageLoader.LoadListener() {
            @Override
            public void onImageLoaded(Object object, ImageType imageType, String url, Bitmap result) {
                Bitmap bitmap = CircleBitmapUtils.toCircle(result);
                holder.logoView.setImageBitmap(bitmap);
            }
        });

        holder.titleView.setText(item.title);

        DistanceUtils.showDistance(holder.itemView.getContext(), location, item.geoPoint, holder.distanceView, true);


        // Only the promos loaded so far; updateDots below uses the company's total count instead.
        holder.pagerAdapter.setPromos(item.getPromo().getList());
        Integer currentItem = pagerPositions.get(item.companyId);
        if (currentItem == null) currentItem = 0;
        holder.pager.setCurrentItem(currentItem);

        holder.updateDots(item.getPromo().count);
        holder.highlightDot(holder.pager.getCurrentItem());
        updateArrows(holder);

        Promo promo = holder.pagerAdapter.getPromo(holder.pager.getCurrentItem());
        holder.pager.setTag(promo);
        holder.moreLayout.setTag(promo);
        holder.companyLayout.setTag(item);

        updatingItem = false;
        // Reported after the flag is cleared, once per bind.
        positionListener.onPositionChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the number of loaded pages: at page 0 of 3 only the left arrow is hidden, at page 2
     * only the right, and a single page hides both.
     */
    public void updateArrows(PromoViewHolder holder) {
        int position = holder.pager.getCurrentItem();
        int pagerCount = holder.pagerAdapter.getCount();

        if (position == pagerCount - 1) {
            holder.rightArrow.setVisibility(View.INVISIBLE);
            holder.leftArrow.setVisibility(pagerCount == 1 ? View.INVISIBLE : View.VISIBLE);
        } else {
            holder.rightArrow.setVisibility(View.VISIBLE);
            holder.leftArrow.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    interface PositionListener {
        void onPositionChanged(int position);
    }

    interface PromoClickListener {
        void openPromo(Promo promo);
        void openCompany(String companyId);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<LocationWithPromo> getItems() {
        return items;
    }
}
