/*
 * Supplies launch data to the loader. The device token comes from stored preferences or, when none
 * is stored, from the API; a new token is then saved and the device state is reported to
 * analytics. The terms text and the counter are fetched from the API on every call, and the
 * first-launch flag is read from preferences.
 */
package com.melvetra.pushcard.launch;

import android.content.Context;

import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.utils.CommonUtils;

public class DefaultLaunchDataSource implements LaunchDataSource {
    private PushcardApi apiClient;
    private Context context;

    public DefaultLaunchDataSource(Context context, PushcardApi apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    @Override
    public Result<String> getToken() {

        Result<String> result = new Result<>();
        String token = CommonUtils.getToken(context);
        // With no stored token, one is requested for platform "android" with the device id; a
        // failed result is returned without saving anything.
        if (token == null) {
            result = apiClient.requestToken("android", CommonUtils.getDeviceId(context));

            if (result.isSuccess()) {
                CommonUtils.saveToken(context, result.result);
                AnalyticsTracker.reportDeviceState(context);
            }
        } else {
            result.result = token;
        }
        return result;
    }

    @Override
    public Result<String> getTermsOfUse() {
        return apiClient.getLabel("terms");
    }

    @Override
    public Result<Integer> getVersion() {
        // The counter value is the favorite count reported by the API.
        return apiClient.getFavoriteCount();
    }

    @Override
    public boolean isFirstLaunch() {
        // Defaults to true when the key was never written; LauncherActivity writes false on the
        // demo-screen path.
        return CommonUtils.getPreferences(context).getBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", true);
    }
}
