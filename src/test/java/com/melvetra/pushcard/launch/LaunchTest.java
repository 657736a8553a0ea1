package com.melvetra.pushcard.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.DemoActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start, as the user taps the launcher icon. */
public class LaunchTest extends AppTest {

    private Intent launch() {
        return nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    @Test
    public void firstLaunchAsksForLocationGetsATokenAndOpensTheDemo() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // the location dialog's OK asks for the permission, and the answer opens the next screen
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // the system's permission screen is all that opened so far
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextScreen(launcher).getAction());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent next = nextScreen(launcher);
        assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(CommonUtils.getToken(app));
        assertFalse(CommonUtils.getPreferences(app).getBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", true));
        assertEquals("http://localhost:8642/labels/terms",
                CommonUtils.getPreferences(app).getString("com.melvetra.pushcard.preferences.TERMS_OF_USE", null));
    }

    @Test
    public void laterLaunchKeepsTheTokenAndOpensTheMainScreen() {
        String token = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        Intent next = launch();
        assertEquals(PushcardMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, CommonUtils.getToken(app));
    }
}
