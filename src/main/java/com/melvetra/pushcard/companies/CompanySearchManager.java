/*
 * Runs each presenter request on a background thread pool and reports the outcome on the main
 * thread to every registered CompaniesView. Each public request wraps one blocking repository call
 * in a local Runnable. That runnable posts onNoData, makes the call, then posts the result through
 * a notify helper that loops over the views. setFavoriteNotify is the exception: it sends nothing
 * to the views. The views list is read only inside runnables posted to the main looper.
 */
package com.melvetra.pushcard.companies;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.utils.DistanceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CompanySearchManager implements CompaniesPresenter{

    /**
     * A plain ArrayList, so adding the same view twice delivers each callback to it twice.
     */
    private List<CompaniesView> listeners;
    private PushcardApi repository;
    private Context appContext;
    /**
     * Written on the caller's thread in loadCompanies and read on a pool thread, hence volatile.
     */
    private volatile Location lastLocation;
    private final Executor executor;
    private final Handler mainHandler;


    public CompanySearchManager(PushcardApi repository, Context appContext) {
        this.repository = repository;
        this.listeners = new ArrayList<>();
        this.appContext = appContext;
        // A cached pool starts threads on demand. Requests therefore run in parallel, and their
        // results can reach the views in any order.
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void addView(CompaniesView view) {
        listeners.add(view);
    }

    @Override
    public void removeView(CompaniesView view) {
        listeners.remove(view);
    }

    @Override
    public void loadCompanies(final int limit, final String lastId) {
        // Only a first page, marked by a null lastId, refreshes the location. Later pages reuse
        // the stored one so paging keeps the same origin. With no known location, null is stored
        // and passed to the repository.
        if (lastId == null) {
            Location mLastLoc = DistanceUtils.getLastKnownLocation(appContext);
            if (mLastLoc == null) {
                lastLocation = null;
            } else {
                lastLocation = mLastLoc;
            }
        }

        class SearchWithLocationTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<List<Company>> result = repository.getCompaniesNear(limit, lastId, lastLocation);
                // lastId == null tells the views this is a fresh list rather than a further page.
                notifyCompaniesLoaded(result, lastId == null);
            }
        }

        executor.execute(new SearchWithLocationTask());
    }

    @Override
    public void loadFavorites(final int limit, final String lastId) {
        class LoadFavoritesTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<List<Company>> result = repository.getFavorites(limit, lastId);
                notifyCompaniesLoaded(result, lastId == null);
            }
        }

        executor.execute(new LoadFavoritesTask());
    }

    @Override
    public void searchCompanies(final String query, final int limit, final String lastId) {
        class SearchTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<List<Company>> result = repository.searchCompanies(query, limit, lastId);
                notifyCompaniesLoaded(result, lastId == null);
            }
        }

        executor.execute(new SearchTask());
    }

    /**
     * The result of repository.addFavorite reaches every view through onFavoriteChanged.
     */
    @Override
    public void addFavorite(final String companyId) {
        class AddFavoriteTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<Boolean> result = repository.addFavorite(companyId);
                notifyFavoriteUpdated(result);
            }
        }

        executor.execute(new AddFavoriteTask());
    }

    @Override
    public void removeFavorite(final String companyId) {
        class RemoveFavoriteTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<Boolean> result = repository.removeFavorite(companyId);
                notifyFavoriteUpdated(result);
            }
        }

        executor.execute(new RemoveFavoriteTask());
    }

    @Override
    public void loadCompany(final String companyId) {
        class LoadDetailsTask implements Runnable {
            @Override
            public void run() {
                notifyLoadingStarted();
                final Result<CompanyDetail> result = repository.getCompany(companyId);
                notifyDetailsLoaded(result);
            }
        }

        executor.execute(new LoadDetailsTask());
    }

    @Override
    public void setFavoriteNotify(final String companyId, final boolean vip) {
        // Fire and forget: no onNoData is sent and the repository result is dropped.
        class UpdateNotificationTask implements Runnable {
            @Override
            public void run() {
                repository.setFavoriteNotify(companyId, vip);
            }
        }

        executor.execute(new UpdateNotificationTask());
    }


    /**
     * Posted before each request so every view sees the request start before its result arrives.
     */
    private void notifyLoadingStarted() {
        class NotifyLoadingTask implements Runnable {
            @Override
            public void run() {
                for (CompaniesView listener : listeners) {
                    listener.onNoData();
                }
            }
        }

        mainHandler.post(new NotifyLoadingTask());
    }

    private void notifyFavoriteUpdated(final Result<Boolean> result) {
        class NotifyFavoriteTask implements Runnable {
            @Override
            public void run() {
                for (CompaniesView listener : listeners) {
                    listener.onFavoriteChanged(result);
                }
            }
        }

        mainHandler.post(new NotifyFavoriteTask());
    }

    private void notifyDetailsLoaded(final Result<CompanyDetail> result) {
        class NotifyDetailsTask implements Runnable {
            @Override
            public void run() {
                // A copy, since a view may remove itself here (a card without discount stops).
                for (CompaniesView listener : new ArrayList<>(listeners)) {
                    listener.onItemLoaded(result);
                }
            }
        }

        mainHandler.post(new NotifyDetailsTask());
    }

    /**
     * initialLoading is passed through so each view can choose between replacing its list and
     * appending a page.
     */
    private void notifyCompaniesLoaded(final Result<List<Company>> result, final boolean initialLoading) {
        class NotifyCompaniesTask implements Runnable {
            @Override
            public void run() {
                for (CompaniesView listener : listeners) {
                    listener.onCompaniesLoaded(result, initialLoading);
                }
            }
        }

        mainHandler.post(new NotifyCompaniesTask());
    }
}
