/*
 * Opens the single-promo screen and the company screen under Robolectric and checks their text,
 * what their taps launch, and that a card keeps its promo while another loads. openCard starts
 * SinglePromoActivity with a promo id extra and returns once its content layout is shown. text
 * reads one TextView, and texts, taken from OfferWallTest, collects shown text in view order.
 * After each click, the screen it started is read back with nextScreen and checked by component
 * and extras.
 */
package com.melvetra.pushcard.promo;

import static com.melvetra.pushcard.companies.CompanyCardTest.firstPhotoShown;
import static com.melvetra.pushcard.promo.OfferWallTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvetra.pushcard.AppTest;
import com.melvetra.pushcard.barcode.BarcodeActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.gallery.GalleryActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The promo card, and the company card's promos. */
@Config(qualifiers = "w360dp-h640dp")
public class PromoCardTest extends AppTest {

    /**
     * Returns only once the content layout is shown, so callers read the loaded promo and not an
     * empty layout.
     */
    private SinglePromoActivity openCard(String promoId) {
        SinglePromoActivity card = open(SinglePromoActivity.class, new Intent(app, SinglePromoActivity.class)
                .putExtra("com.melvetra.pushcard.EXTRA_PROMO_ID", promoId));
        waitFor(() -> card.findViewById(R.id.single_promo_content_layout).isShown());
        return card;
    }

    /**
     * Fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsThePromoAndLeadsOn() {
        signIn();
        placeAt(55.759, 37.645);
        // The distance assertion below relies on this grant together with the place set above.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // One registered app resolves a plain-text ACTION_SEND, so the share tap below has a
        // target; the screen it starts wraps the send intent in EXTRA_INTENT.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.example";
        mail.activityInfo.name = "mail.example.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        SinglePromoActivity card = openCard("p1");

        List<String> shown = texts(card.findViewById(R.id.single_promo_content_layout));
        assertTrue(shown.toString(), shown.containsAll(List.of("−50%", "360 руб.", "180 руб.",
                "Второй капучино в подарок", "Купите капучино и получите второй бесплатно.", "ZERNA-CAPPU",
                "Условия акции", "Кофейня «Зёрна»", "Москва", "Тверская ул., 7")));
        assertTrue(texts(card.findViewById(R.id.toolbar)).contains("Топ-акция"));
        assertTrue(texts(card.findViewById(R.id.single_promo_phones)).toString(),
                texts(card.findViewById(R.id.single_promo_phones)).contains("+7 (495) 101-1112"));
        assertTrue(texts(card.findViewById(R.id.single_promo_contacts)).contains("promo@zerna.example"));
        // The pattern accepts either decimal separator, since the number's format follows the
        // locale.
        assertTrue(text(card, R.id.label_distance).matches("2[.,]1 км"));

        card.findViewById(R.id.barCode).performClick();
        Intent barcode = nextScreen(card);
        assertEquals(BarcodeActivity.class.getName(), barcode.getComponent().getClassName());
        // The barcode screen receives the code type and the promo's code as its value.
        assertEquals("code128", barcode.getStringExtra("TYPE"));
        assertEquals("ZERNA-CAPPU", barcode.getStringExtra("VALUE"));

        card.findViewById(R.id.share).performClick();
        Intent share = nextScreen(card).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a share link that carries the promo id.
        assertEquals("Смотри акцию: http://localhost:8642/share/p1", share.getStringExtra(Intent.EXTRA_TEXT));

        ViewPager gallery = card.findViewById(R.id.gallery_images_viewpager);
        // Tapping the first gallery page opens the gallery with the card's image list, here just
        // p1.
        gallery.getChildAt(0).performClick();
        Intent photos = nextScreen(card);
        assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(List.of("p1"), photos.getStringArrayListExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_URLS"));

        card.findViewById(R.id.single_promo_company_layout).performClick();
        Intent company = nextScreen(card);
        assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("c1", company.getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID"));
    }

    @Test
    public void cardShowsAPhotoWhoseNameHoldsThumb() {
        signIn();
        // The wait is the check; firstPhotoShown comes from CompanyCardTest.
        ViewPager gallery = openCard("p19").findViewById(R.id.gallery_images_viewpager);
        waitFor(() -> firstPhotoShown(gallery));
    }

    @Test
    public void cardKeepsItsPromoWhenAnotherCardLoads() {
        signIn();
        // Two cards open back to back and both loads finish during runFor, so each card must still
        // hold its own promo.
        SinglePromoActivity first = openCard("p3");
        SinglePromoActivity second = openCard("p2");
        runFor(300);
        assertEquals("Кофе с собой −15%", text(first, R.id.single_promo_name));
        // The first promo shows its barcode, while the second has no terms, so its terms view is
        // GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.barCode).getVisibility());
        assertEquals("Круассан к кофе за 50 ₽", text(second, R.id.single_promo_name));
        assertEquals(View.GONE, second.findViewById(R.id.single_promo_terms).getVisibility());
    }

    @Test
    public void companyCardListsItsTopAndRegularPromos() {
        signIn();
        CompanyActivity card = open(CompanyActivity.class, new Intent(app, CompanyActivity.class)
                .putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", "c2"));
        // After the promos layout shows, runFor lets both lists bind their rows.
        waitFor(() -> card.findViewById(R.id.company_promos_layout).isShown());
        runFor(300);
        RecyclerView top = card.findViewById(R.id.company_promo_top_list);
        RecyclerView regular = card.findViewById(R.id.company_promo_list);
        // c2 has two top promos and ten regular rows laid out.
        assertEquals(2, top.getChildCount());
        assertEquals(10, regular.getChildCount());
        // texts keeps view order, so this pins both the content and the order of a top row.
        assertEquals(List.of("−20%", "800 руб.", "640 руб.", "Новинки недели −20%", "Подробнее"), texts(top.getChildAt(0)));
        assertEquals(List.of("Классика за 199 ₽", "Подробнее"), texts(regular.getChildAt(0)));
        // A regular row spans the full width of its list.
        assertEquals(regular.getWidth(), regular.getChildAt(0).getWidth());

        regular.getChildAt(0).findViewById(R.id.promo_more_layout).performClick();
        Intent promo = nextScreen(card);
        assertEquals(SinglePromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("p6", promo.getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"));
        ((ViewGroup) top.getChildAt(1)).findViewById(R.id.promo_image).performClick();
        // The image of the second top row opens p5, just as the details link of a regular row
        // opened p6.
        assertEquals("p5", nextScreen(card).getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"));
    }
}
