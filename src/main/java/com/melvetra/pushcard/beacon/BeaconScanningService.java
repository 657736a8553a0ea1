/*
 * Background service that ranges every nearby beacon and hands qualifying scans to the
 * BeaconController. onStartCommand sets up and binds the AltBeacon manager. onBeaconServiceConnect
 * starts ranging, and each didRangeBeaconsInRegion callback may trigger a server compute whose
 * result comes back through onComputeResult. A match switches to active scan mode and schedules a
 * delayed reset on the handler; an empty result resets at once. The handler and beaconManager are
 * shared with onDestroy, which stops ranging and drops any pending reset.
 */
package com.melvetra.pushcard.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.config.ConfigKeys;
import com.melvetra.pushcard.config.ConfigManager;
import com.melvetra.pushcard.config.DurationParser;
import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.ComputeResult;
import com.melvetra.pushcard.entities.Result;

import hirondelle.date4j.DateTime;

import java.util.Collection;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconScanningService extends Service implements BeaconController.ComputeResultListener, BeaconConsumer, RangeNotifier {
    /**
     * A Region with all identifiers null matches any beacon, so ranging covers every beacon in
     * range.
     */
    private static Region beaconRegion = new Region("allbeacons", null, null, null);
    private long activeBetweenScanPeriod;
    private BeaconLogger beaconLogger;
    private BeaconController beaconController;
    private BeaconManager beaconManager;
    private long idleBetweenScanPeriod;
    private Handler handler;
    private int minBeaconCount;
    private boolean scanning = false;
    private ConfigManager settings;

    private void loadSettings() {
        try {
            // Unboxing a null config value throws NullPointerException, which falls back to a
            // minimum of one beacon.
            this.minBeaconCount = (Integer) this.settings.getValue(ConfigKeys.getBeaconAmountKeys());
        } catch (NullPointerException nullPointerException) {
            this.minBeaconCount = 1;
        }
        this.activeBetweenScanPeriod = 4000L;
        this.idleBetweenScanPeriod = 4000L;
        // scanning starts as false, so this call changes nothing at first; after active mode it
        // switches back to idle periods.
        this.setScanMode(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onBeaconServiceConnect() {
        try {
            this.beaconManager.updateScanPeriods();
        } catch (RemoteException remoteException) {
            Log.e("allbeacons", remoteException.getMessage());
        }
        this.beaconController.refreshBeacons();
        // The notifier is added before ranging starts, so the first ranging result is delivered.
        this.beaconManager.addRangeNotifier(this);
        try {
            this.beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            this.beaconManager.startRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException remoteException) {
            Log.e("allbeacons", remoteException.toString());
        } catch (NullPointerException nullPointerException) {
            Log.e("allbeacons", nullPointerException.toString());
        }
    }

    @Override
    public void onComputeResult(Result<ComputeResult> result) {
        if (result.isSuccess()) {
            String message = new StringBuilder().append("Beacon/compute returned ")
                    .append(result.result != null ? "pos_id " + result.result.company.id + " " + result.result.pos.toString() : "{}").toString();
            this.beaconLogger.log(message, DateTime.now(TimeZone.getDefault()));
            if (result.result != null) {
                String companyId = result.result.company.id;
                // The controller is told about a new company only when it is not already tracking
                // it, which avoids a second load.
                if (!this.beaconController.isKnownBeacon(companyId)) {
                    this.beaconController.onPushcardReceived(result.result.company);
                }
                this.beaconController.onDiscountUpdate(companyId, result.result.pos.name);
                this.beaconController.onBeaconSeen(companyId);
                this.setScanMode(true);
                long delay;
                try {
                    delay = DurationParser.parseDuration((String) this.settings.getValue(ConfigKeys.getDiscountMinimizedKeys()));
                } catch (NullPointerException nullPointerException) {
                    nullPointerException.printStackTrace();
                    delay = 3600000L;
                }
                // Removing the pending message first means every new match restarts the countdown;
                // with a NullPointerException on the config value the reset comes after 3600000
                // ms.
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1, delay);
            } else {
                this.beaconController.reset();
                this.setScanMode(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppComponent component = (AppComponent) this.getApplication();
        this.beaconController = component.getBeaconController();
        this.settings = component.getConfigManager();
        // The config is reloaded here only when none is loaded yet, so loadSettings reads the
        // beacon count from it.
        if (!this.settings.hasConfig()) {
            this.settings.reload();
        }
        this.beaconLogger = component.getBeaconLogger();
        this.loadSettings();
        // Delayed message resets the controller after a beacon match
        this.handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                BeaconScanningService.this.beaconController.reset();
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.beaconManager.stopRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException remoteException) {
            Log.e("allbeacons", remoteException.getMessage());
        } catch (NullPointerException nullPointerException) {
            Log.e("allbeacons", nullPointerException.getMessage());
        }
        // A reset still pending after a match is dropped; the controller is reset below.
        this.handler.removeMessages(1);
        // Each teardown step sits in one try block, so an exception here skips the remaining
        // steps.
        try {
            this.beaconController.reset();
            this.beaconManager.removeRangeNotifier(this);
            this.beaconManager.unbind(this);
            this.beaconManager = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.beaconController.refreshBeacons();
        this.loadSettings();
        // Set before the manager instance is fetched and configured on each start.
        BeaconManager.setAndroidLScanningDisabled(true);
        this.beaconManager = BeaconManager.getInstanceForApplication(this);
        try {
            if (this.beaconManager.checkAvailability()) {
                // Only iBeacon-style frames matching this layout are parsed; the layout string is
                // passed to BeaconParser as written.
                this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                this.beaconManager.setBackgroundMode(true);
                this.beaconManager.setForegroundBetweenScanPeriod(this.idleBetweenScanPeriod);
                this.beaconManager.setForegroundScanPeriod(3000L);
                this.beaconManager.setBackgroundBetweenScanPeriod(this.idleBetweenScanPeriod);
                this.beaconManager.setBackgroundScanPeriod(3000L);
                // Binding leads to onBeaconServiceConnect, where ranging actually starts.
                this.beaconManager.bind(this);
            }
        } catch (BleNotAvailableException bleNotAvailableException) {
            // Without Bluetooth LE the service stops itself.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only a real change of mode pushes new periods to the manager. A null manager or a
     * RemoteException is printed, but the new mode is kept.
     */
    private void setScanMode(boolean active) {
        if (this.scanning != active) {
            this.scanning = active;
            try {
                this.beaconManager.setBackgroundBetweenScanPeriod(active ? this.activeBetweenScanPeriod : this.idleBetweenScanPeriod);
                this.beaconManager.setForegroundBetweenScanPeriod(active ? this.activeBetweenScanPeriod : this.idleBetweenScanPeriod);
                this.beaconManager.updateScanPeriods();
            } catch (RemoteException | NullPointerException exceptions) {
                exceptions.printStackTrace();
            }
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Runs on every scan cycle, but the controller refetches only when its list is empty or
        // stale.
        this.beaconController.refreshBeacons();
        // The raw count is checked here, and filterBeacons checks it again after unknown beacons
        // are removed.
        if (collection.size() >= this.minBeaconCount){
            StringBuilder beaconStringBuilder = new StringBuilder();
            beaconStringBuilder.append("Beacons detected ");
            for (Beacon beacon : collection) {
                beaconStringBuilder.append(new BeaconInfo(beacon).toString());
                beaconStringBuilder.append(", ");
            }
            this.beaconLogger.log(beaconStringBuilder.toString(), DateTime.now(TimeZone.getDefault()));
            // The cooldowns are checked before filtering, so no compute request is sent while they
            // are active.
            if (this.beaconController.canRequestDiscount()) {
                this.beaconController.filterBeacons(collection, this, this.minBeaconCount);
            }
        }
    }
}
