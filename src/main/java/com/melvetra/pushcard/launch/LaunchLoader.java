/*
 * Runs the launch work in one background pass. It gets the token, loads subscriptions on first
 * launch, stores the favorite count in the analytics profile, saves the terms text to preferences
 * and refreshes the configuration, then pads the run to at least one second. Only the token result
 * reaches the activity, so a subscription failure is copied onto it as its error.
 */
package com.melvetra.pushcard.launch;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.subscribe.SubscribeModel;
import com.melvetra.pushcard.utils.CommonUtils;

public class LaunchLoader extends AsyncTaskLoader {
    private LaunchDataSource dataSource;
    private long startTime;
    private Context context;
    private SubscribeModel subscriptionRepository;
    private boolean firstLaunch;
    private ConfigManager configManager;

    public LaunchLoader(Context context, LaunchDataSource dataSource,
                        SubscribeModel subscriptionRepository,
                        boolean firstLaunch, ConfigManager configManager) {
        super(context);
        this.context = context;
        this.dataSource = dataSource;
        // The start time is taken at construction, so the one-second minimum counts from when the
        // loader is created, not from when the background work begins.
        startTime = System.currentTimeMillis();
        this.subscriptionRepository = subscriptionRepository;
        this.firstLaunch = firstLaunch;
        this.configManager = configManager;

        // Starts loading right away from the constructor.
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    public Result<String> loadData() {
        synchronized (this) {
            Result token = dataSource.getToken();

            if (firstLaunch) {
                Result subscriptions = subscriptionRepository.loadSubscriptions();
                if (!subscriptions.isSuccess()) {
                    // The subscription error replaces the token's error, because the token result
                    // is the only thing the activity receives.
                    token.error = subscriptions.error;
                }
            }

            Result current = dataSource.getVersion();
            if (current.isSuccess()) {
                AnalyticsUserProfile.setProfileProperty(context, "Favorites", current.result);
            }

            Result terms = dataSource.getTermsOfUse();
            if (terms.isSuccess()) {
                // Terms are stored only on success, so a failed fetch keeps whatever text was
                // saved before.
                CommonUtils.getPreferences(getContext()).edit().putString("com.melvetra.pushcard.preferences.TERMS_OF_USE", (String) terms.result).apply();
            }

            configManager.reload();
            configManager.refreshFromServer();

            // Keep the splash screen visible for at least one second
            long endTime = System.currentTimeMillis();
            // Example: if the work took 300 ms, the thread sleeps 700 ms; at 1000 ms or more it
            // does not sleep. An interrupt prints a trace and ends the wait early.
            if (endTime - startTime < 1000) {
                try {
                    Thread.sleep(1000 - (endTime - startTime));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return token;
        }
    }
}
