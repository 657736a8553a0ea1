/*
 * Contract for asynchronous discount requests. Callers register a DiscountListener, start a
 * request with one of the load, apply or release methods, and receive the outcome later through
 * the listener's callbacks, never as a return value.
 */
package com.melvetra.pushcard.discount;

import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.Result;

import java.util.List;

public interface DiscountDataSource {

    interface DiscountListener {
        void onDiscountsLoaded(Result<List<Discount>> result);
        void onCompanyLoaded(Result<FullDiscount> result, boolean fromCard);
        void onDiscountApplied(Result<Boolean> result);
        void onNoData();
    }

    void addListener(DiscountListener listener);

    void removeListener(DiscountListener listener);

    void loadDiscounts(int count, String location, String filter);

    void loadCompany(String companyId);

    void loadCompanyDetails(String companyId, boolean fromCard);

    void applyDiscount(String code);

    void releaseDiscount(String code);

}
