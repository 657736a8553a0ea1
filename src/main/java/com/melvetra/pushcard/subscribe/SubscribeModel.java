/*
 * Contract for loading the card type and category catalog, saving the user's selection, and
 * setting or fetching a subscription. Results are delivered to registered listeners or to a single
 * result callback.
 */
package com.melvetra.pushcard.subscribe;

import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.Result;

import java.util.List;

public interface SubscribeModel {
    Catalog getSubscriptions();

    void addListener(SubscribeListener listener);

    void removeListener(SubscribeListener listener);

    void refresh();

    void saveSubscriptions(Catalog catalog);

    Result<Catalog> loadSubscriptions();

    void setSubscription(String type, String expire, List<String> companyIds);
    void fetchSubscription();

    /**
     * Single receiver for setSubscription and fetchSubscription results, replaced by each
     * setResultCallback call.
     */
    interface ResultCallback {
        void onResult(Result<Subscription> result);
    }

    void setResultCallback(ResultCallback resultCallback);

    /**
     * Receives load and save progress; SubscribeActivity registers in onCreate and unregisters in
     * onDestroy.
     */
    interface SubscribeListener {
        void onLoading();
        void onLoaded(Result<Catalog> result);
        void onSaved(Result<Boolean> result);
    }
}
