/*
 * Exercises the discount card on top of the helpers in DiscountAppTest. Each test signs in, sets
 * the user's plan on the server with plan(), opens a card with card(), and checks its views or,
 * through next(), the intent it started. Returns from billing and registration are replayed by
 * stopping the card's controller, changing server state, restarting it, and delivering RESULT_OK
 * with the captured intent before resume. The server clock is moved forward to advance the
 * favourite countdown.
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.api.PushCardApiClient;
import com.melvetra.pushcard.barcode.BarcodeActivity;
import com.melvetra.pushcard.beacon.BeaconsTest;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.profile.register.RegisterPhoneNumberActivity;
import com.melvetra.pushcard.subscribe_billing.SubscribeBillingActivity;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The discount card: barcode by plan, VIP texts by level, sharing, and returns from other screens. */
public class DiscountCardTest extends DiscountAppTest {

    /**
     * One day in milliseconds, for moving the server clock: 21 * DAY is 1,814,400,000 ms.
     */
    private static final long DAY = 86400000L;

    /**
     * Takes the intent the activity last started and asserts its target, so a wrong navigation
     * fails here instead of at a later extra lookup.
     */
    private static Intent next(Activity from, Class<?> screen) {
        Intent next = nextScreen(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void barcodeIsRealOnlyForActivatedCompaniesOrFullAccess() {
        signIn();
        plan("none");
        SingleDiscountActivity card = card("c1", false).get();
        // With plan none, the card hides the code, and its activate button passes the company id
        // c1 to billing.
        assertFalse(shown(card, R.id.code));
        card.findViewById(R.id.activateBtn).performClick();
        assertEquals("c1", next(card, SubscribeBillingActivity.class).getStringExtra("id"));

        // A share plan that lists c1 shows c1's code and hides activate; c2, not in the list,
        // still gets no code.
        plan("share", "c1");
        card = card("c1", false).get();
        assertEquals("4601234567893", text(card, R.id.code));
        assertTrue(shown(card, R.id.code));
        assertFalse(shown(card, R.id.activateBtn));
        // Tapping the barcode passes its type and value to the full-screen barcode screen.
        card.findViewById(R.id.barCode).performClick();
        Intent full = next(card, BarcodeActivity.class);
        assertEquals("ean13", full.getStringExtra("TYPE"));
        assertEquals("4601234567893", full.getStringExtra("VALUE"));
        assertFalse(shown(card("c2", false).get(), R.id.code));

        // A vip_month plan with no companies listed still shows c2's code and hides activate.
        plan("vip_month");
        card = card("c2", false).get();
        assertEquals("PEREPLET-0002", text(card, R.id.code));
        assertFalse(shown(card, R.id.activateBtn));
    }

    @Test
    public void activationInBillingRedrawsTheCardOnReturn() {
        signIn();
        plan("share");
        ActivityController<SingleDiscountActivity> controller = card("c1", false);
        SingleDiscountActivity card = controller.get();
        card.findViewById(R.id.activateBtn).performClick();
        Intent billing = next(card, SubscribeBillingActivity.class);
        // The card is paused and stopped as if billing covered it, and the activation is then made
        // on the server while it is stopped.
        controller.pause().stop();

        plan("share", "c1");
        // Restart, result, then resume, the order Android uses, so the card handles the result
        // before it is redrawn.
        controller.restart();
        shadowOf(card).receiveResult(billing, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("4601234567893", text(card, R.id.code));
        // A share plan also makes the company a favourite, and the card then shows the VIP countdown.
        waitFor(() -> shown(card, R.id.discount_vip_info));
        assertEquals("VIP-скидка 10% через 21 день", text(card, R.id.discount_vip_info));
        // The favourite is checked in the server's list, not only in the card's text.
        assertTrue(favorites().contains("c1"));

        // a discount without a barcode: the card is loaded again, with no barcode to draw
        ActivityController<SingleDiscountActivity> plainController = card("c8", false);
        SingleDiscountActivity plain = plainController.get();
        plain.findViewById(R.id.activateBtn).performClick();
        Intent pay = next(plain, SubscribeBillingActivity.class);
        plainController.pause().stop().restart();
        // The request count is read before the result is delivered, so the wait below passes only
        // on a new discount/get caused by the return.
        int loads = BeaconsTest.requests("discount/get");
        shadowOf(plain).receiveResult(pay, Activity.RESULT_OK, null);
        plainController.resume();
        waitFor(() -> BeaconsTest.requests("discount/get") > loads);
        // Gives the redraw time after the new load, before both views are checked as hidden.
        runFor(300);
        assertFalse(shown(plain, R.id.activateBtn));
        assertFalse(shown(plain, R.id.barCode));
    }

    @Test
    public void vipTextsFollowTheFavouriteCountdownAndRegistration() {
        signIn();
        SingleDiscountActivity card = card("c1", false).get();
        assertEquals("5%", text(card, R.id.discount_size));
        assertEquals("Как получить VIP-скидку 10%?", text(card, R.id.discount_vip_instructions));
        // Adding c1 to favourites from the menu shows the countdown in place of the how-to
        // instructions.
        shadowOf(card).clickMenuItem(R.id.add_to_favorites);
        waitFor(() -> shown(card, R.id.discount_vip_info));
        assertEquals("VIP-скидка 10% через 21 день", text(card, R.id.discount_vip_info));
        assertFalse(shown(card, R.id.discount_vip_instructions));

        // Moving the server clock by the full 21 days and reopening the card turns the countdown
        // into a prompt to register.
        server.advanceClock(21 * DAY);
        ActivityController<SingleDiscountActivity> controller = card("c1", false);
        SingleDiscountActivity due = controller.get();
        assertEquals("VIP-скидка 10% ваша. Зарегистрируйтесь, чтобы её получить", text(due, R.id.discount_vip_info));
        due.findViewById(R.id.discount_vip_activate).performClick();
        Intent registration = next(due, RegisterPhoneNumberActivity.class);
        controller.pause().stop();

        // Registration is done directly through the API client while the card is stopped, with the
        // SMS code read back from the test server; only the final name step's result is asserted.
        PushCardApiClient api = PushCardApplication.dataManager;
        api.registerPhone("+79161234567");
        api.registerCode(server.lastSmsCode("+79161234567"));
        api.registerGender("male");
        api.registerBirthDate(new DateTime("1990-05-17"));
        assertTrue(api.registerName("Иван", "Петров").result);
        controller.restart();
        shadowOf(due).receiveResult(registration, Activity.RESULT_OK, null);
        controller.resume();
        // The VIP text changes only after the returned result reloads the card, so the test waits
        // for it before checking that the size went from 5% to 10%.
        waitFor(() -> "У вас VIP-скидка".equals(text(due, R.id.discount_vip_info)));
        assertEquals("10%", text(due, R.id.discount_size));
        assertFalse(shown(due, R.id.discount_vip_activate));
    }

    @Test
    public void fixedAndBearerDiscountsHaveNoVipPart() {
        signIn();
        // c3 shows a fixed size with its label but no VIP part; c4 shows neither the size nor a
        // VIP part.
        SingleDiscountActivity fix = card("c3", false).get();
        assertEquals("10%", text(fix, R.id.discount_size));
        assertTrue(shown(fix, R.id.discount_size_lbl));
        assertFalse(shown(fix, R.id.vipActivatorLayout));

        SingleDiscountActivity bearer = card("c4", false).get();
        assertFalse(shown(bearer, R.id.discount_size));
        assertFalse(shown(bearer, R.id.vipActivatorLayout));
    }

    @Test
    public void companyWithoutDiscountOpensItsPage() {
        signIn();
        // Built directly, not through card(), which would wait for the card's container; this card
        // only forwards to the company page and finishes.
        SingleDiscountActivity card = Robolectric.buildActivity(SingleDiscountActivity.class, cardIntent("c6", false)).setup().get();
        assertEquals("c6", next(card, CompanyActivity.class).getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        assertTrue(card.isFinishing());
    }

    @Test
    public void shareSendsTheCompanysLink() {
        signIn();
        // Registers a text/plain ACTION_SEND handler with the shadow package manager, so the send
        // intent resolves to at least one app.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        SingleDiscountActivity card = card("c1", false).get();
        card.findViewById(R.id.share).performClick();
        Intent chooser = nextScreen(card);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Моя скидка: http://localhost:8642/share/c1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenBarcodeGroupsAllItsDigits() {
        BarcodeActivity screen = open(BarcodeActivity.class, new Intent(app, BarcodeActivity.class)
                .putExtra("TYPE", "ean13").putExtra("VALUE", "4601234567893"));
        // The EAN-13 value is shown in groups of one, seven and five digits, all thirteen kept;
        // the code128 value is shown unchanged.
        assertEquals("4 6012345 67893", text(screen, R.id.code));
        screen = open(BarcodeActivity.class, new Intent(app, BarcodeActivity.class)
                .putExtra("TYPE", "code128").putExtra("VALUE", "PEREPLET-0002"));
        assertEquals("PEREPLET-0002", text(screen, R.id.code));
    }

    @Test
    public void cardKeepsItsCompanyWhenABeaconLoadsAnother() {
        signIn();
        plan("vip_month");
        SingleDiscountActivity card = card("c1", false).get();
        // Loading c2 through the app's shared discount data source must not replace c1's code on
        // the open card; runFor gives any such update time to land.
        app.getDiscountDataSource().loadCompany("c2");
        runFor(500);
        assertEquals("4601234567893", text(card, R.id.code));
    }
}
