/*
 * Shows one company's detail screen. The company id comes from the launching intent, and onResume
 * asks the presenter for the company. A successful onItemLoaded then requests the company's
 * promos, and only when the promo list arrives does renderCompany draw the card and discount
 * block. Presenter, promo repository and image loader results come back through the listener
 * interfaces; the presenter and repository listeners are registered in onResume and removed in
 * onPause. The fields needsRefresh, deeplinkHandled and discountButton decide whether a reload
 * redraws everything or only the discount block and menu. Deep-link extras are handled once in
 * onCreate and then removed from the intent.
 */
package com.melvetra.pushcard.companies;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetra.pushcard.AppComponent;
import com.melvetra.pushcard.analytics.AnalyticsTracker;
import com.melvetra.pushcard.analytics.AnalyticsUserProfile;
import com.melvetra.pushcard.connection.IConnectionManager;
import com.melvetra.pushcard.deeplink.DeepLinkManager;
import com.melvetra.pushcard.demo.R;
import com.melvetra.pushcard.discount.SingleDiscountActivity;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.DiscountType;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.gallery.GalleryActivity;
import com.melvetra.pushcard.image.ImageLoader;
import com.melvetra.pushcard.image.ImageType;
import com.melvetra.pushcard.menu.DrawerMenuActivity;
import com.melvetra.pushcard.profile.register.RegisterService;
import com.melvetra.pushcard.promo.PromoAdapter;
import com.melvetra.pushcard.promo.PromoRepository;
import com.melvetra.pushcard.promo.SinglePromoActivity;
import com.melvetra.pushcard.recycler.WrappingLinearLayoutManager;
import com.melvetra.pushcard.utils.CircleBitmapUtils;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.TimeFormatter;
import com.melvetra.pushcard.view.ContactActionHandler;
import com.melvetra.pushcard.view.ContactLongClickListener;
import com.melvetra.pushcard.view.ContactsView;
import com.melvetra.pushcard.view.GalleryView;
import com.melvetra.pushcard.view.PhonesView;
import com.melvetra.pushcard.view.PromoView;
import com.melvetra.pushcard.view.WorkTimeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements each listener the presenter, repositories, loader and child views call back into.
 * onNoData, onCompaniesLoaded and onPromoLoaded have empty bodies, so those callbacks change
 * nothing here.
 */
