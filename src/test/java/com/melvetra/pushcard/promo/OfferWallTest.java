/*
 * Drives the main screen's top-promos page under Robolectric and checks what its list shows, loads
 * and opens. openWall stores a last-fragment preference so the main activity starts on
 * TopPromosFragment. It keeps the activity controller in main and the fragment's root view in
 * page, then waits until the RecyclerView holds rows. Tests read rows through row, texts and
 * promoId, and step a row's pager with next. Each test signs in and sets a location first, because
 * the expected companies differ by place: six rows at one point, a different first company at
 * another.
 */
package com.melvetra.pushcard.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushcardMainActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.menu.MenuTags;
import com.melvetra.pushcard.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The offer wall: the drawer's Top page on the main screen. */
@Config(qualifiers = "w360dp-h640dp")
public class OfferWallTest extends AppTest {

    /**
     * Controller of the most recently opened main activity; each openWall call replaces it, so a
     * test that still needs an earlier activity must copy this field before opening again.
     */
    private ActivityController<PushcardMainActivity> main;
    /**
     * Root view of the wall fragment from the last openWall; the pull test looks up the swipe
     * layout inside it.
     */
    private View page;

    /** Opens the main screen on the wall, its first page once it was the last one shown. */
    private RecyclerView openWall() {
        // Written before the activity is built so it can open on the top page; the wait below
        // confirms that it did, and it times out if another fragment fills the content layout.
        CommonUtils.getPreferences(app).edit().putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", MenuTags.TAG_TOP).apply();
        main = Robolectric.buildActivity(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class)).setup();
        // The fragment may be attached only after setup returns, so the test polls instead of
        // reading it at once.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof TopPromosFragment);
        Fragment wall = main.get().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        page = wall.getView();
        RecyclerView list = page.findViewById(R.id.top_promos_listview);
        // Rows arrive from a server load, and until one is laid out, row() lookups would return
        // null.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Returns the holder laid out at that adapter position, or null when the position is off
     * screen; callers scroll first when that may be the case.
     */
    static PromoListAdapter.PromoViewHolder row(RecyclerView list, int position) {
        return (PromoListAdapter.PromoViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Depth-first: v's own text comes first, then each child's in child order, and only views that
     * are shown count; a layout with a visible TextView "a" and a GONE TextView "b" yields ["a"].
     */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            texts.add(((TextView) v).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group runs the
        // loop zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Idling the main looper runs the layout pass and the work the scroll posted, so holders at
     * the new position exist when this returns.
     */
    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pager's tag carries the Promo on the current page; the cast fails if the tag holds
     * anything else.
     */
    private static String promoId(PromoListAdapter.PromoViewHolder row) {
        return ((Promo) row.pager.getTag()).id;
    }

    /**
     * Runs 50 ms after each tap so the page change, and any load it starts, can proceed before the
     * next tap.
     */
    private static void next(PromoListAdapter.PromoViewHolder row, int times) {
        for (int i = 0; i < times; i++) {
            row.itemView.findViewById(R.id.ar_right).performClick();
            runFor(50);
        }
    }

    @Test
    public void wallListsNearbyCompaniesWithTheirPromosAndOpensThem() {
        signIn();
        placeAt(55.7579, 37.6117);
        RecyclerView list = openWall();
        // Six companies are expected near this first point.
        assertEquals(6, list.getAdapter().getItemCount());
        PromoListAdapter.PromoViewHolder first = row(list, 0);
        assertEquals("Кофейня «Зёрна»", first.titleView.getText().toString());
        assertEquals("Ресторан «Старый дворик»", row(list, 1).titleView.getText().toString());
        List<String> shown = texts(first.itemView);
        // The counter is 1-based: the first of three promos reads "1/3".
        assertTrue(shown.toString(), shown.containsAll(List.of("Второй капучино в подарок", "−50%", "360 руб.", "180 руб.", "1/3")));
        assertEquals("p1", promoId(first));

        // One right tap moves the pager from p1 to p2, and the counter becomes "2/3".
        next(first, 1);
        assertEquals("p2", promoId(first));
        assertEquals("2/3", first.pagerCountView.getText().toString());
        // The details link opens the promo on the current page, p2, not the company's first promo.
        first.moreLayout.performClick();
        Intent promo = nextScreen(main.get());
        assertEquals(SinglePromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("p2", promo.getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"));

        // The company header opens the company itself, c1, whatever page the pager shows.
        first.companyLayout.performClick();
        Intent company = nextScreen(main.get());
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("c1", company.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
    }

    @Test
    public void wallShowsItsPlaceholderWhenNoPromosAreNear() {
        signIn();
        // The activity is built here rather than through openWall, because openWall waits for rows
        // that never come.
        server.dropPromos();
        CommonUtils.getPreferences(app).edit().putString("com.melvetra.pushcard.preferences.LAST_FRAGMENT", MenuTags.TAG_TOP).apply();
        main = Robolectric.buildActivity(PushcardMainActivity.class, new Intent(app, PushcardMainActivity.class)).setup();
        // The null check comes first because the placeholder view may not exist until the fragment
        // attaches.
        waitFor(() -> main.get().findViewById(R.id.top_promos_placeholder) != null
                && main.get().findViewById(R.id.top_promos_placeholder).isShown());
        // The loading indicator must be gone once the placeholder shows.
        assertEquals(View.GONE, main.get().findViewById(R.id.top_promos_loading).getVisibility());
        assertTrue(texts(main.get().findViewById(R.id.top_promos_placeholder)).contains("Акций пока нет"));
    }

    @Test
    public void pullReloadsTheWallAroundTheUsersNewPlace() throws Exception {
        signIn();
        placeAt(55.7579, 37.6117);
        RecyclerView list = openWall();
        // The place changes only after the first load, so only a reload can use the new position.
        placeAt(55.759, 37.645);
        SwipeRefreshLayout swipe = page.findViewById(R.id.top_promos_swipe_layout);
        // All events share one timestamp; the finger drags straight down from y 20 to 600 in 20 px
        // steps, far enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Releasing past the trigger distance has to leave the layout refreshing.
        assertTrue(swipe.isRefreshing());
        // This host draws no frames, so the spinner's animation is ended as the view ends it.
        Field spun = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spun.setAccessible(true);
        ((Animation.AnimationListener) spun.get(swipe)).onAnimationEnd(null);
        // c3 at the head of the items shows that the reload used the new place.
        waitFor(() -> "c3".equals(((PromoListAdapter) list.getAdapter()).getItems().get(0).companyId));
        // Extra time lets the adapter rebind rows before they are read.
        runFor(200);
        assertEquals("Пекарня «Колосок»", row(list, 0).titleView.getText().toString());
        assertEquals(6, list.getAdapter().getItemCount());
        // After the reload the layout accepts pulls again and its spinner has stopped.
        assertTrue(swipe.isEnabled());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageOnce() throws Exception {
        // With 15 more copies of c4, results run past one page: 20 rows load first, and exactly
        // one more row is expected afterwards.
        server.addCopies("c4", 15);
        signIn();
        placeAt(55.759, 37.645);
        RecyclerView list = openWall();
        assertEquals(20, list.getAdapter().getItemCount());
        List<String> inserts = new ArrayList<>();
        // Each insert is recorded as start+count, so a page appended twice would show as two
        // entries.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserts.add(start + "+" + count);
            }
        });
        // The stand-in answers nothing while it is held, so the user scrolls on while the page loads.
        synchronized (server) {
            // Reaching the end, moving back and reaching it again while the first request is still
            // pending must not ask for that page twice.
            scrollTo(list, 19);
            scrollTo(list, 5);
            scrollTo(list, 19);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        runFor(500);
        assertEquals(21, list.getAdapter().getItemCount());
        // One insert of one row at position 20 means the page was appended once.
        assertEquals(List.of("20+1"), inserts);
        scrollTo(list, 20);
        assertEquals("Цветочная лавка «Ромашка» 15", row(list, 20).titleView.getText().toString());
        // The first row is unchanged, so the list was extended and not reloaded.
        assertEquals("Пекарня «Колосок»", ((PromoListAdapter) list.getAdapter()).getItems().get(0).title);
    }

    @Test
    public void companysPagerLoadsMorePromosNearItsEndAfterThePageWasPaused() {
        signIn();
        placeAt(55.764, 37.638);
        RecyclerView list = openWall();
        // The pause and resume come before any pager use, so the loads below run after the page
        // was paused.
        main.pause().resume();
        PromoListAdapter.PromoViewHolder c2 = row(list, 0);
        assertEquals("Книжный магазин «Переплёт»", c2.titleView.getText().toString());
        // The pager starts with 5 loaded promos while the dots already count all 12.
        assertEquals(5, c2.pagerAdapter.getCount());
        assertEquals(12, ((ViewGroup) c2.itemView.findViewById(R.id.dotsLayout)).getChildCount());
        // Four taps move from page 1 to page 5, the last loaded one, and the test then waits for
        // 10 pages; each of the next two single taps waits for one more page, 11 and then 12.
        for (int loaded = 10; loaded <= 12; loaded++) {
            next(c2, loaded == 10 ? 4 : 1);
            final int count = loaded;
            waitFor(() -> c2.pagerAdapter.getCount() == count);
        }
        // From page 7, five taps reach page 12, the last, where the right arrow is hidden but
        // keeps its space.
        next(c2, 5);
        assertEquals("p15", promoId(c2));
        assertEquals("12/12", c2.pagerCountView.getText().toString());
        assertEquals(View.INVISIBLE, c2.itemView.findViewById(R.id.ar_right).getVisibility());
    }

    @Test
    public void aNewerWallKeepsItsPagerAnswersWhenAnOlderOneCloses() {
        signIn();
        placeAt(55.764, 37.638);
        openWall();
        // Kept before the next openWall overwrites main, so this first activity can be closed
        // later.
        ActivityController<PushcardMainActivity> older = main;
        RecyclerView list = openWall();
        // The older activity closes after the newer one is open, and the newer wall's pager must
        // still receive its load.
        older.pause().stop().destroy();
        PromoListAdapter.PromoViewHolder c2 = row(list, 0);
        next(c2, 4);
        // The wait is the whole check here.
        waitFor(() -> c2.pagerAdapter.getCount() == 10);
    }

    @Test
    public void pagerOutlivesAnswersItCannotShow() {
        signIn();
        placeAt(55.764, 37.638);
        RecyclerView list = openWall();
        // the row leaves the screen before its promos arrive
        synchronized (server) {
            // Four taps reach the last of the five loaded pages, and the scroll moves the row off
            // screen before any answer can arrive.
            next(row(list, 0), 4);
            scrollTo(list, 5);
        }
        // Time for the delayed answer to come in once the block exits.
        runFor(500);
        scrollTo(list, 0);
        PromoListAdapter.PromoViewHolder c2 = row(list, 0);
        // Back on screen, the row still has its 5 pages, so the late answer was not applied to it.
        assertEquals(5, c2.pagerAdapter.getCount());
        // a failed load keeps the pages
        server.stop();
        // With the server stopped, a left and then a right tap run the pager with no server to
        // answer, and both its pages and its shown promo, p8, must stay.
        c2.itemView.findViewById(R.id.ar_left).performClick();
        next(c2, 1);
        runFor(500);
        assertEquals(5, c2.pagerAdapter.getCount());
        assertEquals("p8", promoId(c2));
    }
}
