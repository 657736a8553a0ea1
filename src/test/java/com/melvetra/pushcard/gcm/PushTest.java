/*
 * Checks that a push handed to MyFirebaseMessagingService posts exactly one notice, and where a
 * tap on it leads. Each test signs in and builds the message data from alternating key and value
 * strings. It passes that data and an optional text through receive, which checks the notice's
 * channel, title and text and returns it. The tap's saved intent is then opened as a screen, and
 * the screens that open from it are followed in turn. One test skips the service and starts
 * LauncherActivity with the push fields as extras, as a tap in the tray would.
 */
package com.melvetra.pushcard.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.launch.LauncherActivity;
import com.melvetra.pushcard.promo.SinglePromoActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages become notices whose tap opens the company or its promo. */
public class PushTest extends AppTest {

    /**
     * Consecutive arguments pair up as key then value, so data("id", "p20", "type", "promo") gives
     * {id=p20, type=promo}. An odd count throws ArrayIndexOutOfBoundsException at the last key,
     * and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** The message arrives; gives the one notice it posted, on a channel that exists. */
    private Notification receive(Map<String, String> data, String text) {
        // Robolectric builds and creates the service so that it has a context. The message is then
        // passed straight to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, text));
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message that posts no notice, or several, fails here before any content is checked.
        assertEquals(1, shadowOf(notices).size());
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        // On Android 8 and later the system drops a notice posted to a channel that was never
        // created, so the channel must exist.
        assertNotNull(notices.getNotificationChannel(notice.getChannelId()));
        // For a data-only message the text is null, and the notice's content text must then be
        // null as well.
        assertEquals(text, shadowOf(notice).getContentText());
        // The title comes from the app name resource, not from the message data.
        assertEquals(app.getString(R.string.app_name), shadowOf(notice).getContentTitle());
        return notice;
    }

    @Test
    public void aPromoPushIsANoticeWhoseTapOpensThePromo() {
        signIn();
        // id names the promo and pos_id names the company, so the tap must lead to company c7 and
        // then to promo p20.
        Notification notice = receive(data("id", "p20", "type", "promo", "pos_id", "c7", "version", "1",
                "pos_title", "Ресторан «Старый дворик»", "promo_title", "Бизнес-ланч за 390 ₽"), "Бизнес-ланч за 390 ₽ рядом");
        // This opens the main screen with the intent wrapped by the notice's PendingIntent, as a
        // tap would.
        PushcardMainActivity main = open(PushcardMainActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
        Intent company = nextScreen(main);
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("c7", company.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        // The company screen, opened with the intent it was started with, must go on to the promo
        // from the push.
        Intent promo = nextScreen(open(CompanyActivity.class, company));
        assertEquals(SinglePromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("p20", promo.getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"));
    }

    @Test
    public void aPushTappedInTheTrayOpensTheCompanyThroughTheLauncher() {
        signIn();
        // With the first-launch flag cleared and location granted, the launcher takes the
        // later-launch path to the main screen, as LaunchTest shows.
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent tray = new Intent(app, LauncherActivity.class).putExtra("id", "c3").putExtra("type", "discount")
                .putExtra("pos_id", "c3").putExtra("version", "1").putExtra("discount_value", "10");
        // setup() runs the launcher through create, start and resume, so the screen it starts
        // comes from its normal start.
        Intent main = nextScreen(Robolectric.buildActivity(LauncherActivity.class, tray).setup().get());
        assertEquals(PushcardMainActivity.class.getName(), main.getComponent().getClassName());
        Intent company = nextScreen(open(PushcardMainActivity.class, main));
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("c3", company.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        // A push of type discount marks the company intent as a discount deep link.
        assertTrue(company.getBooleanExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK", false));
    }

    @Test
    public void aDataOnlyPushIsStillANotice() {
        signIn();
        // With no text, a notice is still posted, and the tap intent carries the push id under
        // extraId.
        Notification notice = receive(data("id", "p20", "type", "promo", "pos_id", "c7", "version", "1"), null);
        assertEquals("p20", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("extraId"));
    }

    @Test
    public void anUnhandledPushGetsTheGenericNotice() {
        signIn();
        // This discount push at version 2 gets the generic notice, so only the main screen is
        // checked as the tap's target.
        Notification notice = receive(data("id", "c1", "type", "discount", "pos_id", "c1", "version", "2"), "Новые скидки недели");
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(PushcardMainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
