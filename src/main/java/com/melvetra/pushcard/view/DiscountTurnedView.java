/*
 * Shows a company's circular logo, discount level and name, and reports taps with the company's id
 * and favorite flag. setCompany fills all three views and must run before setLogo, because setLogo
 * writes into both the stored company and the logo view that setCompany looks up. Taps are ignored
 * until both a company and a listener are set.
 */
package com.melvetra.pushcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.utils.CircleBitmapUtils;

public class DiscountTurnedView extends FrameLayout {

    public interface DiscountClickListener {
        void onTurnedDiscountClick(String companyId, boolean favorite);
    }

    private CompanyDetail         company;
    private ImageView             logo;
    private DiscountClickListener turnedDiscountClickListener;

    public DiscountTurnedView(Context context)
    {
        this(context, null);
    }

    public DiscountTurnedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from( context ).inflate( R.layout.discount_turned_view, this );

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (turnedDiscountClickListener != null && company != null) {
                    turnedDiscountClickListener.onTurnedDiscountClick( company.id, company.favorite );
                }
            }
        });
    }

    public void setCompany(final CompanyDetail company)
    {
        this.company = company;

        // Set logo
        this.logo = (ImageView) findViewById( R.id.discount_turned_logo );
        this.logo.setImageBitmap( CircleBitmapUtils.toCircle(company.logoBitmap) );

        // Set discount value
        RobotoTextView discountView = (RobotoTextView) findViewById( R.id.discount_turned_value );
        // The discount's level selects which value getValue returns, and that value fills the
        // discount_turned_value format string.
        DiscountType type = company.discount.level;
        discountView.setText( getResources().getString(R.string.discount_turned_value, company.discount.getValue( type )) );

        // Set company name
        ((RobotoTextView) findViewById( R.id.discount_turned_company )).setText( company.title );

        invalidate();
    }

    public void setLogo(final Bitmap logo)
    {
        // Updating the stored company as well keeps its logoBitmap in step with what is displayed,
        // so later readers of the company see the new logo.
        this.company.logoBitmap = logo;
        this.logo.setImageBitmap( CircleBitmapUtils.toCircle(logo) );
        invalidate();
    }

    public void setOnTurnedDiscountClickListener(final DiscountClickListener listener)
    {
        this.turnedDiscountClickListener = listener;
    }
}
