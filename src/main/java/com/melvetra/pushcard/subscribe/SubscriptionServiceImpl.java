/*
 * Implements the subscription model over PushcardApi. refresh loads categories, card types and the
 * user's interests, marks matching entries as favorites and caches the combined catalog, while
 * saveSubscriptions sends a selection. Progress and outcomes go to every registered
 * SubscribeListener, and setSubscription and fetchSubscription report to the single
 * ResultCallback. The listener list and the cached catalog are shared between worker threads and
 * main-thread callbacks.
 */
package com.melvetra.pushcard.subscribe;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Repository calls run on a cached thread pool, saves one at a time on a thread of their own, and
 * every result is posted back to the main looper.
 */
public class SubscriptionServiceImpl implements SubscribeModel {

    private PushcardApi repository;
    /**
     * Iterated by the notify tasks on the main looper; SubscribeActivity adds and removes itself
     * from onCreate and onDestroy, which also run on the main thread.
     */
    private List<SubscribeListener> listeners;
    private final Executor executor;
    private final Executor saveExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler;
    private Catalog cachedSubscriptions;
    private ResultCallback resultCallback;

    public SubscriptionServiceImpl(PushcardApi repository) {
        this.repository = repository;
        this.listeners = new ArrayList<>();
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Until a load succeeds, getSubscriptions returns this catalog built from two null lists.
        this.cachedSubscriptions = new Catalog(null, null);
    }

    @Override
    public void addListener(SubscribeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void removeListener(SubscribeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Result<Catalog> loadSubscriptions() {
        // Runs on the calling thread and blocks on each repository call; refresh calls it from the
        // pool.
        Result<List<Category>> discounts = repository.getCategories(null);
        Result<List<CardType>> cardTypes = repository.getCardTypes();
        Result<Catalog> result = new Result<>();

        if (discounts.isSuccess() && cardTypes.isSuccess()) {
            //load favorites
            Result<Catalog> profile = repository.getInterests();
            if (profile.isSuccess()) {
                for (Category discount : discounts.result) {
                    // contains relies on Category equality, so matching depends on how Category
                    // defines equals.
                    if (profile.result.getCategories().contains(discount)) {
                        discount.favorite = true;
                    }
                }

                for (CardType cardType : cardTypes.result) {
                    if (profile.result.getCardTypes().contains(cardType)) {
                        cardType.favorite = true;
                    }
                }
            }
            // Only a fully successful load replaces the cache, so a failure keeps the previous
            // catalog.
            cachedSubscriptions = new Catalog(discounts.result, cardTypes.result);
            result.result = cachedSubscriptions;
        }
        else {
            // The categories error is used when it is non-empty; otherwise the card types error is
            // reported, even if that one is empty too.
            result.error = !TextUtils.isEmpty(discounts.error) ? discounts.error : cardTypes.error;
        }
        return result;
    }

    @Override
    public Catalog getSubscriptions() {
        return cachedSubscriptions;
    }

    @Override
    public void refresh() {
        class RefreshTask implements Runnable {
            @Override
            public void run() {
                // Both notifications go through the same main handler, so listeners see onLoading
                // before onLoaded.
                notifyLoading();
                Result<Catalog> result = loadSubscriptions();
                notifyLoaded(result);
            }
        }
        executor.execute(new RefreshTask());
    }

    @Override
    public void saveSubscriptions(final Catalog catalog) {
        class SaveTask implements Runnable {
            @Override
            public void run() {
                notifyLoading();
                Result<Boolean> result = repository.saveInterests(catalog);

                notifySaved(result);
            }
        }

        // Saves run one after another in the order they were asked for, so the last selection is
        // the one the server keeps.
        saveExecutor.execute(new SaveTask());
    }

    /**
     * Posted rather than called directly, so listener callbacks run on the main thread and can
     * touch views.
     */
    private void notifyLoading() {
        class NotifyLoadingTask implements Runnable {
            @Override
            public void run() {
                for (SubscribeListener listener : listeners) {
                    listener.onLoading();
                }
            }
        }

        mainHandler.post(new NotifyLoadingTask());
    }

    private void notifyLoaded(final Result<Catalog> result) {
        class NotifyLoadedTask implements Runnable {
            @Override
            public void run() {
                for (SubscribeListener listener : listeners) {
                    listener.onLoaded(result);
                }
            }
        }

        mainHandler.post(new NotifyLoadedTask());
    }

    /**
     * resultCallback is read when the task runs on the main thread, so it must be set by then or
     * the call throws there.
     */
    private void notifyResult(final Result<Subscription> result) {
        class NotifyResultTask implements Runnable {
            @Override
            public void run() {
                resultCallback.onResult(result);
            }
        }

        mainHandler.post(new NotifyResultTask());
    }

    private void notifySaved(final Result<Boolean> result) {
        class NotifySavedTask implements Runnable {
            @Override
            public void run() {
                for (SubscribeListener listener : listeners) {
                    listener.onSaved(result);
                }
            }
        }
        mainHandler.post(new NotifySavedTask());
    }

    @Override
    public void setSubscription(final String type, final String expire, final List<String> companyIds) {
        class SetSubscriptionTask implements Runnable {

            /**
             * The constructor copies the method's arguments into these fields, so the task uses
             * the values passed to this call.
             */
            private String type;
            private String expire;
            private List<String> companyIds;

            public SetSubscriptionTask(String type, String expire, List<String> companyIds) {
                this.type = type;
                this.expire = expire;
                this.companyIds = companyIds;
            }

            @Override
            public void run() {
                notifyResult(repository.setSubscription(type, expire, companyIds));
            }
        }
        executor.execute(new SetSubscriptionTask(type, expire, companyIds));
    }

    @Override
    public void fetchSubscription() {
        class FetchSubscriptionTask implements  Runnable {

            @Override
            public void run() {
                // Shares the cached pool with refresh, so a fetch and a load can run at the same
                // time.
                notifyResult(repository.getSubscription());
            }
        }
        executor.execute(new FetchSubscriptionTask());
    }
}
