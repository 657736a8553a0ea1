/*
 * Shows one company on a DiscountTurnedView and opens that company's discount screen when the view
 * is clicked. The company can arrive before or after the view exists. Either path puts it on the
 * view and starts a logo download only when the company has no cached bitmap, and the loaded
 * bitmap is stored back on the company.
 */
package com.melvetra.pushcard.discount;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.view.DiscountTurnedView;

public class TurnedDiscountFragment extends Fragment implements ImageLoader.LoadListener, DiscountTurnedView.DiscountClickListener {

    public static final String TAG = "g";

    public static TurnedDiscountFragment newInstance() {
        return new TurnedDiscountFragment();
    }

    private CompanyDetail company;

    private DiscountTurnedView turnedView;

    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with this fragment as its click listener.
        turnedView = new DiscountTurnedView(getContext());
        turnedView.setOnTurnedDiscountClickListener(this);
        return turnedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppComponent appComponent = ((AppComponent) getActivity().getApplication());
        imageLoader = appComponent.getImageManager();

        // Applies a company that was set before the view existed.
        if (company != null) {
            turnedView.setCompany(company);
            if (company.logoBitmap == null) {
                imageLoader.loadImage(company, company.logoUrl, this);
            }
        }
    }

    /**
     * If the view does not exist yet, this only stores the item, and onViewCreated(View, Bundle)
     * applies it later.
     */
    public void setCompany(CompanyDetail item) {
        company = item;

        if (turnedView != null) {
            turnedView.setCompany(company);
            if (company.logoBitmap == null) {
                imageLoader.loadImage(company, company.logoUrl, this);
            }
        }
    }

    @Override
    public void onTurnedDiscountClick(String companyId, boolean isFavorite) {
        // Passes the clicked company's id and favorite state, so the next screen opens with them.
        Intent intent = new Intent(getContext(), SingleDiscountActivity.class);
        intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", companyId);
        intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_IS_FAVORITE", isFavorite);
        startActivity(intent);
    }

    @Override
    public void onImageLoaded(Object owner, ImageType type, String url, Bitmap bitmap) {
        // Caches the bitmap on the company it was loaded for, so that later setCompany calls skip
        // the download. Only the current company's logo is shown.
        ((CompanyDetail) owner).logoBitmap = bitmap;
        // If setCompany moved from company A to company B before A's logo arrived, A keeps the
        // bitmap and the view stays on B.
        if (owner == company) {
            turnedView.setLogo(bitmap);
        }
    }

}
