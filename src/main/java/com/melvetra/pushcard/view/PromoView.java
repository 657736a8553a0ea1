/*
 * Displays a promo card with a title, the first image and, for top promos only, a row showing old
 * price, new price and discount. setPromo stores the promo and redraws the card from it. Taps on
 * the image and on the more area both report the promo's id to a single PromoClickListener. Those
 * click handlers read the stored promo, so setPromo is expected to run before the card can be
 * tapped.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Price;
import com.melvetra.pushcard.entities.Promo;

public class PromoView extends FrameLayout {

    private Context                 context;
    private TextView                nameText;
    private Promo                   promo;
    private ImageView               image;
    private FrameLayout             imageContainer;
    private TextView                oldPriceText;
    private TextView                newPriceText;
    private TextView                discountText;
    private LinearLayout            pricesLayout;
    private PromoClickListener      moreButtonListener;

    public interface PromoClickListener {
        void onPromoClick(String promoId);
    }

    public PromoView(Context context)
    {
        this(context, null);
    }

    public PromoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.promo_view, this);
        nameText = (TextView) findViewById(R.id.promo_name);
        image = (ImageView) findViewById(R.id.promo_image);
        // The image and the more area run the same action, so either one opens the promo.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (moreButtonListener != null) {
                    moreButtonListener.onPromoClick(promo.id);
                }
            }
        });

        imageContainer = (FrameLayout) findViewById(R.id.promo_image_container);

        oldPriceText = (TextView) findViewById(R.id.promo_old_price);
        newPriceText = (TextView) findViewById(R.id.promo_new_price);
        discountText = (TextView) findViewById(R.id.promo_discount);
        pricesLayout = (LinearLayout) findViewById(R.id.promo_prices_layout);
        findViewById(R.id.promo_more_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (moreButtonListener != null) {
                    moreButtonListener.onPromoClick(promo.id);
                }
            }
        });
    }

    public void setOnMoreButtonClickListener(final PromoClickListener listener)
    {
        this.moreButtonListener = listener;
    }

    public void setPromo(final Promo promo)
    {
        this.promo = promo;

        updateViews();
    }

    private void updateViews()
    {
        // Top promo
        pricesLayout.setVisibility(promo.top ? VISIBLE : GONE);
        // Visibility is already set from promo.top just above. That way a reused card drops its
        // price row when the new promo is not top.
        if (promo.top) {
            try {
                pricesLayout.setVisibility(VISIBLE);
                oldPriceText.setText(Price.formatPrice(getContext(), promo.price.oldPrice));
                newPriceText.setText(Price.formatPrice(getContext(), promo.price.newPrice));
                discountText.setText(Price.formatDiscount(getContext(), promo.price.discount));
            } catch (NullPointerException e) {
                pricesLayout.setVisibility(GONE);
            }
        }

        // Promo
        nameText.setText(promo.title);

        // Only the first bitmap is shown. With an empty list, the image and foreground keep
        // whatever they held before.
        if (promo.bitmaps.size() > 0) {
            Bitmap promoImage = promo.bitmaps.get( 0 );
            image.setImageBitmap(promoImage);
            // The shadow foreground is applied only once an image exists, so cards without an
            // image stay without it.
            imageContainer.setForeground( getResources().getDrawable( R.drawable.image_foreground_shadow ) );
            image.invalidate();
        }
    }

}
