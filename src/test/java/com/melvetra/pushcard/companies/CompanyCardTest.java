/*
 * Robolectric tests that open CompanyActivity for a company id against the stub server held in the
 * AppTest field `server`, then read its views, click them and check the intents, clipboard,
 * toasts, dialogs and favourites that result. Most tests call signIn before opening a card through
 * card(id), which returns only once the content layout is visible.
 * cardLoadsWhenTheConnectionReturns instead opens the card with the server stopped and signs in
 * only after restarting it. The static helpers text, shown, confirm and favourites are imported by
 * FavoritesTest and SearchTest, so changing them changes those tests too.
 */
package com.melvetra.pushcard.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.PushCardApplication;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.gallery.GalleryActivity;
import com.melvetra.pushcard.stubs.server.PushCardServer;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The company card, its favourite link and menu, and the gallery of its photos. */
public class CompanyCardTest extends AppTest {

    /**
     * Casts the view to TextView, so the id must name a TextView or one of its subclasses, or the
     * cast throws ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both read as not shown; an id missing from the
     * layout throws NullPointerException here.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The gallery's first page shows its photo. */
    public static boolean firstPhotoShown(ViewPager gallery) {
        // The child count is checked first, so an empty pager gives false instead of failing on a
        // null first child.
        return gallery.getChildCount() > 0
                && ((ImageView) gallery.getChildAt(0).findViewById(R.id.gallery_item_image)).getDrawable() != null;
    }

