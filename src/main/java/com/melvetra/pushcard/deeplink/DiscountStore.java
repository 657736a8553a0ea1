/*
 * Contract for presenting one discount and for cancelling everything presented so far.
 */
package com.melvetra.pushcard.deeplink;

import com.melvetra.pushcard.entities.FullDiscount;

public interface DiscountStore {

    void show(FullDiscount discount);

    void cancelAll();

}
