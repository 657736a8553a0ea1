/*
 * Shows one promo, named by the promo id in the launching intent. The activity registers as a
 * PromoRepository listener and requests that promo in onCreate, and again whenever the internet
 * connection comes back. Results for other promos are ignored. A matching success is stored in the
 * promo field, and showPromo fills the toolbar, barcode, share action, gallery, prices, address,
 * terms and contacts from it. Images arrive through onImageLoaded: the logo is drawn as a circle,
 * and each photo replaces its placeholder in the promo's bitmaps list before the gallery is
 * refreshed. The listener is removed in onDestroy.
 */
package com.melvetra.pushcard.promo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.barcode.BarcodeActivity;
import com.melvetra.pushcard.companies.CompanyActivity;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.deeplink.DeepLinkManager;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.Price;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.TypedValue;
import com.melvetra.pushcard.gallery.GalleryActivity;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.menu.DrawerMenuActivity;
import com.melvetra.pushcard.utils.BarcodeFormats;
import com.melvetra.pushcard.utils.CircleBitmapUtils;
import com.melvetra.pushcard.utils.DistanceUtils;
import com.melvetra.pushcard.view.BarcodeView;
import com.melvetra.pushcard.view.ContactActionHandler;
import com.melvetra.pushcard.view.ContactLongClickListener;
import com.melvetra.pushcard.view.ContactsView;
import com.melvetra.pushcard.view.ExpandableView;
import com.melvetra.pushcard.view.GalleryView;
import com.melvetra.pushcard.view.PhonesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a single promo. The content stays hidden behind the progress bar until onPromoLoaded
 * delivers a successful result and showPromo fills every view.
 */
