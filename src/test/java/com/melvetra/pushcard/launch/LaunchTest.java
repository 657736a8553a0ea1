package com.melvetra.pushcard.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.DemoActivity;
import com.melvetra.pushcard.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, as the user taps the launcher icon. */
public class LaunchTest extends AppTest {

    private Intent launch() {
        return nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    @Test
    public void firstLaunchGetsATokenAndOpensTheDemo() {
        Intent next = launch();
        assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(CommonUtils.getToken(app));
        assertFalse(CommonUtils.getPreferences(app).getBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", true));
        assertEquals("http://localhost:8642/labels/terms",
                CommonUtils.getPreferences(app).getString("com.melvetra.pushcard.preferences.TERMS_OF_USE", null));
    }

    @Test
    public void laterLaunchKeepsTheTokenAndOpensTheMainScreen() {
        String token = signIn();
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        Intent next = launch();
        assertEquals(PushcardMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, CommonUtils.getToken(app));
    }
}
