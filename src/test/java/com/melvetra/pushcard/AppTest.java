package com.melvetra.pushcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.melvetra.pushcard.stubs.Phone;
import com.melvetra.pushcard.stubs.server.PushCardServer;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as it is joined against a fresh backend stand-in on the port the app is set to.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PushCardServer server;
    protected PushCardApplication app;

    @Before
    public void startServer() {
        server = PushCardServer.start(8642);
        app = (PushCardApplication) RuntimeEnvironment.getApplication();
        // Bluetooth is on, so the launch goes past the Bluetooth screen
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Gets a token as the launch does and stores it. */
    protected String signIn() {
        String token = PushCardApplication.dataManager.requestToken("android", "test-device").result;
        CommonUtils.saveToken(app, token);
        return token;
    }

    /** Puts the phone at a place, as a fix from the GPS. */
    protected void placeAt(double latitude, double longitude) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected static void waitFor(BooleanSupplier condition) {
        Phone.waitFor(condition);
    }

    protected static void runFor(long millis) {
        Phone.runFor(millis);
    }

    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The next screen the activity (or the app) started. */
    protected static Intent nextScreen(Activity from) {
        return Phone.nextActivity(from);
    }
}
