/*
 * Tests beacon scanning end to end under Robolectric. Static helpers build the scanning service
 * once its beacon list has loaded, hand it a ranged beacon as the library would, and count the
 * app's backend calls in the debug log. The tests check which events start the service, what a hit
 * does in the foreground and in the background, that a destroyed service stops listening, and how
 * often a release is retried with no server. Time moves by idling the main looper's clock, so
 * delays of seconds or an hour pass at once.
 */
package com.melvetra.pushcard.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.debug.DebugInfoHub;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.BadgeCounter;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.discount.TurnedDiscountFragment;
import com.melvetra.pushcard.entities.Request;
import com.melvetra.pushcard.launch.BluetoothStartActivity;
import com.melvetra.pushcard.launch.LauncherActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Beacon scanning: what starts it, and ranged beacons through to the discount and its release. */
public class BeaconsTest extends AppTest {

    /**
     * Used as id1 for the foreground hits; with major 100 and minor 1, the foreground test expects
     * company c1.
     */
    public static final String KONTAKT = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** The scanning service as a start request brings it up, once it has the known-beacon list. */
    public static BeaconScanningService scanner(Context app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Runs create and then startCommand with flags 0 and start id 1, as a start request would.
        BeaconScanningService service = Robolectric.buildService(BeaconScanningService.class).create().startCommand(0, 1).get();
        // Returns only once the service has stored a nonzero update time for its beacon list, so
        // later range calls come after that list is in place.
        waitFor(() -> CommonUtils.getPreferences(app).getLong("com.melvetra.pushcard.preferences.BEACONS_LAST_UPDATE_TIME", 0) > 0);
        return service;
    }

