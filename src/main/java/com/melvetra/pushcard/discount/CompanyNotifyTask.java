package com.melvetra.pushcard.discount;

import com.melvetra.pushcard.entities.Result;

/**
 * Calls onCompanyLoaded with the stored result and fromCard on each listener registered at the moment
 * it runs.
 */
class CompanyNotifyTask implements Runnable {
    final DiscountController controller;
    final Result result;
    final boolean fromCard;

    CompanyNotifyTask(DiscountController controller, Result result, boolean fromCard) {
        this.controller = controller;
        this.result = result;
        this.fromCard = fromCard;
    }

    @Override
    public void run() {
        for (DiscountDataSource.DiscountListener listener : controller.listeners) {
            listener.onCompanyLoaded(result, fromCard);
        }
    }
}