public class SinglePromoActivity extends DrawerMenuActivity
        implements ImageLoader.LoadListener, PromoRepository.PromoListener, GalleryView.ImageClickListener, ContactLongClickListener {

    private View contentLayout;
    private ProgressBar loadingBar;
    private GalleryView gallery;

    /**
     * Read from the intent in onCreate. It is compared with each loaded promo's id and reused for
     * reloads and the deep-link record.
     */
    private String promoId;

    private PromoRepository promoRepository;
    private ImageLoader imageLoader;
    private ContactActionHandler phoneActions;

    /**
     * Null until the first matching successful load. showPromo, the image callbacks and the click
     * handlers all read it.
     */
    private CompanyWithPromo promo;

    @Override
    protected boolean requiresDiscountCheck() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra promoId is null, so the id check in onPromoLoaded never matches and
        // the screen stays on the progress bar.
        promoId = getIntent().getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID");
        setContentView(R.layout.single_promo);
        phoneActions = new ContactActionHandler(this);
        final AppComponent appComponent = (AppComponent) getApplication();
        promoRepository = appComponent.getPromoManager();
        // The result is posted to the main thread, so it cannot reach showPromo until onCreate has
        // returned and the views below have been found.
        promoRepository.addListener(this);
        promoRepository.loadPromo(promoId);
        imageLoader = appComponent.getImageManager();
        contentLayout = findViewById(R.id.single_promo_content_layout);
        loadingBar = (ProgressBar) findViewById(R.id.single_promo_loading);
        // This pair of visibilities is swapped back only at the end of showPromo.
        contentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        gallery = (GalleryView) findViewById(R.id.single_promo_images);

        // Makes the gallery square by setting its height to the display width in pixels. For
        // example, a 1080-pixel-wide screen gives a 1080-pixel-tall gallery.
        final ViewGroup.LayoutParams params = gallery.getLayoutParams();
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        //noinspection ConstantConditions
        windowManager.getDefaultDisplay().getMetrics(metrics);
        //noinspection SuspiciousNameCombination
        params.height = metrics.widthPixels;
        gallery.setLayoutParams(params);

        setupDrawer();
        checkRouteChange();

        // Only the presence of this extra is checked; its value is not read.
        if (getIntent().hasExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO")) {
            DeepLinkManager.getInstance().recordOpened(2, promoId);
        }
    }

    private void showPromo() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(promo.promo.top ? R.string.promo_top : R.string.promo);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The logo load reports back to onImageLoaded with type LOGO and this CompanyWithPromo as
        // target.
        imageLoader.loadImage(promo, promo.logoUrl, this);

        if (promo.promo.photoUrls.size() > 0) { // put placeholders
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.image_fish_square);
            // Each placeholder is appended just before its URL's load starts, so slot i exists
            // when onImageLoaded writes the bitmap for URL i. For example, 3 URLs give slots 0, 1
            // and 2 in URL order.
            for (String url : promo.promo.photoUrls) {
                promo.promo.bitmaps.add(placeholderBitmap);
                imageLoader.loadImage(promo, url, false, this);
            }
        }

        final BarcodeView barcodeView = (BarcodeView) findViewById(R.id.barCode);
        final TextView code = (TextView) findViewById(R.id.code);
        // Without a barcode, both the barcode image and its text are hidden.
        if (promo != null && promo.promo != null && promo.promo.bar != null) {
            final TypedValue barCode = promo.promo.bar;
            barcodeView.setBarcodeFormat(BarcodeFormats.getFormat(barCode.getType()));
            barcodeView.generateBarcode(barCode.getValue());
            code.setText(barCode.getValue());

            barcodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = BarcodeActivity.createIntent(SinglePromoActivity.this, barCode);
                    startActivity(intent);
                }
            });
        } else {
            barcodeView.setVisibility(View.GONE);
            code.setVisibility(View.GONE);
        }

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty share URL falls back to a fixed link, so the share text
                // always contains one.
                String shareUrl = promo != null && promo.promo != null && !TextUtils.isEmpty(promo.promo.shareUrl)
                        ? promo.promo.shareUrl
                        : "http://promo-share.example/?share=t";
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_promo, shareUrl));
                emailIntent.setType("text/plain");
                // The analytics event and the chooser happen only when some app can handle sending
                // plain text; otherwise the tap does nothing.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    Map<String, Object> props = new ArrayMap<>();
                    props.put("Brand name", promo.title);
                    props.put("Offer name", promo.promo.title);
                    AnalyticsTracker.trackEventWithProps(SinglePromoActivity.this, "Share promo", props);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_title_promo)));
                }
            }
        });

        // Passes the same bitmaps list that onImageLoaded later updates in place.
        gallery.setImages(promo.promo.photoUrls, promo.promo.bitmaps, false);
        gallery.setImageClickListener(this);

        // Заполнение полей
        View topPromoLayout = findViewById(R.id.top_promo_layout);
        // Only top promos show the price block. A NullPointerException while reading prices, for
        // example from a top promo whose price is null, hides the block again.
        if (promo.promo.top) {
            try {
                topPromoLayout.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.top_promo_discount)).setText(
                        getString(R.string.discount_raw, promo.promo.price.discount));
                ((TextView) findViewById(R.id.top_promo_old_price)).setText(
                        Price.formatPrice(this, promo.promo.price.oldPrice));
                ((TextView) findViewById(R.id.top_promo_new_price)).setText(
                        Price.formatPrice(this, promo.promo.price.newPrice));
            } catch (NullPointerException e) {
                topPromoLayout.setVisibility(View.GONE);
            }
        } else {
            topPromoLayout.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.single_promo_name)).setText(promo.promo.title);
        ((TextView) findViewById(R.id.single_promo_company_title)).setText(promo.title);

        DistanceUtils.showDistance(this, promo.geo, (TextView) findViewById(R.id.label_distance));

        ((TextView) findViewById(R.id.single_promo_description)).setText(promo.promo.description);

        findViewById(R.id.single_promo_company_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SinglePromoActivity.this, CompanyActivity.class);
                // The CompanyWithPromo's own id is sent as the company id.
                intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", promo.id);
                intent.putExtra("Source", "Offer");
                startActivity(intent);
            }
        });

        TextView address = (TextView) findViewById(R.id.single_promo_address);
        TextView addressDescription = (TextView) findViewById(R.id.single_promo_address_desc);
        View addressLayout = findViewById(R.id.single_promo_address_layout);
        // The city decides whether the address block shows at all. The address line is hidden on
        // its own when empty, so a set city with an empty address shows only the city.
        if (!TextUtils.isEmpty(promo.city)) {
            address.setText(promo.city);
            addressDescription.setText(promo.address);
            addressLayout.setVisibility(View.VISIBLE);
            addressDescription.setVisibility(
                    TextUtils.isEmpty(promo.address) ? View.GONE : View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        ExpandableView terms = (ExpandableView) findViewById(R.id.single_promo_terms);
        // With no terms the expandable section is hidden instead of shown empty.
        if (promo.promo.terms != null) {
            terms.setTitleAndMessage(getString(R.string.promo_terms), promo.promo.terms);
        } else {
            terms.setVisibility(View.GONE);
        }

        ((PhonesView) findViewById(R.id.single_promo_phones)).setPhones(
                promo.promo.contacts.getPhones(), phoneActions, this);

        ContactsView contactsView = (ContactsView) findViewById(R.id.single_promo_contacts);
        contactsView.setContacts(promo.promo.contacts.getOthers(), phoneActions, this);
        // The divider above the other contacts shows only when phones are listed above them.
        contactsView.setTopDividerVisible(!promo.promo.contacts.getPhones().isEmpty());


        Map<String, Object> props = new HashMap<>();
        props.put("Offer name", promo.promo.title);
        props.put("Brand name", promo.title);
        AnalyticsTracker.trackEventWithProps(this, "Offer view", props);
        loadingBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only home navigates back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the repository's shared listener list so later results no
        // longer call it.
        promoRepository.removeListener(this);
        AnalyticsTracker.flush(this);
    }

    @Override
    public void onPromoLoaded(Result<CompanyWithPromo> result) {
        // Failures are not filtered by id. Any failed single-promo result delivered to listeners
        // opens the error dialog here, because the id check runs only on success.
        if (result.isSuccess()) {
            // Every promo screen listens; only this screen's promo is shown.
            if (!result.result.promo.id.equals(promoId)) return;
            promo = result.result;
            showPromo();
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onImageLoaded(Object target, ImageType type, String url, Bitmap bitmap) {
        // Logo bitmaps are stored on the target and shown cropped to a circle. Every other type is
        // treated as a gallery photo.
        if (type.equals(ImageType.LOGO)) {
            ((CompanyWithPromo) target).logo = bitmap;
            ((ImageView) findViewById(R.id.single_promo_logo))
                    .setImageBitmap(CircleBitmapUtils.toCircle(bitmap));
        } else {
            // Thumbnail URLs are mapped back to their full URL to find the slot, by removing the
            // ".thumb" suffix the loader added. The stripped URL must be in photoUrls or set gets
            // index -1.
            int num = promo.promo.photoUrls.indexOf(url.replaceAll("\\.thumb$", ""));
            promo.promo.bitmaps.set(num, bitmap);
            // The gallery is refreshed after each photo, so 4 photos cause 4 refreshes.
            gallery.releaseImages();
        }
    }

    @Override
    public void onImageClick(int position) {
        // Taps before the promo has loaded, or on a promo with no photos, are ignored.
        if (promo == null || promo.promo.photoUrls.isEmpty()) {
            return;
        }

        Intent intent = new Intent(this, GalleryActivity.class);
        // putStringArrayListExtra takes an ArrayList, so photoUrls must be one at runtime or this
        // cast throws ClassCastException.
        intent.putStringArrayListExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_URLS",
                (ArrayList<String>) promo.promo.photoUrls);
        intent.putExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_CURRENT_POS", position);
        startActivity(intent);
    }

    @Override
    public void onPromoListLoaded(Result<List<Promo>> result) {
        // Не обрабатывается
    }

    @Override
    public void onNoData() {
        // Не обрабатывается
    }

    @Override
    public void onConnectionStateChanged(IConnectionManager.Type connection, boolean state) {
        super.onConnectionStateChanged(connection, state);
        // Each time the internet connection comes back the promo is requested again, and a
        // successful result runs showPromo again.
        if (state && connection.equals(IConnectionManager.Type.INTERNET)) {
            promoRepository.loadPromo(promoId);
        }
    }

    @Override
    public void onContactLongClick(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed; only the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }
}