    /** The radio's part: the library hands the service what it ranged. */
    public static void range(BeaconScanningService service, String uuid, int major, int minor) {
        // Major and minor go in as decimal strings; the RSSI of -60 and the transmit power of -59
        // are the same for every hit.
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2("" + major).setId3("" + minor).setRssi(-60).setTxPower(-59).build();
        // Calls the ranging callback directly, with a region whose ids are all null, so no radio
        // scan takes part.
        service.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("allbeacons", null, null, null));
    }

    public static int requests(String path) {
        int n = 0;
        // Counts over a copy, since the app may add events while the test is counting.
        for (Request request : new ArrayList<>(DebugInfoHub.getInstance().getServerEvents())) {
            // Request.toString puts a space after the path, so the trailing space matches this
            // exact path and not a longer path that begins with the same letters.
            n += request.toString().startsWith(path + " ") ? 1 : 0;
        }
        return n;
    }

    private static Fragment banner(PushcardMainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag(TurnedDiscountFragment.TAG);
    }

    private static void idleFor(Duration duration) {
        // Advances the paused main looper's clock and runs every task that falls due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void launchAsksForBluetoothThenScansAsDoBootAndBluetoothOn() {
        signIn();
        // With FIRST_LAUNCH false, location granted and Bluetooth off, the launcher's next screen
        // is expected to be BluetoothStartActivity.
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent ask = nextScreen(launcher);
        assertEquals(BluetoothStartActivity.class.getName(), ask.getComponent().getClassName());

        // Before the user started the app, Bluetooth coming on starts no scanning
        BluetoothStartActivity screen = open(BluetoothStartActivity.class, ask);
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        app.sendBroadcast(on);
        runFor(100);
        // getNextStartedService removes what it returns, so each null or match checks only the
        // starts since the previous call.
        assertNull(shadowOf(app).getNextStartedService());
        // the screen closes once Bluetooth is on and the launch goes on
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the screen's RESULT_OK back to the launcher, which then opens the main screen and
        // starts scanning.
        shadowOf(launcher).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(PushcardMainActivity.class.getName(), nextScreen(launcher).getComponent().getClassName());
        assertEquals(BeaconScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // From here on the user counts as having started the app, so Bluetooth events may start
        // scanning.
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.IS_USER_STARTED", true).apply();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        runFor(100);
        // Bluetooth turning off starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(on);
        runFor(100);
        assertEquals(BeaconScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runFor(100);
        // A boot broadcast starts the service as well.
        assertEquals(BeaconScanningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void inTheForegroundAHitShowsTheDiscountWhichTheCardAppliesAndIdleReleases() {
        String token = signIn();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        PushcardMainActivity main = open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        // The main screen is open before the hit, so the app is in the foreground.
        BeaconScanningService service = scanner(app);
        range(service, KONTAKT, 100, 1);

        // In the foreground the hit opens the discount card for c1 directly instead of posting a
        // notice.
        Intent card = nextScreen(main);
        assertEquals(SingleDiscountActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("c1", card.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        waitFor(() -> banner(main) != null && banner(main).isAdded());

        // the card applies the discount after discount.interval.before-apply
        open(SingleDiscountActivity.class, card);
        // Four seconds plus 300 ms are not yet enough for the card to apply the discount, and one
        // more second is, so the apply delay falls between those marks.
        idleFor(Duration.ofSeconds(4));
        runFor(300);
        assertTrue(server.received(token).isEmpty());
        idleFor(Duration.ofSeconds(1));
        // The server records false for c1 once the discount is applied.
        waitFor(() -> Boolean.FALSE.equals(server.received(token).get("c1")));

        // no hit for discount.interval.minimized: released, and the banner goes
        idleFor(Duration.ofHours(1));
        // An hour without another hit releases the discount, which the server records as true for
        // c1, and then the banner fragment is removed.
        waitFor(() -> Boolean.TRUE.equals(server.received(token).get("c1")));
        waitFor(() -> banner(main) == null);
    }

    @Test
    public void inTheBackgroundAHitIsANoticeOncePerCompanyWithinPushTtl() {
        signIn();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // A cached process importance makes the app count as being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        BeaconScanningService service = scanner(app);
        range(service, "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 200, 1);

        waitFor(() -> shadowOf(notices).size() == 1);
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        // The notice must sit on a channel that exists.
        assertNotNull(notices.getNotificationChannel(notice.getChannelId()));
        assertEquals(app.getString(R.string.notification_title_fish), shadowOf(notice).getContentTitle());
        assertTrue(shadowOf(notice).getContentText().toString().contains("Ромашка"));
        // The badge counter keys companies by the hash code of their id.
        assertTrue(BadgeCounter.getInstance(app).getCompanyIds().contains("c4".hashCode()));
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SingleDiscountActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("c4", tap.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        // A tap opens the discount card for c4 and marks it as coming from a notification.
        assertTrue(tap.getBooleanExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", false));

        // a reset, the compute cooldown (beacon.interval.compute.default) and a new hit: loaded again, not shown again
        notices.cancelAll();
        // One idle hour after the notices are cancelled; runFor(5200) then waits out the compute
        // cooldown before the repeat hit.
        idleFor(Duration.ofHours(1));
        int loads = requests("discount/get");
        runFor(5200);
        range(service, "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", 200, 1);
        // The repeat hit loads the discount again, which shows up as a new discount/get request.
        waitFor(() -> requests("discount/get") > loads);
        runFor(300);
        // No notice is posted this time, since c4 already had one within the push time to live.
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void aDestroyedScannerLeavesTheRangingItHeard() {
        signIn();
        BeaconScanningService service = scanner(app);
        // Connecting registers the service as a ranging notifier with the library's manager, and
        // destroying it must unregister it.
        service.onBeaconServiceConnect();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        assertTrue(manager.getRangingNotifiers().contains(service));
        service.onDestroy();
        assertFalse(manager.getRangingNotifiers().contains(service));
    }

    @Test
    public void releaseIsTriedFiveTimesWhileTheServerIsAway() {
        signIn();
        BeaconScanningService service = scanner(app);
        int loads = requests("discount/get");
        // Loads a discount; the server is then stopped before its release falls due.
        range(service, KONTAKT, 100, 2);
        waitFor(() -> requests("discount/get") > loads);
        runFor(300);
        server.stop();
        int releases = requests("discount/release");
        // The idle hour makes the release due while nothing answers.
        idleFor(Duration.ofHours(1));
        // The debug log records each attempt even with the server stopped, so the count rises by
        // one per try.
        waitFor(() -> requests("discount/release") == releases + 5);
        runFor(500);
        // Half a second more brings no sixth attempt, so the retries stop at five.
        assertEquals(releases + 5, requests("discount/release"));
    }
}