    /**
     * Clicks the positive button of the most recently shown dialog. It must be called after that
     * dialog exists, and the dialog must be a support AlertDialog for the cast to hold.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads up to 20 favourites from the data manager and keeps their ids in the order returned.
     * Callers compare the result with List.of, so both order and count matter.
     */
    static List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (Company c : PushCardApplication.dataManager.getFavorites(20, null).result) {
            ids.add(c.companyId);
        }
        return ids;
    }

    /**
     * Waiting on the content layout means callers get a card whose company has loaded, not one
     * still showing its loading state.
     */
    private CompanyActivity card(String id) {
        CompanyActivity card = open(CompanyActivity.class,
                new Intent(app, CompanyActivity.class).putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", id));
        waitFor(() -> shown(card, R.id.company_content_layout));
        return card;
    }

    @Test
    public void cardShowsTheCompanyAndActsOnItsContacts() {
        signIn();
        CompanyActivity card = card("c1");
        assertEquals("Кофейня «Зёрна»", text(card, R.id.company_title));
        assertEquals("Тверская ул., 7", text(card, R.id.company_address));
        // The logo must end up drawn as a bitmap and also written to the cache file LOGO/c1.sm.png
        // with a non-zero length.
        waitFor(() -> ((ImageView) card.findViewById(R.id.company_logo)).getDrawable() instanceof BitmapDrawable);
        waitFor(() -> new File(app.getCacheDir(), "LOGO/c1.sm.png").length() > 0);
        assertEquals(card.getString(R.string.personal_discount_raw, 5), text(card, R.id.company_personal_discount));
        // Only the start of the VIP instruction is checked: the text for 10, then a newline;
        // whatever follows is not compared.
        assertTrue(text(card, R.id.company_vip_instruction_text).startsWith(card.getString(R.string.company_vip_instruction, 10) + "\n"));
        assertTrue(shown(card, R.id.company_add_to_favorites));
        ViewGroup days = card.findViewById(R.id.work_time_days_container);
        // One row per weekday, seven in all; only the first row's hours are checked.
        assertEquals(7, days.getChildCount());
        assertEquals("08:00 – 22:00", ((TextView) days.getChildAt(0).findViewById(R.id.work_day_hours1)).getText().toString());

        card.findViewById(R.id.company_address_layout).performClick();
        // The map intent carries the company's coordinates and, in brackets, its title as the pin
        // label.
        assertEquals("geo:0,0?q=55.7579,37.6117(Кофейня «Зёрна»)", shadowOf(card).getNextStartedActivity().getDataString());

        View phone = ((ViewGroup) card.findViewById(R.id.company_phones)).getChildAt(0).findViewById(R.id.contact_text);
        phone.performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://+74951011111", dial.getDataString());
        phone.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+74951011111", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(card.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());

        // the contacts after the phones: e-mail, site, Skype
        ((ViewGroup) card.findViewById(R.id.company_contacts)).getChildAt(1).findViewById(R.id.contact_text).performClick();
        // Child 1 of the contacts is the site, which opens through ACTION_VIEW with its URL.
        Intent site = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://zerna.example", site.getDataString());
    }

    /**
     * Unlike the menu, the link asks for confirmation first. The favourites are read only after
     * the link has hidden, and the instruction then starts with the time left for "21d" instead of
     * the plain instruction.
     */
    @Test
    public void cardAddsToFavouritesFromTheLinkAfterConfirming() {
        signIn();
        CompanyActivity card = card("c1");
        card.findViewById(R.id.company_add_to_favorites).performClick();
        confirm();
        waitFor(() -> !shown(card, R.id.company_add_to_favorites));
        assertEquals(List.of("c1"), favourites());
        assertTrue(text(card, R.id.company_vip_instruction_text).startsWith(TimeFormatter.formatTimeLeft("21d", 10, card) + "\n"));
        assertTrue(shown(card, R.id.timer_icon));
    }

    /**
     * The menu add goes through without a confirming dialog. Removal is only a styled toast, and
     * an add made with the saved token replaced by "unknown" is expected to end in a shown dialog.
     */
    @Test
    public void cardMenuAddsAFavouriteHintsAtRemovalAndReportsAFailedAdd() {
        signIn();
        CompanyActivity card = card("c2");
        shadowOf(card).clickMenuItem(R.id.add_to_favorites);
        waitFor(() -> !shown(card, R.id.company_add_to_favorites));
        assertEquals(List.of("c2"), favourites());
        // removal is only hinted at, in a toast with the look of the phone's own
        shadowOf(card).clickMenuItem(R.id.remove_from_favorites);
        View hint = ShadowToast.getLatestToast().getView();
        assertEquals(card.getString(R.string.remove_from_favorites_toast),
                ((TextView) hint.findViewById(R.id.toast_message)).getText().toString());
        assertNotNull(hint.getBackground());

        CommonUtils.saveToken(app, "unknown");
        shadowOf(card).clickMenuItem(R.id.add_to_favorites);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The discount button is GONE rather than INVISIBLE, and the instruction must match exactly,
     * with no second line.
     */
    @Test
    public void cardOfACompanyWithoutDiscount() {
        signIn();
        CompanyActivity card = card("c6");
        assertTrue(shown(card, R.id.company_no_discount));
        assertEquals(View.GONE, card.findViewById(R.id.company_discount_button).getVisibility());
        assertEquals(card.getString(R.string.company_non_discount_vip_instruction), text(card, R.id.company_vip_instruction_text));
        // its one photo, whose name holds "thumb", comes into the gallery
        waitFor(() -> firstPhotoShown(card.findViewById(R.id.gallery_images_viewpager)));
    }

    /**
     * The controller is only created and started, not resumed, so the card's first load has not
     * been asked for when the menu add is made.
     */
    @Test
    public void menuAddAnsweredBeforeTheFirstLoadStillDrawsTheCard() throws Exception {
        signIn();
        ActivityController<CompanyActivity> controller = Robolectric.buildActivity(CompanyActivity.class,
                new Intent(app, CompanyActivity.class).putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c6")).create().start();
        CompanyActivity card = controller.get();
        shadowOf(card).clickMenuItem(R.id.add_to_favorites);
        // Polls every 20 ms with no limit, so the test hangs rather than fails if c6 never reaches
        // the favourites.
        while (!favourites().contains("c6")) {
            Thread.sleep(20);
        }
        // the add's answer is on its way before the company is first asked for
        Thread.sleep(300);
        // Resuming only after the add has answered checks that the later load still draws the
        // card, including its no-discount block.
        controller.resume();
        waitFor(() -> shown(card, R.id.company_content_layout));
        assertTrue(shown(card, R.id.company_no_discount));
    }

    /**
     * With the server stopped, the card must still show its loading view after 500 ms. A new
     * server on port 8642, a fresh sign-in and a CONNECTIVITY_ACTION broadcast must then bring the
     * card in without reopening it.
     */
    @Test
    public void cardLoadsWhenTheConnectionReturns() {
        server.stop();
        CompanyActivity card = open(CompanyActivity.class,
                new Intent(app, CompanyActivity.class).putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c1"));
        runFor(500);
        assertTrue(shown(card, R.id.company_loading));
        server = PushCardServer.start(8642);
        signIn();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> shown(card, R.id.company_content_layout));
        assertEquals("Кофейня «Зёрна»", text(card, R.id.company_title));
    }

    /**
     * A tap on the card's first photo starts GalleryActivity with the card's three image ids. The
     * same intent then opens the gallery, whose toolbar title follows the current page.
     */
    @Test
    public void galleryPagesThroughTheCardPhotos() {
        signIn();
        CompanyActivity card = card("c1");
        ((ViewPager) card.findViewById(R.id.gallery_images_viewpager)).getChildAt(0).performClick();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(List.of("c1-1", "c1-2", "c1-3"), intent.getStringArrayListExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_URLS"));

        GalleryActivity gallery = open(GalleryActivity.class, intent);
        Toolbar toolbar = gallery.findViewById(R.id.toolbar);
        assertEquals("1 из 3", toolbar.getTitle().toString());
        ViewPager pager = gallery.findViewById(R.id.gallery_images_viewpager);
        // The test waits for the first page to hide its loading view before moving pages.
        waitFor(() -> pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.gallery_item_loading).getVisibility() == View.GONE);
        // setCurrentItem is zero-based, so 2 is the third of three pages, and the title is checked
        // straight after with no wait.
        pager.setCurrentItem(2);
        assertEquals("3 из 3", toolbar.getTitle().toString());
    }
}
