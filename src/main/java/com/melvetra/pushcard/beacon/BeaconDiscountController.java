/*
 * Drives the discount flow for beacons that the service has matched to a company. The controller
 * keeps a list of known beacon ids, which is fetched on a single background thread and refreshed
 * once the time stored in preferences is older than the configured duration. filterBeacons keeps
 * only known beacons and asks the API which company they belong to. onPushcardReceived loads that
 * company through DiscountDataSource. onCompanyLoaded stores the discount code, and onBeaconSeen
 * applies it once. reset releases the code. The cooldown timestamps are checked in
 * canRequestDiscount.
 */
package com.melvetra.pushcard.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.api.PushcardApi;
import com.melvetra.pushcard.config.ConfigKeys;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.config.DurationParser;
import com.melvetra.pushcard.debug.DebugInfoHub;
import com.melvetra.pushcard.deeplink.DiscountStore;
import com.melvetra.pushcard.discount.DiscountDataSource;
import com.melvetra.pushcard.discount.DiscountSelection;
import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.utils.CommonUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;

public class BeaconDiscountController implements BeaconController, DiscountDataSource.DiscountListener {
    private String discountName;
    private FullDiscount currentDiscount;
    private final Executor executor;
    private PushcardApi api;
    private long lastBeaconTime = 0L;
    private long lastApplyTime = 0L;
    private long lastDiscountTime = 0L;
    private BeaconLogger beaconLogger;
    private DiscountDataSource discountService;
    private boolean discountApplied;
    private boolean scanEnabled;
    /**
     * Set when a company load starts and cleared in onCompanyLoaded, so repeated matches for the
     * same company do not start a second load.
     */
    private boolean requestPending = false;
    private DiscountSelection discountSelection;
    private DiscountStore discountStore;
    /**
     * Volatile because BeaconsFetcher replaces the whole list on the executor thread while the
     * scanning callbacks read it.
     */
    private volatile List<String> knownBeaconIds;
    private final ConfigManager settingsProvider;
    private SharedPreferences preferences;
    private String pushcardId;
    private Context context;

    public BeaconDiscountController(PushcardApi api, AppComponent appComponent, Context context) {
        this.api = api;
        this.executor = Executors.newSingleThreadExecutor();
        this.discountService = appComponent.getDiscountDataSource();
        this.discountService.addListener(this);
        this.context = context;
        this.preferences = CommonUtils.getPreferences(this.context);
        this.discountStore = appComponent.getDiscountStore();
        this.discountSelection = appComponent.getDiscountSelection();
        this.beaconLogger = appComponent.getBeaconLogger();
        this.knownBeaconIds = new ArrayList<>();
        // Must stay after knownBeaconIds is set: with an empty list the fetch is queued without
        // calling isBeaconListStale, which reads settingsProvider, and settingsProvider is not
        // assigned until the last line.
        this.refreshBeacons();
        this.scanEnabled = false;
        this.discountApplied = false;
        this.settingsProvider = appComponent.getConfigManager();
    }

    @Override
    public void setScanEnabled(boolean enabled) {
        this.scanEnabled = enabled;
    }

    @Override
    public void onPushcardReceived(CompanyDetail companyDetail) {
        // lastBeaconTime becoming non-zero together with pushcardId is what isKnownBeacon later
        // checks.
        String companyId = companyDetail.id;
        this.lastBeaconTime = System.currentTimeMillis();
        this.pushcardId = companyId;
        if (!this.requestPending) {
            this.discountService.loadCompany(this.pushcardId);
            this.requestPending = true;
        }
    }

    @Override
    public void reset() {
        // Releases only when both a company and a code are known, then clears them, so the next
        // company's discount can be applied.
        // Discount settings are deactivated on every call.
        if (this.pushcardId != null && this.discountName != null) {
            this.discountService.releaseDiscount(this.discountName);
            this.pushcardId = null;
            this.discountName = null;
            this.discountApplied = false;
        }
        this.discountSelection.setActive(false);
    }

    @Override
    public boolean isKnownBeacon(String companyId) {
        return companyId.equals(this.pushcardId) && this.lastBeaconTime > 0L;
    }

    @Override
    public void onBeaconSeen(String companyId) {
        // Applies the code at most once per company: onDiscountApplied sets discountApplied, and
        // only reset clears it.
        if (companyId.equals(this.pushcardId) && !this.discountApplied && this.scanEnabled) {
            this.discountService.applyDiscount(this.discountName);
        }
    }

    @Override
    public void refreshBeacons() {
        this.fetchBeaconsIfStale();
    }

