package com.melvetra.pushcard.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Location fixes in the daytime hours become notices of the nearest promo or discount. */
public class GeoNoticeTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the phone in a time zone where it is now half past the hour. */
    private static void clockAt(int hour) {
        long day = 86400000L;
        int offset = (int) Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone(offset > day / 2 ? (int) (offset - day) : offset, "test"));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // updates come at most every second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private final List<Notification> seen = new ArrayList<>();

    /** Waits for the n-th notice after the service's own; its channel must exist. Gives its text. */
    private String notice(NotificationManager notices, int n) {
        waitFor(() -> shadowOf(notices).size() == n + 1);
        for (Notification notice : shadowOf(notices).getAllNotifications()) {
            assertNotNull(notices.getNotificationChannel(notice.getChannelId()));
            if (!seen.contains(notice)) {
                seen.add(notice);
                return shadowOf(notice).getContentText().toString();
            }
        }
        throw new AssertionError("no new notice");
    }

    @Test
    public void daytimeFixesNoticeTheNearestPromoOrDiscountEachOnce() {
        signIn();
        placeAt(55.70, 37.50);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // tracking is set up once per process, and each test is a new start of the app
        ReflectionHelpers.setStaticField(LocationService.class, "isTracking", false);
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notices.getNotificationChannel(foreground.getChannelId()));
        seen.add(foreground);

        clockAt(21);
        fix(55.7579, 37.6117);
        runFor(1000);
        assertEquals(1, shadowOf(notices).size());

        clockAt(9);
        fix(55.737, 37.625);
        assertTrue(notice(notices, 1).contains("«Фитнес-клуб «Пульс»» VIP-скидка до 8%"));
        fix(55.7579, 37.6117);
        assertTrue(notice(notices, 2).contains("акция «Второй капучино в подарок»"));
        // each promo and discount once, and none from afar: nothing else is within reach of the
        // club nor of St Petersburg, so the next notice is the café's next promo
        fix(55.737, 37.625);
        fix(59.9343, 30.3351);
        fix(55.7579, 37.6117);
        assertTrue(notice(notices, 3).contains("акция «Круассан к кофе за 50 ₽»"));
        runFor(1000);
        assertEquals(4, shadowOf(notices).size());

        // the tap opens the company as a deep link to the promo
        Intent tap = shadowOf(seen.get(2).contentIntent).getSavedIntent();
        Intent company = nextScreen(open(PushcardMainActivity.class, tap));
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("c1", company.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        assertEquals("p1", company.getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"));
        assertTrue(company.getBooleanExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO", false));
    }

    @Test
    public void aStartWithNoProviderOnTracksFromTheNextStart() {
        signIn();
        placeAt(55.70, 37.50);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ReflectionHelpers.setStaticField(LocationService.class, "isTracking", false);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        seen.add(shadowOf(service.get()).getLastForegroundNotification());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.startCommand(0, 2);
        clockAt(9);
        fix(55.759, 37.645);
        assertTrue(notice(notices, 1).contains("Колосок"));
    }
}
