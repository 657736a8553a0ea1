/*
 * Checks how the main screen reconciles the plan on the server with the store's subscriptions,
 * which hold nothing here. syncedPlan saves the page to reopen, opens the main screen, waits until
 * the app's current plan exists and is not a vip_ one, and reads the plan back from the server.
 * VIP plans end as none from either start page, a share plan stays, and with the server stopped no
 * current plan is set.
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.menu.MenuTags;
import com.melvetra.pushcard.utils.CommonUtils;

import java.util.List;

import org.junit.Test;

/** The server's plan checked against the store's subscriptions, which are unpaid here. */
public class SubscriptionSyncTest extends DiscountAppTest {

    private String syncedPlan(String page) {
        // The saved page decides which page the main screen opens on.
        CommonUtils.getPreferences(app).edit().putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", page).apply();
        open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        waitFor(() -> PushCardApplication.currentSubscription != null && !PushCardApplication.currentSubscription.getType().startsWith("vip_"));
        // Lets pending work run before the server's copy of the plan is read back.
        runFor(500);
        return PushCardApplication.dataManager.getSubscription().result.getType();
    }

    @Test
    public void discountsPageEndsAVipPlanTheStoreDoesNotHold() {
        signIn();
        // A VIP plan set directly on the server with no companies listed, with nothing held by the
        // store.
        PushCardApplication.dataManager.setSubscription("vip_month", "2024-05-01T10:00:00+0300", List.of());
        assertEquals("none", syncedPlan(MenuTags.TAG_DISCOUNTS));
        assertEquals("none", PushCardApplication.currentSubscription.getType());
    }

    @Test
    public void mainScreenEndsAVipPlanTheStoreDoesNotHold() {
        signIn();
        PushCardApplication.dataManager.setSubscription("vip_year", "2024-05-01T10:00:00+0300", List.of());
        assertEquals("none", syncedPlan(MenuTags.TAG_TOP));
    }

    @Test
    public void unpaidSharePlanStays() {
        signIn();
        PushCardApplication.dataManager.setSubscription("share", "", List.of("c2"));
        assertEquals("share", syncedPlan(MenuTags.TAG_DISCOUNTS));
    }

    @Test
    public void startingOfflineKeepsNoPlan() {
        signIn();
        server.stop();
        // For each start page, the app's current plan stays null while the server is down.
        for (String page : new String[] {MenuTags.TAG_DISCOUNTS, MenuTags.TAG_FAVORITES}) {
            CommonUtils.getPreferences(app).edit().putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", page).apply();
            open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
            runFor(1000);
            assertNull(PushCardApplication.currentSubscription);
        }
    }
}
