/*
 * Runs each data request on a background thread pool and posts its outcome to the registered
 * listeners on the main thread. Each public request builds a small Runnable that captures its
 * arguments and runs it on the cached pool. That Runnable makes one blocking PushcardApi call and
 * hands the Result to a notify method, which posts another Runnable to mainHandler. Listeners live
 * in one list that CompanyNotifyTask also iterates when its post runs. Release requests are
 * retried but report to no listener.
 */
package com.melvetra.pushcard.discount;

import android.os.Handler;
import android.os.Looper;

import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DiscountController implements DiscountDataSource {

    /**
     * Upper bound on retries after the first failed release call, so one release makes at most
     * five calls.
     */
    private static final int WATCHDOG_RETRY_COUNT = 4;

    /**
     * Package-private so CompanyNotifyTask can iterate it. Listeners are called in registration
     * order, and a listener added twice is called twice.
     */
    List<DiscountListener> listeners;

    private final Handler mainHandler;
    private final Executor executor;

    private PushcardApi repository;

    public DiscountController(PushcardApi repository) {
        this.repository = repository;
        this.listeners = new ArrayList<>();
        // A cached pool runs overlapping requests in parallel, so the results of two concurrent
        // loads may reach listeners in either order.
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void addListener(DiscountListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(DiscountListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void loadDiscounts(final int count, final String location, final String filter) {
        class LoadDiscountsTask implements Runnable {
            @Override
            public void run() {
                // onNoData is posted before the blocking call. Both posts go through the same
                // main-thread Handler, so listeners get onNoData before onDiscountsLoaded for the
                // same request.
                notifyLoadStarted();
                Result<List<Discount>> result = repository.getDiscounts(count, location, filter);
                notifyDiscountsLoaded(result);
            }
        }

        executor.execute(new LoadDiscountsTask());
    }

    @Override
    public void applyDiscount(final String code) {
        class ApplyDiscountTask implements Runnable {
            @Override
            public void run() {
                Result<Boolean> result = repository.applyDiscount(code);
                notifyDiscountApplied(result);
            }
        }

        executor.execute(new ApplyDiscountTask());
    }

    @Override
    public void loadCompany(String companyId) {
        // Same as loadCompanyDetails with fromCard set to false.
        loadCompanyDetails(companyId, false);
    }

    @Override
    public void loadCompanyDetails(final String companyId, final boolean fromCard) {
        class LoadCompanyDetailsTask implements Runnable {
            @Override
            public void run() {
                Result<FullDiscount> result = repository.getDiscount(companyId);
                notifyCompanyLoaded(result, fromCard);
            }
        }

        executor.execute(new LoadCompanyDetailsTask());
    }

    @Override
    public void releaseDiscount(final String code) {
        class ReleaseDiscountTask implements Runnable {
            @Override
            public void run() {
                int count = 0;
                Result<Boolean> result = repository.releaseDiscount(code);
                // Trace when every call fails: the first call fails, then the retries raise count
                // to 1, 2, 3 and 4, and at 4 the loop breaks after five calls in all. A success at
                // any point ends the loop, and the final result is dropped.
                while (!result.isSuccess()) {
                    result = repository.releaseDiscount(code);
                    if (++count >= WATCHDOG_RETRY_COUNT) {
                        break;
                    }
                }
            }
        }

        executor.execute(new ReleaseDiscountTask());
    }

    private void notifyLoadStarted() {
        class NotifyLoadStartedTask implements Runnable {
            @Override
            public void run() {
                for (DiscountListener listener : listeners) {
                    listener.onNoData();
                }
            }
        }

        mainHandler.post(new NotifyLoadStartedTask());
    }

    private void notifyDiscountsLoaded(final Result<List<Discount>> result) {
        class NotifyDiscountsLoadedTask implements Runnable {
            @Override
            public void run() {
                for (DiscountListener listener : listeners) {
                    listener.onDiscountsLoaded(result);
                }
            }
        }

        mainHandler.post(new NotifyDiscountsLoadedTask());
    }

    private void notifyCompanyLoaded(final Result<FullDiscount> result, final boolean fromCard) {
        mainHandler.post(new CompanyNotifyTask(this, result, fromCard));
    }

    private void notifyDiscountApplied(final Result<Boolean> result) {
        class NotifyDiscountAppliedTask implements Runnable {
            @Override
            public void run() {
                for (DiscountListener listener : listeners) {
                    listener.onDiscountApplied(result);
                }
            }
        }

        mainHandler.post(new NotifyDiscountAppliedTask());
    }

}
