/*
 * Holds a chosen company and an active flag, and tells registered callbacks whether a discount is
 * active. They get onActivated with the company when both are set, and onDeactivated otherwise.
 */
package com.melvetra.pushcard.discount;

import com.melvetra.pushcard.entities.CompanyDetail;

import java.util.ArrayList;
import java.util.List;

public class DiscountSelection {

    private CompanyDetail company;
    private boolean active;

    private List<DiscountCallback> callbacks = new ArrayList<>();

    public void setActive(boolean active) {
        // Only a real change notifies, so setting the same value twice sends nothing.
        if (this.active != active) {
            this.active = active;
            notifyChanged();
        }
    }

    public void setCompany(CompanyDetail company) {
        // Sends nothing; call notifyChanged to push the new company to the callbacks.
        this.company = company;
    }

    public void notifyChanged() {
        // Active with no company set still counts as deactivated.
        if (active && company != null) {
            notifyActivated();
        } else {
            notifyDeactivated();
        }
    }

    public void addCallback(DiscountCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(DiscountCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyActivated() {
        for (DiscountCallback callback : callbacks) {
            callback.onActivated(company);
        }
    }

    private void notifyDeactivated() {
        for (DiscountCallback callback : callbacks) {
            callback.onDeactivated();
        }
    }

}