    private void fetchBeaconsIfStale() {
        try {
            // An empty list always refetches, whatever the time stored in preferences. Any
            // exception while scheduling is printed and ignored.
            if (this.knownBeaconIds.isEmpty() || this.isBeaconListStale()) {
                this.executor.execute(new BeaconsFetcher(0.0, 0.0));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private boolean isBeaconListStale() {
        // A NullPointerException while reading or parsing the config value keeps the 60000 ms
        // default. For example, an update stored 90000 ms ago counts as stale.
        long duration = 60000L;
        String durationStr = null;
        try {
            durationStr = (String) this.settingsProvider.getValue(ConfigKeys.getBeaconRefreshKeys());
            duration = DurationParser.parseDuration(durationStr);
        } catch (NullPointerException nullPointerException) {}
        // Read from preferences, so the staleness check still holds across process restarts.
        Long lastUpdateTime = this.preferences.getLong("com.melvetra.pushcard.preferences.BEACONS_LAST_UPDATE_TIME", 0L);
        return System.currentTimeMillis() - lastUpdateTime > duration;
    }

    @Override
    public void onDiscountUpdate(String companyId, String posName) {
        if (this.discountName == null && !this.requestPending) {
            this.discountService.loadCompany(companyId);
        }
    }

    /**
     * Runs on the caller's thread, including the blocking computeBeacons call. If minCount is 0 or
     * less, an empty match list is still sent to the server.
     */
    @Override
    public void filterBeacons(Collection<Beacon> beacons, BeaconController.ComputeResultListener computeResultListener, int minCount) {
        List<BeaconInfo> beaconInfos = new ArrayList<BeaconInfo>();
        for (Beacon beacon : beacons) {
            BeaconInfo beaconInfo = new BeaconInfo(beacon);
            if (this.knownBeaconIds.contains(beaconInfo.uuid) && beaconInfo.distance < 8.988465674311579E307) {
                beaconInfos.add(beaconInfo);
            }
        }
        if (beaconInfos.size() >= minCount) {
            DebugInfoHub.getInstance().addBeaconScan(beaconInfos);
            computeResultListener.onComputeResult(this.api.computeBeacons(beaconInfos));
        }
    }

    @Override
    public boolean canRequestDiscount() {
        // Both cooldowns must pass: by default 60000 ms since a discount was applied and 5000 ms
        // since a company load succeeded. Timestamps start at 0, so the first request passes right
        // away.
        long applyCooldown = 60000L;
        try {
            applyCooldown = DurationParser.parseDuration((String) this.settingsProvider.getValue(ConfigKeys.getBeaconAfterSuccessKeys()));
        } catch (NullPointerException nullPointerException) {}
        long loadCooldown = 5000L;
        try {
            loadCooldown = DurationParser.parseDuration((String) this.settingsProvider.getValue(ConfigKeys.beaconDefaultKeys));
        } catch (NullPointerException nullPointerException) {}
        return System.currentTimeMillis() - this.lastApplyTime > applyCooldown && System.currentTimeMillis() - this.lastDiscountTime > loadCooldown;
    }

    @Override
    public void onCompanyLoaded(Result<FullDiscount> result, boolean fromCard) {
        // Cleared for card loads too, so a new beacon match can start the next load.
        this.requestPending = false;
        if (!fromCard) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Discount/get returned ");
            if (result.isSuccess()) {
                // Set on any successful response, even a null one, which starts the load cooldown
                // used by canRequestDiscount.
                this.lastDiscountTime = System.currentTimeMillis();
                if (result.result != null) {
                    this.currentDiscount = result.result;
                    this.discountSelection.setCompany(this.currentDiscount.company);
                    this.discountSelection.setActive(true);
                    // This code is what onBeaconSeen applies and reset later releases.
                    this.discountName = this.currentDiscount.company.discount.code;
                    stringBuilder.append(this.discountName);
                    this.discountStore.show(result.result);
                } else {
                    stringBuilder.append("null");
                }
            } else {
                stringBuilder.append("error ");
                stringBuilder.append(result.error);
            }
            this.beaconLogger.log(stringBuilder.toString(), DateTime.now(TimeZone.getDefault()));
        }
    }

    @Override
    public void onDiscountApplied(Result<Boolean> result) {
        if (result.isSuccess()) {
            // Records the time used by the applied-discount cooldown in canRequestDiscount.
            this.discountApplied = true;
            this.lastApplyTime = System.currentTimeMillis();
            this.beaconLogger.log("Discount " + this.discountName + " applied", DateTime.now(TimeZone.getDefault()));
            String type = "";
            // Levels other than the three listed leave the Type property as an empty string.
            switch (this.currentDiscount.company.discount.level) {
                case FIX: {
                    type = "fix";
                    break;
                }
                case BASE: {
                    type = "pushcard";
                    break;
                }
                case BEARER: {
                    type = "bearer";
                    break;
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("Brand name", this.currentDiscount.company.title);
            params.put("Discount", this.currentDiscount.company.discount.getValue(this.currentDiscount.company.discount.level));
            params.put("Type", type);
            // Sets Offers on the profile to 1, not an increment of the earlier value.
            AnalyticsUserProfile.setProfileIntProperty(this.context, "Offers", 1);
            AnalyticsTracker.trackEventWithProps(this.context, "Card accept", params);
            AnalyticsTracker.flush(this.context);
        }
    }

    @Override
    public void onDiscountsLoaded(Result<List<Discount>> result) {

    }

    @Override
    public void onNoData() {

    }

    /**
     * Runs on the controller's single-thread executor, so fetches run one at a time. It is always
     * built with 0.0, 0.0 coordinates.
     */
    private class BeaconsFetcher implements Runnable {
        private double latitude;
        private double longitude;

        BeaconsFetcher(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void run() {
            Result result = BeaconDiscountController.this.api.getBeaconIdsNear(this.latitude, this.longitude);
            if (result.isSuccess()) {
                // On failure the old list and the stored timestamp are kept, so the next refresh
                // tries again.
                BeaconDiscountController.this.knownBeaconIds = (List) result.result;
                BeaconDiscountController.this.preferences.edit().putLong("com.melvetra.pushcard.preferences.BEACONS_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
            }
        }
    }
}
