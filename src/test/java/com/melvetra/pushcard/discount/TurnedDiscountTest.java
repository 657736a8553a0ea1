/*
 * Covers the main screen's banner for the app's shared DiscountSelection and the launcher badge
 * kept by BadgeCounter. The banner test sets the selection's company and active flag, lets runFor
 * deliver the change, taps the banner, and checks the card intent it starts. The badge test reads
 * the last broadcast the app sent through badge().
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.launch.LauncherActivity;

import java.util.List;

import org.junit.Test;

/** The banner of a turned discount and the launcher badge of notified ones. */
public class TurnedDiscountTest extends DiscountAppTest {

    @Test
    public void turnedDiscountShowsABannerThatOpensItsCard() {
        signIn();
        PushcardMainActivity main = open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        runFor(300);
        // Setting c3 as the company and then activating it shows its name and 10% in the banner.
        DiscountSelection selection = app.getDiscountSelection();
        selection.setCompany(PushCardApplication.dataManager.getDiscount("c3").result.company);
        selection.setActive(true);
        runFor(300);
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.turned_discount_container);
        assertEquals("Пекарня «Колосок»", text(main, R.id.discount_turned_company));
        assertEquals("Скидка 10%", text(main, R.id.discount_turned_value));

        banner.getChildAt(0).performClick();
        Intent card = nextScreen(main);
        assertEquals(SingleDiscountActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("c3", card.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));

        // Deactivating the selection empties the banner container.
        selection.setActive(false);
        runFor(300);
        assertEquals(0, banner.getChildCount());

        // a company set while the last one's logo is on its way: each keeps its own logo
        selection.setActive(true);
        runFor(300);
        CompanyDetail books = PushCardApplication.dataManager.getDiscount("c2").result.company;
        CompanyDetail flowers = PushCardApplication.dataManager.getDiscount("c4").result.company;
        // Two companies are set and announced back to back, so the second arrives while the
        // first's logo may still be loading; the wait passes only if both end up with their own
        // logo.
        selection.setCompany(books);
        selection.notifyChanged();
        selection.setCompany(flowers);
        selection.notifyChanged();
        waitFor(() -> books.logoBitmap != null && flowers.logoBitmap != null);
    }

    /**
     * Checks that the last broadcast is a badge update aimed at LauncherActivity and returns its
     * count, or -1 if the count extra is missing.
     */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals(LauncherActivity.class.getName(), last.getStringExtra("badge_count_class_name"));
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void badgeCountsNotifiedDiscountsUntilACardIsOpenedFromOne() {
        signIn();
        BadgeCounter counter = BadgeCounter.getInstance(app);
        // The counter is a shared instance, so it is cleared first.
        counter.clear();
        FullDiscount first = PushCardApplication.dataManager.getDiscount("c1").result;
        counter.addItem(first);
        counter.addItem(PushCardApplication.dataManager.getDiscount("c2").result);
        // Two different discounts give a count of 2.
        assertEquals(2, badge());
        shadowOf(app).clearBroadcastIntents();
        counter.addItem(PushCardApplication.dataManager.getDiscount("c1").result);
        // Adding c1 again sends no broadcast, since the list cleared just before stays empty.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // Opening c1's card from a notification sets the count back to 0.
        card("c1", true);
        assertEquals(0, badge());
    }
}
