/*
 * Robolectric tests of SearchActivity that type queries into its edit text and check the
 * placeholders, result rows, row clicks and the favourite star. open() signs in, reloads the
 * config and opens the screen. It fills the search and list fields that type, row and rows then
 * use, so it must run before them. The third test builds the screen through a controller instead,
 * so it can pause and resume it around a card opened from the results.
 */
package com.melvetra.pushcard.companies;

import static com.melvetra.pushcard.companies.CompanyCardTest.favourites;
import static com.melvetra.pushcard.companies.CompanyCardTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.utils.CommonUtils;
import com.paging.listview.PagingListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Company search. */
public class SearchTest extends AppTest {

    private SearchActivity search;
    private PagingListView list;

    private void open() {
        signIn();
        app.getConfigManager().reload();
        search = open(SearchActivity.class, new Intent(app, SearchActivity.class));
        list = search.findViewById(R.id.search_result_list_view);
    }

    private void type(String query) {
        ((EditText) search.findViewById(R.id.search_edit_text)).setText(query);
    }

    private Company row(int i) {
        return (Company) list.getAdapter().getItem(i);
    }

    /**
     * Same row count as in FavoritesTest: adapter items minus footers, or -1 before any adapter is
     * set.
     */
    private int rows() {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? -1 : adapter.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void searchFindsCompaniesAsTheUserTypes() {
        open();
        assertTrue(shown(search, R.id.search_result_start_placeholder));
        type("к"); // shorter than search/min-length
        runFor(800);
        // A null adapter shows that the one-letter query never produced a result list.
        assertNull(list.getAdapter());
        assertTrue(shown(search, R.id.search_result_start_placeholder));

        type("коф");
        waitFor(() -> rows() == 1 && shown(search, R.id.search_result_list_view));
        assertEquals("Кофейня «Зёрна»", row(0).title);
        assertFalse(shown(search, R.id.search_result_start_placeholder));
        View view = list.getAdapter().getView(0, null, list);
        list.performItemClick(view, 0, 0);
        Intent opened = nextScreen(search);
        assertEquals(SingleDiscountActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1", opened.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
        assertFalse(opened.getBooleanExtra("com.melvetra.pushcard.EXTRA_FROM_NOTIFICATION", true));
        // Besides the company id and the notification flag, the card's intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        type("ул.");
        waitFor(() -> rows() > 1);
        // a row bound again for a company whose logo has not come keeps no earlier logo
        waitFor(() -> row(0).logoBitmap != null);
        // Row 0 is bound again into the view already used for the click, and its logo shows as a
        // bitmap. Row 1, with its logo cleared, is then bound into that same view, and the old
        // bitmap must be gone.
        list.getAdapter().getView(0, view, list);
        assertTrue(((ImageView) view.findViewById(R.id.discount_list_item_logo)).getDrawable() instanceof BitmapDrawable);
        row(1).logoBitmap = null;
        list.getAdapter().getView(1, view, list);
        assertNull(((ImageView) view.findViewById(R.id.discount_list_item_logo)).getDrawable());

        // A query with no matches swaps the list for the nothing-found placeholder.
        type("ничего такого");
        waitFor(() -> shown(search, R.id.search_result_nothing_placeholder));
        assertFalse(shown(search, R.id.search_result_list_view));

        // Clearing empties the field and brings back the start placeholder in place of the
        // nothing-found one.
        search.findViewById(R.id.search_clear_button).performClick();
        assertEquals("", ((TextView) search.findViewById(R.id.search_edit_text)).getText().toString());
        assertTrue(shown(search, R.id.search_result_start_placeholder));
        assertFalse(shown(search, R.id.search_result_nothing_placeholder));
    }

    @Test
    public void starAddsAFavouriteAndUndoesOnFailure() {
        open();
        type("ул.");
        waitFor(() -> rows() > 1);
        Company first = row(0), second = row(1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.discount_list_item_star_container).performClick();
        // The star marks the company as a favourite at once, before the server has answered, and
        // the mark stays after the add is stored.
        assertTrue(first.favorite);
        runFor(500);
        assertEquals(List.of(first.companyId), favourites());
        assertTrue(first.favorite);

        CommonUtils.saveToken(app, "unknown");
        list.getAdapter().getView(1, null, list).findViewById(R.id.discount_list_item_star_container).performClick();
        // With the token replaced by "unknown", the star still marks the row at first; the mark is
        // then undone and a dialog is shown.
        assertTrue(second.favorite);
        waitFor(() -> !second.favorite);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCardOpenedFromTheResultsKeepsItsAnswersToItself() {
        signIn();
        app.getConfigManager().reload();
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup();
        search = screen.get();
        list = search.findViewById(R.id.search_result_list_view);
        type("пекарня");
        waitFor(() -> rows() == 1);
        // performItemClick is given a null view here; only the position is needed to open the
        // card.
        list.performItemClick(null, 0, 0);
        assertEquals(SingleDiscountActivity.class.getName(), nextScreen(search).getComponent().getClassName());
        screen.pause().stop();

        // the card's add to favourites, which fails
        CommonUtils.saveToken(app, "unknown");
        // The add is made through the companies manager while the search screen is stopped, as the
        // opened card would make it.
        app.getCompaniesManager().addFavorite(row(0).companyId);
        runFor(500);
        screen.restart().resume();
        // After resuming, the search row is not marked as a favourite, and no dialog was shown on
        // the search screen.
        assertFalse(row(0).favorite);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
