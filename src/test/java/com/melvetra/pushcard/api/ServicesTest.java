/*
 * Runs the companies and register services against the test server on a signed-in session and
 * checks what their callbacks deliver. It covers favourites, text search, nearby order with
 * paging, the SMS code check and the error for a refused connection. Each check waits on a count
 * of collected callbacks, so the order of calls in a test is the order of results in the lists.
 */
package com.melvetra.pushcard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.companies.CompaniesPresenter;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.profile.register.RegisterService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The app's services through the real client against the backend stand-in. */
public class ServicesTest extends AppTest {

    /** Collects what the companies service reports. */
    private static class Companies implements CompaniesPresenter.CompaniesView {
        /**
         * Each finished load is appended, so pages.size() counts the loads that have completed.
         */
        final List<Result<List<Company>>> pages = new ArrayList<>();
        final List<Result<Boolean>> changes = new ArrayList<>();

        @Override public void onCompaniesLoaded(Result<List<Company>> result, boolean refresh) { pages.add(result); }
        @Override public void onItemLoaded(Result<CompanyDetail> result) { }
        @Override public void onFavoriteChanged(Result<Boolean> result) { changes.add(result); }
        @Override public void onNoData() { }

        /**
         * Reads the newest page, and throws if no page has arrived or if that page's result is
         * null.
         */
        List<String> lastPageIds() {
            List<String> ids = new ArrayList<>();
            for (Company company : pages.get(pages.size() - 1).result) {
                ids.add(company.companyId);
            }
            return ids;
        }
    }

    private Companies companies() {
        Companies view = new Companies();
        // Registers with the shared manager, so the view hears every load that the test starts.
        app.getCompaniesManager().addView(view);
        return view;
    }

    @Test
    public void addedFavouriteShowsOnTheFavouritesPage() {
        signIn();
        final Companies view = companies();
        app.getCompaniesManager().addFavorite("c3");
        waitFor(() -> view.changes.size() == 1);
        assertTrue(view.changes.get(0).result);

        // A null start id asks for the list from its beginning.
        app.getCompaniesManager().loadFavorites(20, null);
        waitFor(() -> view.pages.size() == 1);
        assertEquals(List.of("c3"), view.lastPageIds());
        // The favourites page marks its company as a favourite.
        assertTrue(view.pages.get(0).result.get(0).favorite);

        app.getCompaniesManager().removeFavorite("c3");
        waitFor(() -> view.changes.size() == 2);
        app.getCompaniesManager().loadFavorites(20, null);
        waitFor(() -> view.pages.size() == 2);
        // After the removal, the favourites page comes back empty rather than as an error, or
        // lastPageIds would throw.
        assertEquals(List.of(), view.lastPageIds());
    }

    @Test
    public void searchFindsByTextAndPages() {
        signIn();
        final Companies view = companies();
        app.getCompaniesManager().searchCompanies("пекарня", 20, null);
        waitFor(() -> view.pages.size() == 1);
        assertEquals(List.of("c3"), view.lastPageIds());

        // With a limit of 3 and the id c3, the page holds the three matches that follow c3: c4, c5
        // and c6.
        app.getCompaniesManager().searchCompanies("«", 3, "c3");
        waitFor(() -> view.pages.size() == 2);
        assertEquals(List.of("c4", "c5", "c6"), view.lastPageIds());
    }

    @Test
    public void nearbyCompaniesComeNearestFirst() {
        signIn();
        // The GPS fix is set before any load, so the first page is ordered by distance from this
        // point.
        placeAt(55.7558, 37.6176);
        final Companies view = companies();
        app.getCompaniesManager().loadCompanies(3, null);
        waitFor(() -> view.pages.size() == 1);
        assertEquals(List.of("c1", "c7", "c2"), view.lastPageIds());
        // The nearest company's distance must be 437, give or take 5.
        assertEquals(437, view.pages.get(0).result.get(0).distance, 5);

        // Continues after c2, the last id of the first page, with two more companies: c6, then c3.
        app.getCompaniesManager().loadCompanies(2, "c2");
        waitFor(() -> view.pages.size() == 2);
        assertEquals(List.of("c6", "c3"), view.lastPageIds());
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        signIn();
        final List<Result<Boolean>> results = new ArrayList<>();
        RegisterService register = app.getRegisterManager();
        register.addListener(new RegisterService.Listener() {
            @Override public void onRequestStarted() { }
            @Override public void onResult(Result<Boolean> result) { results.add(result); }
        });
        register.sendCode("+79001234567");
        waitFor(() -> results.size() == 1);
        // Asking for a code succeeds with a result of false, not with an error.
        assertFalse(results.get(0).result);

        String code = server.lastSmsCode("+79001234567");
        // Picks whichever of two fixed codes differs from the one the server sent, so this attempt
        // is wrong in every case.
        register.verifyCode(code.equals("00000") ? "11111" : "00000");
        waitFor(() -> results.size() == 2);
        // The refusal arrives as the error code BAD_SMS, not as a false result.
        assertEquals("BAD_SMS", results.get(1).error);

        // The real code still works after one wrong attempt.
        register.verifyCode(code);
        waitFor(() -> results.size() == 3);
        assertTrue(results.get(2).isSuccess());
    }

    @Test
    public void failedConnectionIsNetworkUnavailable() {
        // The server is stopped before the first request, so no sign-in is needed and the call
        // cannot connect.
        server.stop();
        Result<String> result = PushCardApplication.dataManager.requestToken("android", "x");
        // A refused connection is reported as the error code NETWORK_UNAVAILABLE, not thrown.
        assertEquals("NETWORK_UNAVAILABLE", result.error);
    }
}
