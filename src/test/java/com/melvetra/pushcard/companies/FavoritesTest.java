/*
 * Robolectric test of the favourites page opened from the drawer of PushcardMainActivity.
 * Favourites c1 and c2 are seeded through the data manager before the activity is built. The test
 * then opens a row and comes back, reloads after a connection change, and removes every row
 * through long-click and confirm. It uses CompanyCardTest's confirm and favourites helpers.
 */
package com.melvetra.pushcard.companies;

import static com.melvetra.pushcard.companies.CompanyCardTest.confirm;
import static com.melvetra.pushcard.companies.CompanyCardTest.favourites;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.utils.CommonUtils;
import com.paging.listview.PagingListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The favourites page of the drawer. */
public class FavoritesTest extends AppTest {

    /**
     * Counts data rows as the adapter count minus footer views, for example 3 items with 1 footer
     * gives 2. It returns -1 while no adapter is set, so waiting for 0 rows cannot be satisfied
     * before the list has loaded.
     */
    private static int rows(PagingListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? -1 : adapter.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void favouritesListOpenRefreshAndRemoveAfterConfirming() {
        signIn();
        PushCardApplication.dataManager.addFavorite("c1");
        PushCardApplication.dataManager.addFavorite("c2");
        // The preference is written before the activity is built, so it is already stored when the
        // screen sets up.
        CommonUtils.getPreferences(app).edit().putBoolean("com.melvetra.pushcard.preferences.FIRST_LAUNCH", false).apply();
        ActivityController<PushcardMainActivity> controller = Robolectric.buildActivity(PushcardMainActivity.class,
                new Intent(app, PushcardMainActivity.class)).setup();
        PushcardMainActivity main = controller.get();
        main.findViewById(R.id.drawer_menu_favorites).performClick();
        runFor(300);
        PagingListView list = main.findViewById(R.id.favorites_list_view);
        waitFor(() -> rows(list) == 2);
        Company first = (Company) list.getAdapter().getItem(0);
        assertEquals("c1", first.companyId);
        waitFor(() -> first.logoBitmap != null);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = nextScreen(main);
        assertEquals(SingleDiscountActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1", opened.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        assertEquals("Favorites", opened.getStringExtra("Source"));
        // The default passed here is true, so the assertion holds only if the extra is present and
        // set to false.
        assertFalse(opened.getBooleanExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", true));
        // back from the discount card
        controller.pause().stop().restart().resume();

        // a restored connection reloads the page in place
        PushCardApplication.dataManager.addFavorite("c3");
        // Switching the connection off and then on is what triggers the reload; c3 is added first
        // so the reload must show three rows.
        app.getConnectionManager().setInternetConnected(false);
        app.getConnectionManager().setInternetConnected(true);
        waitFor(() -> rows(list) == 3);

        // A long click on position 0 with no view removes the top row after confirming; c1 goes
        // first, which leaves c2 and c3 in that order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        waitFor(() -> rows(list) == 2);
        assertEquals(List.of("c2", "c3"), favourites());
        assertEquals(View.GONE, main.findViewById(R.id.favorites_text_holder).getVisibility());
        for (int i = 0; i < 2; i++) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            confirm();
            // left counts down 1 then 0 across the two passes. It is copied into its own local so
            // the lambda can capture it.
            int left = 1 - i;
            waitFor(() -> rows(list) == left);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.favorites_text_holder).getVisibility());
        assertEquals(List.of(), favourites());
    }
}
