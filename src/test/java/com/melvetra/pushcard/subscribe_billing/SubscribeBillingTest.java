/*
 * Checks plan activation on SubscribeBillingActivity: the free plan is granted for a share, and
 * paid plans go through billing, which completes no payment here. plans signs in and starts the
 * screen, passing the card id in the "id" extra when one is given. share ticks the conditions box,
 * taps Activate and asserts that a chooser was started. The share tests move the main looper clock
 * between starting the chooser and returning from it, and the asserted outcome depends on the time
 * that passed and on the card.
 */
package com.melvetra.pushcard.subscribe_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.profile.FlowTest;

import java.time.Duration;

import org.junit.Test;

/** The plans offered by the discount card's Activate. */
public class SubscribeBillingTest extends FlowTest {

    private SubscribeBillingActivity plans(String cardId) {
        signIn();
        Intent intent = new Intent(app, SubscribeBillingActivity.class);
        // With a null id the extra is left out entirely, which the refused-share test relies on.
        if (cardId != null) {
            intent.putExtra("id", cardId);
        }
        return begin(SubscribeBillingActivity.class, intent);
    }

    /** A messenger that takes shared text. */
    private void installMessenger() {
        // A resolvable plain-text ACTION_SEND target, so the chooser has something to offer.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.telegram.messenger";
        info.activityInfo.name = "org.telegram.ui.LaunchActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private Intent share(SubscribeBillingActivity screen) {
        ((CheckBox) screen.findViewById(R.id.checkConditions)).setChecked(true);
        // Every activation here ticks the conditions box before tapping Activate.
        screen.findViewById(R.id.activateButton).performClick();
        Intent chooser = nextScreen(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void freePlanIsGrantedForAShareThatLastedSevenSeconds() {
        installMessenger();
        // Coming back at once leaves the screen open and the subscription at "none".
        SubscribeBillingActivity screen = plans("c1");
        // Coming back at once does not count.
        shadowOf(screen).receiveResult(share(screen), Activity.RESULT_CANCELED, null);
        runFor(300);
        assertFalse(screen.isFinishing());
        assertEquals("none", PushCardApplication.dataManager.getSubscription().result.getType());

        Intent chooser = share(screen);
        // Seven seconds pass on the main looper between starting the share and its result, and
        // then even a cancelled result grants the plan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Both the current subscription and the stored one become "share", with c1 activated.
        Subscription user = PushCardApplication.currentSubscription;
        assertEquals("share", user.getType());
        assertEquals("c1", user.getActivatedCompanies().get(0).companyId);
        assertEquals("share", PushCardApplication.dataManager.getSubscription().result.getType());
    }

    @Test
    public void shareWithoutACardIsRefusedAndTheScreenClosesCancelled() {
        installMessenger();
        SubscribeBillingActivity screen = plans(null);
        Intent chooser = share(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Even RESULT_OK after seven seconds is refused without a card: the screen closes
        // cancelled and nothing is stored.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("none", PushCardApplication.dataManager.getSubscription().result.getType());
    }

    @Test
    public void paidPlansGoThroughBillingWhichIsUnpaidHere() {
        // Both paid plans follow the same path, and each iteration opens a new screen, signing in
        // again.
        for (int plan : new int[] {R.id.monthlyView, R.id.yearlyView}) {
            SubscribeBillingActivity screen = plans("c1");
            screen.findViewById(plan).performClick();
            ((CheckBox) screen.findViewById(R.id.checkConditions)).setChecked(true);
            screen.findViewById(R.id.activateButton).performClick();
            waitFor(screen::isFinishing);
            // With no purchase completed, the screen closes cancelled and the subscription stays
            // "none".
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertEquals("none", PushCardApplication.dataManager.getSubscription().result.getType());
        }
    }
}
