/*
 * Notified when a discount selection turns active, with its company, or inactive.
 */
package com.melvetra.pushcard.discount;

import com.melvetra.pushcard.entities.CompanyDetail;

public interface DiscountCallback {

    void onActivated(CompanyDetail company);

    void onDeactivated();

}
