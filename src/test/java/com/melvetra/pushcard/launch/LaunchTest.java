/*
 * Checks the start from the launcher icon. On a first launch the launcher asks for fine location,
 * gets a token, opens the demo, clears the first-launch flag and stores the terms link. On a later
 * launch, with the flag cleared and location granted, it opens the main screen and keeps the token
 * from signIn.
 */
package com.melvetra.pushcard.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.DemoActivity;
import com.melvetra.pushcard.stubs.Phone;
import com.melvetra.pushcard.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, as the user taps the launcher icon. */
public class LaunchTest extends AppTest {

    /**
     * setup() drives the launcher through create, start and resume, then gives the intent of the
     * screen it started.
     */
    private Intent launch() {
        return nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    @Test
    public void firstLaunchAsksForLocationGetsATokenAndOpensTheDemo() {
        // The launcher is built with no intent, as an icon tap gives. No permission has been
        // granted and no flag has been set, so this is the first-launch path.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // the location dialog's OK asks for the permission, and the answer opens the next screen
        Intent asked = Phone.allowLocation(launcher);
        // the system's permission screen is all that opened before
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        // Only fine location is requested, as a one-element array.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // The next screen is checked only after the permission answer.
        Intent next = nextScreen(launcher);
        assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(CommonUtils.getToken(app));
        // The default true means a missing flag fails too; only an explicit false passes.
        assertFalse(CommonUtils.getPreferences(app).getBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", true));
        // The terms link is stored as a full http address.
        assertEquals("http://localhost:8642/labels/terms",
                CommonUtils.getPreferences(app).getString("com.melvetra.pushcard.preferences.TERMS_OF_USE", null));
    }

    @Test
    public void laterLaunchKeepsTheTokenAndOpensTheMainScreen() {
        // signIn returns the token, which is compared after the launch to show that it was not
        // replaced.
        String token = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        Intent next = launch();
        assertEquals(PushcardMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, CommonUtils.getToken(app));
    }
}
