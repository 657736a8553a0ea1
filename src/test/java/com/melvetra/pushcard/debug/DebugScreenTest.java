/*
 * Robolectric test that adds a shadow accelerometer, opens PushcardMainActivity and feeds it two
 * readings 150 ms apart. It then expects DebugInfoActivity to be started. That screen is built
 * from the started intent. The test checks that its two recycler views list exactly as many server
 * events and beacon scans as DebugInfoHub holds, and that an empty scan shows only its prefix. The
 * hub is a shared instance, so counts are taken before the new events and compared relative to
 * them.
 */
package com.melvetra.pushcard.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.beacon.BeaconScanningService;
import com.melvetra.pushcard.beacon.BeaconsTest;
import com.melvetra.pushcard.demo.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A shake opens the debug screen with the server events and beacon scans. */
public class DebugScreenTest extends AppTest {

    /**
     * Returns the adapter of the recycler view with that id; the id must name a RecyclerView or
     * the cast throws.
     */
    private static RecyclerView.Adapter<?> list(DebugInfoActivity screen, int id) {
        return ((RecyclerView) screen.findViewById(id)).getAdapter();
    }

    @Test
    public void aShakeOpensTheDebugScreenListingEachEventAndScanOnce() throws Exception {
        signIn();
        // Fine location is granted before the beacon scanner is set up through BeaconsTest.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        BeaconScanningService scanner = BeaconsTest.scanner(app);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PushcardMainActivity main = open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        runFor(300);

        // The first reading has gravity on the z axis only, and the second, 150 ms later, jumps on
        // all three axes; this pair is what is expected to open the debug screen.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        Thread.sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {15, 12, 30}).build());
        Intent debug = nextScreen(main);
        assertEquals(DebugInfoActivity.class.getName(), debug.getComponent().getClassName());
        ActivityController<DebugInfoActivity> controller = Robolectric.buildActivity(DebugInfoActivity.class, debug).setup();
        DebugInfoActivity screen = controller.get();

        // what comes while the screen is open is listed once
        DebugInfoHub hub = DebugInfoHub.getInstance();
        // Baselines are read first, because the hub and the request counts already hold whatever
        // sign-in and earlier steps recorded.
        int promoRequests = BeaconsTest.requests("promo/get");
        int scans = hub.getBeaconScans().size();
        // The promo request runs on its own thread, and the test waits on the server's request
        // count instead of on that thread.
        new Thread(() -> PushCardApplication.dataManager.getPromo("p1")).start();
        BeaconsTest.range(scanner, BeaconsTest.KONTAKT, 100, 9);
        waitFor(() -> BeaconsTest.requests("promo/get") > promoRequests);
        runFor(500);
        // Exactly one more promo request and one more scan are expected, and the adapters' counts
        // equal the hub's sizes, so nothing is listed twice.
        assertEquals(promoRequests + 1, BeaconsTest.requests("promo/get"));
        assertEquals(scans + 1, hub.getBeaconScans().size());
        assertEquals(hub.getServerEvents().size(), list(screen, R.id.debug_server_recycler_view).getItemCount());
        assertEquals(hub.getBeaconScans().size(), list(screen, R.id.debug_beacons_recycler_view).getItemCount());

        // a scan that found no beacons is listed with the prefix alone
        hub.addBeaconScan(new ArrayList<>());
        runFor(100);
        RecyclerView scansView = screen.findViewById(R.id.debug_beacons_recycler_view);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> scansList = (RecyclerView.Adapter<RecyclerView.ViewHolder>) scansView.getAdapter();
        // A view holder of type 0 is bound to the last position, which is the empty scan just
        // added.
        RecyclerView.ViewHolder last = scansList.createViewHolder(scansView, 0);
        scansList.bindViewHolder(last, scansList.getItemCount() - 1);
        assertEquals("I see beacons: ", ((TextView) last.itemView.findViewById(R.id.debug_info_list_item_text)).getText().toString());
        // leaving the screen stops the hub's notices, which outlive this test
        controller.pause().stop().destroy();
    }
}
