/*
 * Runs each promo request on a cached thread pool, calling the PushcardApi method there and
 * posting the outcome to the main thread through a Handler. Every load first posts onNoData to all
 * registered PromoListeners, then posts its result. Single promos and company lists go to all
 * listeners. Paged company results and nearby results go only to listCallback or nearbyCallback,
 * whichever is set when the post runs. The listener list and callback fields are read inside the
 * posted runnables, so a listener removed before delivery is skipped.
 */
package com.melvetra.pushcard.promo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PromoRepositoryImpl implements PromoRepository {

    /**
     * Shared by all load types and iterated inside the main-thread runnables below.
     */
    private List<PromoListener> listeners;
    private PushcardApi api;

    /**
     * Each load that finds no idle thread gets a new one, so overlapping requests run concurrently
     * and their results may arrive in any order.
     */
    private final Executor executor;
    /**
     * Bound to the main looper so listeners are called on the UI thread whichever pool thread
     * produced the result.
     */
    private final Handler mainHandler;

    private NearbyPromosCallback nearbyCallback;
    private PromoListCallback listCallback;

    public PromoRepositoryImpl(PushcardApi api) {
        this.api = api;
        listeners = new ArrayList<>();
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void addListener(PromoListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PromoListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setNearbyCallback(NearbyPromosCallback callback) {
        this.nearbyCallback = callback;
    }

    @Override
    public void setListCallback(PromoListCallback callback) {
        this.listCallback = callback;
    }

    @Override
    public void removeListCallback(PromoListCallback callback) {
        // Clears the callback only while it is still this one, so a newer screen's stays.
        if (listCallback == callback) {
            listCallback = null;
        }
    }

    @Override
    public void loadPromo(final String id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Posted before the API call from the same thread, and the Handler runs these
                // posts in the order they were made, so listeners see onNoData before this load's
                // result.
                notifyLoadingStarted();
                // Runs on the pool thread. The returned Result, success or error, is passed on
                // unchanged.
                final Result<CompanyWithPromo> promo = api.getPromo(id);
                notifyPromoLoaded(promo);
            }
        });
    }

    @Override
    public void loadCompanyPromos(final String companyId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<List<Promo>> list = api.getCompanyPromos(companyId);
                // Goes to every PromoListener, unlike the paged variant below.
                notifyPromoListLoaded(list);
            }
        });
    }

    @Override
    public void loadMoreCompanyPromos(final String companyId, final String lastPromoId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<List<Promo>> list = api.getMoreCompanyPromos(companyId, lastPromoId);
                // These results reach only listCallback, tagged with their company id so a caller
                // can match them to its request.
                notifyListLoaded(companyId, list);
            }
        });
    }

    @Override
    public void loadNearby(final int limit,
                           final String type,
                           final String lastId,
                           final Location userLocation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nearby loads still signal every PromoListener at start, though their result goes
                // only to nearbyCallback.
                notifyLoadingStarted();
                final Result<List<LocationWithPromo>> result =
                        api.getPromosNear(limit, type, lastId, userLocation);
                notifyNearbyLoaded(result);
            }
        });
    }

    /**
     * Signals the start of a load: each listener's onNoData is called on the main thread once per
     * request.
     */
    private void notifyLoadingStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PromoListener listener : listeners) {
                    listener.onNoData();
                }
            }
        });
    }

    private void notifyPromoListLoaded(final Result<List<Promo>> result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PromoListener listener : listeners) {
                    listener.onPromoListLoaded(result);
                }
            }
        });
    }
    private void notifyPromoLoaded(final Result<CompanyWithPromo> result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PromoListener listener : listeners) {
                    listener.onPromoLoaded(result);
                }
            }
        });
    }

    private void notifyNearbyLoaded(final Result<List<LocationWithPromo>> result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, not when the load began. A callback
                // set mid-load receives the earlier request's result, and with none set the result
                // is dropped.
                if (nearbyCallback != null) {
                    nearbyCallback.onNearbyLoaded(result);
                }
            }
        });
    }

    private void notifyListLoaded(final String companyId, final Result<List<Promo>> result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read at delivery. Once removeListCallback has cleared the field, results still
                // in flight are dropped. A replacement callback may receive another caller's
                // results, which companyId lets it tell apart.
                if (listCallback != null) {
                    listCallback.onListLoaded(companyId, result);
                }
            }
        });
    }
}
