/*
 * Tests the discounts page, a pager of tabs inside the main screen. openPage opens
 * PushcardMainActivity, optionally reaches the page again through the drawer, and returns the
 * ViewPager of the DiscountTabsFragment in the content layout. tab() takes a tab's list from that
 * pager once its adapter holds the expected number of rows. The shared main field lets opened()
 * read the intent the main screen started next.
 */
package com.melvetra.pushcard.discount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.companies.SearchActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.utils.CommonUtils;
import com.paging.listview.PagingListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The drawer's discounts page: all discounts nearby and the received ones. */
public class DiscountPageTest extends DiscountAppTest {

    private PushcardMainActivity main;

    /** The main screen opens on the discounts page; the drawer's item opens it again. */
    private ViewPager openPage(Intent intent, boolean fromDrawer) {
        // Kept so opened() can read what the main screen starts next.
        main = open(PushcardMainActivity.class, intent);
        runFor(300);
        if (fromDrawer) {
            // Going to favourites and back makes the drawer build the discounts page again,
            // instead of the page the main screen starts with.
            main.findViewById(R.id.drawer_menu_favorites).performClick();
            main.findViewById(R.id.drawer_menu_discounts).performClick();
            runFor(300);
        }
        DiscountTabsFragment page = (DiscountTabsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        return (ViewPager) page.getView().findViewById(R.id.discount_tab_view_pager);
    }

    private PagingListView tab(ViewPager pager, int position, int rows) {
        PagingListView list = (PagingListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position)
                .getView().findViewById(R.id.discount_all_list);
        // Passes only when the adapter exists and holds exactly the expected rows, so an empty or
        // still-growing list does not count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private String opened(Class<?> screen) {
        Intent next = nextScreen(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID");
    }

    @Test
    public void allTabListsNearbyCompaniesWithCardStarAndSearch() {
        signIn();
        placeAt(55.764, 37.638);
        // With the position set, the all tab shows eight companies with c2 first.
        PagingListView list = tab(openPage(new Intent(app, PushcardMainActivity.class), true), 0, 8);
        assertEquals("c2", ((Company) list.getItemAtPosition(0)).companyId);

        // Clicking the fourth row opens the card of that row's company.
        list.performItemClick(null, 3, 3);
        assertEquals(((Company) list.getItemAtPosition(3)).companyId, opened(SingleDiscountActivity.class));

        // The star is tapped on a freshly built view for the second row, and the favourite is then
        // confirmed on the server.
        list.getAdapter().getView(1, null, list).findViewById(R.id.discount_list_item_star_container).performClick();
        String starred = ((Company) list.getItemAtPosition(1)).companyId;
        waitFor(() -> favorites().contains(starred));

        shadowOf(main).clickMenuItem(R.id.action_search);
        opened(SearchActivity.class);
    }

    /** Decoded by the native graphics, as the start hosts the app. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardAfterTheListShowsTheLogoFromTheDiskCache() {
        signIn();
        placeAt(55.764, 37.638);
        tab(openPage(new Intent(app, PushcardMainActivity.class), false), 0, 8);
        // Waits until c2's small logo is a non-empty file in the cache directory, so it is on disk
        // before the company page opens and is waited on for a bitmap.
        waitFor(() -> new File(app.getCacheDir(), "LOGO/c2.sm.png").length() > 0);
        CompanyActivity card = open(CompanyActivity.class,
                new Intent(app, CompanyActivity.class).putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c2"));
        waitFor(() -> ((ImageView) card.findViewById(R.id.company_logo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void receivedTabListsAppliedDiscountsNewestFirst() {
        signIn();
        // c2 and c5 are applied through the API, each with its own discount's code; the received
        // tab then lists both, with c5 first.
        for (String id : new String[] {"c2", "c5"}) {
            String code = PushCardApplication.dataManager.getDiscount(id).result.discount.code;
            assertTrue(PushCardApplication.dataManager.applyDiscount(code).result);
        }
        PagingListView list = tab(openPage(new Intent(app, PushcardMainActivity.class), false), 1, 2);
        assertEquals("c5", ((Discount) list.getItemAtPosition(0)).company.companyId);
        // a row shown again for a company whose logo has not come yet shows no logo
        Company club = ((Discount) list.getItemAtPosition(0)).company;
        // Waits for the first row's logo to load, then clears the second row's logo.
        waitFor(() -> club.logoBitmap != null);
        ((Discount) list.getItemAtPosition(1)).company.logoBitmap = null;
        View row = list.getAdapter().getView(0, null, list);
        // The first row's view is reused for the second; this holds only if binding clears the old
        // logo when the new company has none.
        assertNull(((ImageView) list.getAdapter().getView(1, row, list).findViewById(R.id.discount_list_item_logo)).getDrawable());

        list.performItemClick(null, 1, 1);
        // The second received row, c2, opens the company page rather than the discount card.
        assertEquals("c2", opened(CompanyActivity.class));
    }

    @Test
    public void backFromANotifiedCardLandsOnTheReceivedTab() {
        signIn();
        SingleDiscountActivity card = card("c1", true).get();
        // Back on a card opened from a notification finishes it and starts the main screen.
        card.onBackPressed();
        assertTrue(card.isFinishing());
        Intent next = nextScreen(card);
        assertEquals(PushcardMainActivity.class.getName(), next.getComponent().getClassName());

        // That intent opens the received tab, the second one, and the notification flag is gone
        // from preferences.
        assertEquals(1, openPage(next, false).getCurrentItem());
        assertFalse(CommonUtils.getPreferences(app).contains("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION"));
    }
}
