package com.melvetra.pushcard.promo;

import android.location.Location;

import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;

import java.util.List;

/**
 * Loads promo data asynchronously. Single promos and company lists go to all PromoListeners;
 * more company promos and nearby results go to the one callback set for each.
 */
public interface PromoRepository {
    void loadPromo(String id);

    void loadCompanyPromos(String companyId);

    void loadMoreCompanyPromos(String companyId, String lastPromoId);

    void loadNearby(int limit, String type, String lastId, Location userLocation);

    void addListener(PromoListener listener);

    void removeListener(PromoListener listener);

    void setNearbyCallback(NearbyPromosCallback callback);

    void setListCallback(PromoListCallback callback);

    void removeListCallback(PromoListCallback callback);

    /**
     * onNoData is sent to every listener at the start of each load of any kind, before its result.
     */
    interface PromoListener {
        void onPromoListLoaded(Result<List<Promo>> result);

        void onPromoLoaded(Result<CompanyWithPromo> result);

        void onNoData();
    }

    interface NearbyPromosCallback {
        void onNearbyLoaded(Result<List<LocationWithPromo>> result);
    }

    interface PromoListCallback {
        void onListLoaded(String companyId, Result<List<Promo>> result);
    }
}