public class CompanyActivity extends DrawerMenuActivity implements
        CompaniesPresenter.CompaniesView,
        ImageLoader.LoadListener,
        PromoRepository.PromoListener,
        PromoAdapter.PromoDetailsRequestListener,
        GalleryView.ImageClickListener,
        ContactLongClickListener,
        PromoView.PromoClickListener {

    private static final String TAG = "CompanyActivity";

    /**
     * Null until the first successful onItemLoaded. Each later success replaces it, so anything
     * read from it reflects the latest load.
     */
    private CompanyDetail company;
    /**
     * When true, onResume skips its loadCompany call, and onItemLoaded redraws only the discount
     * block and menu if the card was already drawn. onPause and the partial redraw reset it to
     * false.
     */
    private boolean needsRefresh;
    /**
     * Makes the "Brand view" analytics event fire only on the first successful, non-null company
     * load of this activity instance.
     */
    private boolean analyticsPending = true;
    /**
     * Set when onCreate consumed a deep-link extra. The next request 0 or 1 RESULT_OK in
     * onActivityResult reads it to force a full reload instead of a partial redraw, then clears
     * it.
     */
    private boolean deeplinkHandled;

    private ProgressBar loadingIndicator;
    private View contentLayout;
    /**
     * Taken unchanged from the launching intent and passed to every presenter and repository call.
     * It is null if the extra was not supplied.
     */
    private String companyId;
    private GalleryView galleryView;
    private RecyclerView topPromoList;
    private RecyclerView promoList;
    private PromoAdapter topPromoAdapter;
    private PromoAdapter promoAdapter;
    /**
     * Assigned only in renderCompany, so a non-null value tells onItemLoaded that the card has
     * been drawn at least once.
     */
    private Button discountButton;

    private CompaniesPresenter companyPresenter;
    private ImageLoader imageLoader;
    private PromoRepository promoRepository;
    private RegisterService registerRouter;
    private ContactActionHandler contactActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every view id looked up below and in the render methods;
        // findViewById returns null for a missing id, and the following calls then throw.
        setContentView(R.layout.company_layout_card);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        toolbar.setTitle(R.string.company);
        setSupportActionBar(toolbar);                          // Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        needsRefresh = false;

        // The application object must implement AppComponent, or this cast throws
        // ClassCastException. The presenter, loader and repositories it returns are used by this
        // activity for its whole lifetime.
        AppComponent appComponent = (AppComponent)getApplication();
        companyPresenter = appComponent.getCompaniesManager();
        imageLoader = appComponent.getImageManager();
        promoRepository = appComponent.getPromoManager();
        registerRouter = appComponent.getRegisterManager();
        contactActions = new ContactActionHandler(this);

        loadingIndicator = (ProgressBar)findViewById(R.id.company_loading);
        contentLayout = findViewById(R.id.company_content_layout);

        topPromoList = (RecyclerView)findViewById(R.id.company_promo_top_list);
        // Both promo lists get the same setup: a wrapping layout manager, default item animations
        // and nested scrolling turned off. Adapters are attached later, in onPromoListLoaded.
        topPromoList.setLayoutManager(new WrappingLinearLayoutManager(this));
        topPromoList.setItemAnimator(new DefaultItemAnimator());
        topPromoList.setNestedScrollingEnabled(false);

        promoList = (RecyclerView)findViewById(R.id.company_promo_list);
        promoList.setLayoutManager(new WrappingLinearLayoutManager(this));
        promoList.setItemAnimator(new DefaultItemAnimator());
        promoList.setNestedScrollingEnabled(false);

        galleryView = (GalleryView)findViewById(R.id.company_gallery);

        companyId = getIntent().getStringExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID");
        // The spinner stays up until renderCompany finishes. If either load fails, only an error
        // dialog is shown and the content stays hidden.
        contentLayout.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);



        setupDrawer();
        checkRouteChange();

        // For the geo deep link the opening is recorded with code 1 and the company id. The extra
        // is then removed, so later reads of this intent no longer see it.
        if(getIntent().hasExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO")) {
            DeepLinkManager.getInstance().recordOpened(1, companyId);
            deeplinkHandled = true;
            getIntent().removeExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO");
        }

        // A discount deep link goes to SinglePromoActivity when a promo id is present, and
        // otherwise to the discount flow, which may finish this activity. In both cases the extra
        // is removed afterwards.
        if(getIntent().hasExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK")) {
            if(getIntent().hasExtra("com.melvetra.pushcard.EXTRA_PROMO_ID"))
                openPromo();
            else
                openDiscountScreen();
            deeplinkHandled = true;
            getIntent().removeExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK");
        }

    }

    @Override
    protected void onResume() {
        // Listeners are registered before loadCompany so that the presenter's result can reach
        // this activity through onItemLoaded.
        super.onResume();
        promoRepository.addListener(this);
        companyPresenter.addView(this);

        // needsRefresh is true here when onActivityResult or onFavoriteChanged has already
        // arranged a reload or decided none is needed.
        if(!needsRefresh) {
            companyPresenter.loadCompany(companyId);
        }

        hideKeyboard();
    }

    @Override
    protected void onPause() {
        // Unregistering here means presenter and repository callbacks reach this activity only
        // while it is resumed. Clearing needsRefresh drops any pending partial redraw.
        super.onPause();
        companyPresenter.removeView(this);
        promoRepository.removeListener(this);
        needsRefresh = false;
        // Only a hint to the VM to run a collection; the VM may ignore it.
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the discount screen, 1 is the register step, 2 is the gallery and 3
        // is a promo. onActivityResult runs before onResume, so setting needsRefresh here makes
        // onResume skip its own loadCompany call.
        if((requestCode == 0 || requestCode == 1)&& resultCode == RESULT_OK) {
            // Without a preceding deep link, needsRefresh becomes true, so the reload started here
            // only redraws the discount block and onResume does not load again. After a deep link
            // it stays false: the result takes the full render path, and onResume issues a second
            // loadCompany.
            needsRefresh = !deeplinkHandled;
            companyPresenter.loadCompany(companyId);
            deeplinkHandled = false;
        }
        else if(requestCode == 2 || requestCode == 3) {
            // Returning from the gallery or a promo, whatever the result code, only suppresses the
            // reload in onResume; nothing is redrawn.
            needsRefresh = true;
        }
    }

    /**
     * Copies the promo id and both deep-link flags from this activity's launching intent. Missing
     * boolean flags are forwarded as false.
     */
    private void openPromo() {
        Intent discountPush = getIntent();
        Intent promoIntent = new Intent(this, SinglePromoActivity.class);
        promoIntent.putExtra(
                "com.melvetra.pushcard.EXTRA_PROMO_ID",
                discountPush.getStringExtra("com.melvetra.pushcard.EXTRA_PROMO_ID")
        );
        promoIntent.putExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK", discountPush.getBooleanExtra(
                "com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK", false
        ));
        promoIntent.putExtra("com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO", discountPush.getBooleanExtra(
                "com.melvetra.pushcard.EXTRA_DISCOUNT_DEEPLINK_GEO", false
        ));

        // Started without a request code, so onActivityResult is not called when
        // SinglePromoActivity returns.
        startActivity(promoIntent);
    }

    private void openDiscountScreen() {
        // When this screen was reached with Source "Card", going back returns to the previous
        // screen instead of opening another discount screen.
        if("Card".equals(getIntent().getStringExtra("Source"))) {
            onBackPressed();

        } else {
            // Otherwise the discount screen is started with request code 0 and this activity
            // finishes right away. The discount button and a deep link without a promo id both
            // come here.
            Intent intent = new Intent(this, SingleDiscountActivity.class);
            intent.putExtra("com.melvetra.pushcard.EXTRA_COMPANY_ID", companyId);
            startActivityForResult(intent, 0);
            finish();
        }
    }

    private void renderCompany() {
        // The menu is invalidated first, so onPrepareOptionsMenu sees the current favorite state.
        // With a null company the method returns with the spinner still shown.
        invalidateOptionsMenu();
        if(company == null) {
            return;
        }

        // The loaded logo comes back in onImageLoaded under ImageType.LOGO, which turns it into a
        // circle.
        imageLoader.loadImage(company, company.logoUrl, this);

        // Each photo first gets a null slot in photoBitmaps, so that onImageLoaded can fill the
        // slot by the url's index in photoIds. For example, photoIds [a, b] add [null, null], and
        // a loaded "b.thumb" fills index 1.
        if(company.photoIds.size() > 0) {
            for (String url : company.photoIds) {
                company.photoBitmaps.add(null);
                imageLoader.loadImage(company, url, false, this);
            }
        }

        // The gallery starts with the null slots; onImageLoaded fills them and refreshes the
        // gallery as bitmaps arrive.
        galleryView.setImages(company.photoIds, company.photoBitmaps, false);
        galleryView.setImageClickListener(this);

        // Assigning the button here is what marks the card as drawn for onItemLoaded.
        // renderDiscountSection must run after this line because it restyles or hides the button.
        discountButton = (Button) findViewById(R.id.company_discount_button);
        discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDiscountScreen();
            }
        });
        ((TextView)findViewById(R.id.company_title)).setText(company.title);
        ((TextView)findViewById(R.id.company_address)).setText(company.address);

        //мапа
        View addyLayout = findViewById(R.id.company_address_layout);
        // Opens any map app through a geo: URI, provided the company has both coordinates. For
        // example, latitude 55.7, longitude 37.6 and title Cafe give "geo:0,0?q=55.7,37.6(Cafe)".
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        addyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (company.geoPoint != null && !CommonUtils.isEmpty(company.geoPoint.latitude) && !CommonUtils.isEmpty(company.geoPoint.longitude)) {
                    try {
                        String uriString = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s(%s)", company.geoPoint.latitude, company.geoPoint.longitude, company.title);
                        Uri uri = Uri.parse(uriString);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(CompanyActivity.this, R.string.no_app, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Uses the same coordinate test as the click handler. When coordinates are missing, the
        // arrow is hidden and a tap on the address does nothing.
        if (company.geoPoint == null || CommonUtils.isEmpty(company.geoPoint.latitude) || CommonUtils.isEmpty(company.geoPoint.longitude)) {
            findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
        }

        // Both views get this activity as their long-click listener, so a long press reaches
        // onContactLongClick, which copies the text.
        PhonesView phonesView = (PhonesView)findViewById(R.id.company_phones);
        phonesView.setPhones(company.contacts.getPhones(), contactActions, this);
        ContactsView contactsView = (ContactsView)findViewById(R.id.company_contacts);
        contactsView.setContacts(company.contacts.getOthers(), contactActions, this);

        WorkTimeView workTimeView = (WorkTimeView)findViewById(R.id.company_work_time);
        // With work time shown, the divider below the phones is shown and the one above the other
        // contacts is hidden. Without work time, the contacts' top divider appears only when there
        // are phones.
        if(company.workTime != null) {
            workTimeView.setWorkTime(company.workTime);
            phonesView.setBottomDividerVisible(true);
            contactsView.setTopDividerVisible(false);
        } else {
            workTimeView.setVisibility(View.GONE);
            contactsView.setTopDividerVisible(!company.contacts.getPhones().isEmpty());
        }

        // Both contact dividers are hidden when the company has no contacts at all.
        findViewById(R.id.company_contacts_divider_top).setVisibility(company.contacts.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.company_contacts_divider_bottom).setVisibility(company.contacts.isEmpty() ? View.GONE : View.VISIBLE);

        // Content becomes visible only after the discount block is filled, so the user never sees
        // it half-configured.
        renderDiscountSection();
        contentLayout.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
    }


    /**
     * Expects discountButton to have been set by renderCompany. The VIP and no-discount branches
     * use it, and onItemLoaded calls this method directly only once it is set.
     */
    private void renderDiscountSection() {
        View noDiscountView = findViewById(R.id.company_no_discount);
        View timer = findViewById(R.id.timer_icon);
        final TextView vipDiscountInstruction = (TextView)findViewById(R.id.company_vip_instruction_text);
        TextView personalDiscount = (TextView)findViewById(R.id.company_personal_discount);
        TextView vipActivate = (TextView)findViewById(R.id.company_vip_activate);
        // Asks registerRouter for the next registration screen class, records "Brand" as the
        // source in prefs, and starts that screen with request code 1. On RESULT_OK,
        // onActivityResult then reloads the company.
        vipActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class nextRoute = registerRouter.getNextStep(CompanyActivity.this);
                prefs.edit().putString("Source", "Brand").apply();
                Intent intent = new Intent(CompanyActivity.this, nextRoute);
                startActivityForResult(intent, 1);
            }
        });
        TextView addToFavorites = (TextView)findViewById(R.id.company_add_to_favorites);
        // The confirm button of the dialog calls addFavorite; the outcome arrives in
        // onFavoriteChanged.
        addToFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFavoritesDialog().show();
            }
        });

        // Any discount that is null or has no levels takes the no-discount branch at the end of
        // this method.
        if(company.discount != null && company.discount.hasLevels()) {

            noDiscountView.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);

            // level is the user's current discount level; personalDiscountValue is that level's
            // value. VIP values are read separately for the upgrade texts.
            DiscountType discountType = company.discount.level;
            int personalDiscountValue = company.discount.getValue(discountType);

            // At base level, a favorite company shows the VIP countdown while time is left.
            // getTimeLeft returning "0s" means no time remains, and the activate link is shown
            // instead. A company that is not a favorite invites the user to add it to favorites.
            if(discountType.equals(DiscountType.BASE)) {
                if(company.favorite) {
                    addToFavorites.setVisibility(View.GONE);
                    String timeLeft = company.discount.getTimeLeft(DiscountType.VIP);
                    if(!"0s".equals(timeLeft)) {
                        timer.setVisibility(View.VISIBLE);
                        vipDiscountInstruction.setText(TimeFormatter.formatTimeLeft(timeLeft, company.discount.getValue(DiscountType.VIP), this));
                    }
                    else {
                        vipDiscountInstruction.setText(getString(R.string.vip_discount_activate, company.discount.getValue(DiscountType.VIP)));
                        vipActivate.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    addToFavorites.setVisibility(View.VISIBLE);
                    vipDiscountInstruction.setText(getString(R.string.company_vip_instruction, company.discount.getValue(DiscountType.VIP)));
                }

                personalDiscount.setText(getString(R.string.personal_discount_raw, personalDiscountValue));

            } else if(discountType.equals(DiscountType.VIP)) {
                addToFavorites.setVisibility(View.GONE);
                discountButton.setBackground(getResources().getDrawable(R.drawable.red_button));
                personalDiscount.setText(getString(R.string.vip_discount_activated, personalDiscountValue));
                personalDiscount.setTextColor(getResources().getColor(R.color.buttons_red_color));
                vipDiscountInstruction.setText(R.string.discount_vip_got);

                vipActivate.setVisibility(View.GONE);
            }


            // A BEARER level overrides the texts above: its description replaces the instruction,
            // and the activate link and personal value are hidden. It is checked before FIX, and
            // FIX before the current level's own description.
            if (company.discount.levels.containsKey(DiscountType.BEARER)) {
                vipActivate.setVisibility(View.GONE);
                personalDiscount.setVisibility(View.GONE);
                vipDiscountInstruction.setText(company.discount.levels.get(DiscountType.BEARER).description);

                // The line count is only known after layout, so the check is posted. Text longer
                // than five lines is cut to five, and the read-more button expands it to 100 lines
                // and then hides itself. Otherwise the button is hidden.
                vipDiscountInstruction.post(new Runnable() {
                    @Override
                    public void run() {
                        vipDiscountInstruction.getLineCount();
                        // runOnUiThread runs its Runnable at once when called from the UI thread,
                        // which a posted view Runnable already runs on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (vipDiscountInstruction.getLineCount() > 5) {
                                    vipDiscountInstruction.setMaxLines(5);
                                    findViewById(R.id.readMoreButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            vipDiscountInstruction.setMaxLines(100);
                                            findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                });
            } else if (company.discount.levels.containsKey(DiscountType.FIX)) {
                vipActivate.setVisibility(View.GONE);
                personalDiscount.setVisibility(View.GONE);
                vipDiscountInstruction.setText(company.discount.levels.get(DiscountType.FIX).description);
                vipDiscountInstruction.post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (vipDiscountInstruction.getLineCount() > 3) {
                                    vipDiscountInstruction.setMaxLines(3);
                                    findViewById(R.id.readMoreButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            vipDiscountInstruction.setMaxLines(100);
                                            findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                });

            } else if (company.discount.levels.containsKey(discountType) && company.discount.levels.get(discountType).description != null) {

                if (!company.discount.levels.get(discountType).description.equals("")) {
                    vipDiscountInstruction.setText(vipDiscountInstruction.getText().toString() + "\n" + company.discount.levels.get(discountType).description);

                    vipDiscountInstruction.post(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (vipDiscountInstruction.getLineCount() > 3) {
                                        vipDiscountInstruction.setMaxLines(3);
                                        findViewById(R.id.readMoreButton).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                vipDiscountInstruction.setMaxLines(100);
                                                findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                            }
                                        });
                                    } else {
                                        findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    });
                } else {
                    findViewById(R.id.readMoreButton).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.readMoreButton).setVisibility(View.GONE);
            }

        }
        else {

            // With no discount, the discount button, personal value and activate link are hidden,
            // and the no-discount view and timer are shown. Only the instruction text and the
            // favorites control depend on the favorite flag.
            findViewById(R.id.readMoreButton).setVisibility(View.GONE);

            noDiscountView.setVisibility(View.VISIBLE);
            timer.setVisibility(View.VISIBLE);
            vipActivate.setVisibility(View.GONE);
            discountButton.setVisibility(View.GONE);
            personalDiscount.setVisibility(View.GONE);

            if (company.favorite) {
                addToFavorites.setVisibility(View.GONE);
                vipDiscountInstruction.setText(R.string.discount_vip_got);

            } else {
                addToFavorites.setVisibility(View.VISIBLE);
                vipDiscountInstruction.setText(getString(R.string.company_non_discount_vip_instruction));
            }

        }

    }


    /**
     * Confirming calls the same addFavorite as the menu item. The OnShowListener recolors both
     * buttons because the dialog's button views can be fetched only once it is shown.
     */
    private AlertDialog createFavoritesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);

        builder.setMessage(R.string.add_to_favorites_question);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                companyPresenter.addFavorite(companyId);
                Toast.makeText(CompanyActivity.this, R.string.adding, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(CompanyActivity.this.getResources().getColor(R.color.primary_app_color));

                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(CompanyActivity.this.getResources().getColor(R.color.primary_app_color));
            }
        });


        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.company_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(company != null) {
            // Items are addressed by position in company_menu: item 0 is visible only when the
            // company is not a favorite, item 1 only when it is. Before the company loads, both
            // keep their inflated visibility.
            menu.getItem(0).setVisible(!company.favorite);
            menu.getItem(1).setVisible(company.favorite);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returns true for every item, including ids not handled here.
        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.add_to_favorites:
                companyPresenter.addFavorite(companyId);
                Toast.makeText(this, R.string.adding, Toast.LENGTH_SHORT).show();
                break;
            // Removing a favorite only shows a custom toast centered by the toast_center layout.
            // The layout borrows the background of a standard toast's view so it looks like a
            // system toast; no presenter call is made.
            case R.id.remove_from_favorites:
                Toast toast = new Toast(this);
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_center, null, false);

                Toast toastGravityCenter = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                layout.setBackground(toastGravityCenter.getView().getBackground());
                TextView message = (TextView)layout.findViewById(R.id.toast_message);
                message.setText(R.string.remove_from_favorites_toast);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
                break;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending analytics events are sent when the activity is destroyed.
        AnalyticsTracker.flush(this);
    }

    @Override
    public void onPromoClick(String promoId) {
        Intent intent = new Intent(this, SinglePromoActivity.class);
        intent.putExtra("com.melvetra.pushcard.EXTRA_PROMO_ID", promoId);
        // Request code 3 makes onActivityResult set needsRefresh, so returning from the promo does
        // not reload the company.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onItemLoaded(Result<CompanyDetail> result) {
        if(result.isSuccess()) {
            company = result.result;
            if(analyticsPending && company != null) {
                Map<String, Object> analyticsParams = createAnalyticsParams();
                // A non-empty "Source" extra is added to the event; an absent one defaults to the
                // empty string and is skipped.
                String source = getIntent().getExtras().getString("Source", "");
                if(!source.isEmpty())
                    analyticsParams.put("Source", source);
                AnalyticsTracker.trackEventWithProps(this, "Brand view", analyticsParams);
                analyticsPending = false;
            }
            // after a favorites change only the discount block and menu are refreshed, once the
            // company was drawn; before that the full render runs
            if(needsRefresh && discountButton != null) {
                needsRefresh = false;
                renderDiscountSection();
                invalidateOptionsMenu();

            } else {
                // The full path continues here: loadCompanyPromos leads to onPromoListLoaded,
                // which calls renderCompany. If needsRefresh was set before the card was first
                // drawn, it stays set on this path.
                promoRepository.loadCompanyPromos(companyId);
            }
        }
        else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onNoData() {

    }

    @Override
    public void onPromoListLoaded(Result<List<Promo>> result) {
        if(result.isSuccess()) {
            // The promos section is hidden when the list is empty; the company is rendered either
            // way.
            findViewById(R.id.company_promos_layout).setVisibility(result.result.size() > 0 ? View.VISIBLE : View.GONE);

            // Promos are split by their top flag, keeping order. For example, [A top, B, C top]
            // gives top [A, C] and regular [B]. A group that is empty leaves its list and heading
            // at their layout visibility.
            List<Promo> topPromos = new ArrayList<>();
            List<Promo> regularPromos = new ArrayList<>();
            for (Promo promo : result.result) {
                (promo.top ? topPromos : regularPromos).add(promo);
            }

            if(topPromos.size() > 0) {
                findViewById(R.id.company_top_promo_text).setVisibility(View.VISIBLE);
                topPromoList.setVisibility(View.VISIBLE);
                topPromoList.setHasFixedSize(true);
                topPromoAdapter = new PromoAdapter(this, topPromos, this, this);
                topPromoList.setAdapter(topPromoAdapter);
            }

            if(regularPromos.size() > 0) {
                findViewById(R.id.company_promo_text).setVisibility(View.VISIBLE);
                promoList.setVisibility(View.VISIBLE);
                promoList.setHasFixedSize(true);
                promoAdapter = new PromoAdapter(this, regularPromos, this, this);
                promoList.setAdapter(promoAdapter);
            }

            // On success the company card is drawn only here, after the promos. On failure it is
            // not drawn and the spinner remains.
            renderCompany();
        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    protected boolean requiresDiscountCheck() {
        return true;
    }

    @Override
    public void onCompaniesLoaded(Result<List<Company>> result, boolean initialLoading) {

    }

    @Override
    public void onFavoriteChanged(Result<Boolean> result) {
        if(result.isSuccess()) {
            // A successful result of false changes nothing on screen.
            if(result.result) {
                // Set before loadCompany so that the resulting onItemLoaded redraws only the
                // discount block and menu. The "Favorites" profile property is set to 1, not
                // incremented.
                needsRefresh = true;
                companyPresenter.loadCompany(companyId);
                invalidateOptionsMenu();
                AnalyticsUserProfile.setProfileIntProperty(this, "Favorites", 1);

                // The "Brand to favorite" event needs the loaded company for its title and
                // discount value, so it is skipped before the first load.
                if(company != null) {
                    Map<String, Object> analyticsParams = createAnalyticsParams();
                    analyticsParams.put("Source", "Brand");
                    AnalyticsTracker.trackEventWithProps(this, "Brand to favorite", analyticsParams);
                }
            }

        } else {
            showErrorDialog(result.error);
        }
    }

    @Override
    public void onPromoLoaded(Result<CompanyWithPromo> result) {

    }

    @Override
    public void onImageLoaded(Object target, ImageType type, String url, Bitmap bitmap) {
        // Logos are recognized by image type. Other images are recognized by their target: a
        // company target means a gallery photo, and a promo target means a promo image.
        if (type.equals(ImageType.LOGO)) {
            CompanyDetail company = (CompanyDetail) target;
            company.logoBitmap = bitmap;
            ImageView logo = (ImageView) findViewById(R.id.company_logo);
            logo.setImageBitmap(CircleBitmapUtils.toCircle(bitmap));
        } else if(target instanceof CompanyDetail) {
            CompanyDetail company = (CompanyDetail) target;
            // Thumbnail urls are mapped back to their photoIds entry by removing the ".thumb"
            // suffix the loader added. The resulting url must be in photoIds; indexOf gives -1
            // otherwise, and set then throws.
            int position = this.company.photoIds.indexOf(url.replaceAll("\\.thumb$", ""));
            company.photoBitmaps.set(position, bitmap);
            galleryView.releaseImages();
        } else if(target instanceof Promo) {
            Promo promo = (Promo) target;
            // Each loaded promo image is appended to the promo's bitmaps. Both adapters are told
            // to update, since the promo may be in either list.
            promo.bitmaps.add(bitmap);
            if(promoAdapter != null)
                promoAdapter.updatePromo(promo);
            if(topPromoAdapter != null)
                topPromoAdapter.updatePromo(promo);
        }
    }

    @Override
    public void onImageClick(int position) {
        // photoIds must be an ArrayList, or the cast below throws. Request code 2 makes
        // onActivityResult skip the reload when the gallery closes.
        if (company != null && !company.photoIds.isEmpty()) {
            Intent intent = new Intent(CompanyActivity.this, GalleryActivity.class);
            intent.putStringArrayListExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_URLS", (ArrayList<String>) company.photoIds);
            intent.putExtra("com.melvetra.pushcard.EXTRA_GALLERY_IMAGE_CURRENT_POS", position);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onConnectionStateChanged(IConnectionManager.Type type, boolean connected) {
        super.onConnectionStateChanged(type, connected);
        // Regaining internet reloads the company. With needsRefresh false this is a full reload
        // that includes promos; with it true, only a partial redraw once the card exists.
        if(connected && type.equals(IConnectionManager.Type.INTERNET)) {
            companyPresenter.loadCompany(companyId);
        }
    }

    @Override
    public void onContactLongClick(String text) {
        // The copied text is stored under the fixed clip label "label".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDetailsRequested(Promo promo) {
        // Loads only the first photo; photoUrls must not be empty, or get(0) throws. The bitmap
        // arrives in the Promo branch of onImageLoaded.
        imageLoader.loadImage(promo, promo.photoUrls.get(0), false, this);
    }

    /**
     * Requires a non-null company. The discount value comes from the current level, or is 0 when
     * the company has no discount.
     */
    private Map<String, Object> createAnalyticsParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("Brand name", company.title);
        params.put("Discount", company.discount != null ? company.discount.getValue(company.discount.level) : 0);
        return params;
    }
}
