/*
 * Tests the rating dialog on leaving a discount card. Each launch is simulated by building
 * LauncherActivity and taking the intent it started, with location granted beforehand. After three
 * launches the first back press keeps the card open and shows RateDialogFragment, whose sent
 * rating and comment are checked on the server; after two launches back simply finishes the card.
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.feedback.RateDialogFragment;
import com.melvetra.pushcard.launch.LauncherActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rating prompt on leaving a discount card, due once after three launches. */
public class RatePromptTest extends DiscountAppTest {

    /** The user has allowed location, so each launch goes straight on. */
    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void leavingTheCardAfterThreeLaunchesAsksOnceForARating() throws Exception {
        signIn();
        for (int i = 0; i < 3; i++) {
            nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        }
        SingleDiscountActivity card = card("c1", false).get();
        card.onBackPressed();
        runFor(100);
        // The first back press is taken by the prompt, and the card stays open.
        assertFalse(card.isFinishing());
        AlertDialog dialog = (AlertDialog) ((RateDialogFragment) card.getFragmentManager()
                .findFragmentByTag(RateDialogFragment.TAG)).getDialog();
        // Send is disabled until a star is chosen.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The fourth star becomes rating 4 in the posted feedback.
        dialog.findViewById(R.id.star_4).performClick();
        ((EditText) dialog.findViewById(R.id.rate_comment)).setText("Удобно");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.feedback().size() == 1);
        JSONObject sent = server.feedback().get(0);
        assertEquals("feedback/send", sent.getString("path"));
        assertEquals(4, sent.getInt("rating"));
        assertEquals("Удобно", sent.getString("text"));

        // A second back press finishes the card at once, so the prompt is not shown again.
        card.onBackPressed();
        assertTrue(card.isFinishing());
    }

    @Test
    public void noPromptBeforeTheThirdLaunch() {
        signIn();
        // Two launches are not enough for the prompt.
        for (int i = 0; i < 2; i++) {
            nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        }
        SingleDiscountActivity card = card("c1", false).get();
        card.onBackPressed();
        assertTrue(card.isFinishing());
    }
}
