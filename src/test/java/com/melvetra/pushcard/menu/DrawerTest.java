/*
 * Checks the drawer of PushcardMainActivity. pick clicks a menu item, waits, and requires the
 * fragment in content_layout to carry the item's tag and to be visible. One test visits every page
 * and then the support item, which starts FeedbackActivity instead of swapping a page. The other
 * test recreates the activity and counts fragments, so that restored state plus fresh setup cannot
 * leave two drawer menus or two pages.
 */
package com.melvetra.pushcard.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.FavoritesFragment;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.feedback.FeedbackActivity;
import com.melvetra.pushcard.profile.ProfileFragment;
import com.melvetra.pushcard.promo.TopPromosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer opens each of its pages. */
public class DrawerTest extends AppTest {

    /**
     * This helper returns the page so that callers can check its class as well.
     */
    private Fragment pick(PushcardMainActivity main, int item, String tag) {
        main.findViewById(item).performClick();
        // The page switch gets 300 ms to complete before content_layout is read.
        runFor(300);
        // findFragmentById returns the latest fragment added to that container, so a page still
        // stacked beneath it is not what gets checked.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals(tag, page.getTag());
        assertTrue(page.isVisible());
        return page;
    }

    @Test
    public void drawerOpensEachPage() {
        signIn();
        PushcardMainActivity main = open(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class));
        runFor(300);
        assertTrue(pick(main, R.id.drawer_menu_top, MenuTags.TAG_TOP) instanceof TopPromosFragment);
        assertTrue(pick(main, R.id.drawer_menu_favorites, MenuTags.TAG_FAVORITES) instanceof FavoritesFragment);
        // For the discounts page only the tag and visibility are checked, not its class.
        pick(main, R.id.drawer_menu_discounts, MenuTags.TAG_DISCOUNTS);
        assertTrue(pick(main, R.id.drawer_menu_profile, MenuTags.TAG_PROFILE) instanceof ProfileFragment);

        // Support opens a separate screen, so nextScreen is read instead of the content container.
        main.findViewById(R.id.drawer_menu_support_item).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void aRecreatedMainScreenKeepsOneMenuAndOnePage() {
        signIn();
        ActivityController<PushcardMainActivity> controller =
                Robolectric.buildActivity(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class)).setup();
        runFor(300);
        // recreate() tears the activity down and builds it again from saved state, as on a
        // rotation.
        controller.recreate();
        runFor(300);
        int menus = 0;
        int pages = 0;
        // If a drawer menu or page were added again on top of the one the fragment manager
        // restores, either count would reach 2.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            menus += fragment instanceof DrawerMenuFragment ? 1 : 0;
            // Pages are counted by container id, so a page of any class counts.
            pages += fragment.getId() == R.id.content_layout ? 1 : 0;
        }
        assertEquals(1, menus);
        assertEquals(1, pages);
    }
}
